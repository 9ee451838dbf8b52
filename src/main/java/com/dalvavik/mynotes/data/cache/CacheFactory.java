/*
 * Hands out the shared attachment file cache and deletes the app's local database files. remove
 * checks two app folders, one under external storage and one under the data directory. In each
 * folder where the database file exists, it clears the whole attachment cache, then deletes the
 * database and its journal.
 */
package com.dalvavik.mynotes.data.cache;

import android.content.Context;
import android.os.Environment;

import com.dalvavik.mynotes.data.Preferences;

import java.io.File;

public class CacheFactory {

    /**
     * Returns the process-wide singleton, which keeps the application context taken from the first
     * call.
     */
    public static LotusFileCache getFileCache(Context context) {
        return LotusFileCacheImpl.getInstance(context);
    }

    public static long getCacheSize(Context context) {
        //TODO add implementation
        return 0;
    }

    public static void remove(Context context) {
        File externalDirectory = new File(Environment.getExternalStorageDirectory(), "Android/data/" + Preferences.PACKAGE_NAME + "/");
        if (externalDirectory.exists() && externalDirectory.isDirectory()) {
            File dbFile = new File(externalDirectory, "MyNotes");
            if (dbFile.exists()) {
                LotusFileCacheImpl.clear();
                dbFile.delete();
                new File(externalDirectory, "MyNotes-journal").delete();
            }
        }
        File dataDirectory = new File(Environment.getDataDirectory(), "data/" + Preferences.PACKAGE_NAME + "/");
        if (dataDirectory.exists() && dataDirectory.isDirectory()) {
            File dbFile = new File(dataDirectory, "MyNotes");
            if (dbFile.exists()) {
                LotusFileCacheImpl.clear();
                dbFile.delete();
                new File(dataDirectory, "MyNotes-journal").delete();
            }
        }
    }
}
