/*
 * Callback through which a transfer reports progress and checks cancellation.
 */
package com.dalvavik.mynotes.data;

public interface ProgressListener {

    void onProgress(long transferred, long total);

    boolean isCanceled();

}
