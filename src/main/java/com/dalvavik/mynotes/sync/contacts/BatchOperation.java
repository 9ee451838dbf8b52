/*
 * Gathers contacts-provider operations in a list and sends them to the provider in one applyBatch
 * call when execute runs. Callers add operations and may read size to learn the index the next one
 * will get. After execute the list is empty again, whether the batch succeeded or not.
 */
package com.dalvavik.mynotes.sync.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvavik.mynotes.data.Preferences;

import java.util.ArrayList;

/**
 * Operations on the phone book, applied together in one batch.
 */
public class BatchOperation {

    private final ContentResolver resolver;
    /**
     * Order matters: back references in later operations point at positions in this list.
     */
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, ContentResolver resolver) {
        this.resolver = resolver;
    }

    public int size() {
        return operations.size();
    }

    public void add(ContentProviderOperation operation) {
        operations.add(operation);
    }

    /**
     * Applies the operations gathered so far and starts a new batch; a failed batch is logged.
     */
    public void execute() {
        // An empty batch makes no provider call at all.
        if (operations.isEmpty()) {
            return;
        }
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            Log.e(Preferences.LOG_TAG, "contacts batch failed", e);
        } catch (OperationApplicationException e) {
            Log.e(Preferences.LOG_TAG, "contacts batch failed", e);
        }
        // The list is cleared after success and after failure alike, so a failed batch's
        // operations are dropped and not kept for a later execute.
        operations.clear();
    }
}
