package com.dalvavik.mynotes.util;

import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a fixed set of single-thread executors. Non-network tasks share thread 0,
 * network tasks with the same queue id share one of the remaining threads.
 */

public abstract class BackgroundTask<Progress, Result> extends
        AsyncTask<Void, Progress, Result> {
    /**
     * Guards the thread counter and queue map, since tasks may be started from several threads.
     */
    private static final Object mutex = new Object();

    private static final int THREAD_COUNT = 5;
    /**
     * Index 0 serves non-network tasks; indexes 1 to 4 are handed out to network queue ids.
     */
    private static final ExecutorService executor[] = new ExecutorService[THREAD_COUNT];
    private static final Map<String, Integer> threadMap;
    /**
     * Next network thread to hand out, always in the range 1 to THREAD_COUNT - 1.
     */
    private static int thread = 1;

    static {
        synchronized (mutex) {
            for (int i = 0; i < THREAD_COUNT; i++)
                executor[i] = Executors.newSingleThreadExecutor();
            threadMap = new HashMap<String, Integer>();
        }
    }

    /**
     * On API levels before Honeycomb the per-queue executors are not used and the platform default
     * executor runs the task.
     */
    public BackgroundTask<Progress, Result> execute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int i = getThreadIndex();
            return (BackgroundTask<Progress, Result>) super
                    .executeOnExecutor(executor[i], (Void) null);
        } else {
            return (BackgroundTask<Progress, Result>) super
                    .execute((Void) null);
        }
    }

    // Determine the index of the thread that should be used for executing the
    // tasks.
    private int getThreadIndex() {
        synchronized (mutex) {
            // get the index of the non-network thread (which is 0)
            int i = 0;
            if (isNetwork()) {

                // get the index of the last thread for the corresponding queue
                // id
                Integer lastIndex = threadMap.get(queueId());
                // A queue id seen for the first time gets the next thread in turn, wrapping from 4
                // back to 1, so with five threads the fifth new id shares thread 1 with the first.
                // The mapping is never removed.
                if (lastIndex == null) {
                    lastIndex = thread;
                    // A null queue id is a valid HashMap key, so all network tasks that keep the
                    // default id share one thread.
                    threadMap.put(queueId(), thread++);
                    if (thread >= THREAD_COUNT)
                        thread = 1;
                }
                i = lastIndex;
            }
            return i;
        }
    }

    // Return true to perform the task in a network thread
    protected abstract boolean isNetwork();

    // Queue id for network tasks. Tasks with the same queue id are put on the
    // same thread and so run serialized.
    protected String queueId() {
        return null;
    }
}
