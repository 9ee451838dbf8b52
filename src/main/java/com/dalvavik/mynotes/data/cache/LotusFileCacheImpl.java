package com.dalvavik.mynotes.data.cache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.ProgressListener;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.data.provider.table.DocumentTable;
import com.dalvavik.mynotes.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Process-wide singleton that writes encrypted attachment files under getCacheDir and finds them
 * through the document and attachment tables.
 */
public class LotusFileCacheImpl implements LotusFileCache {

    public static final String CACHE_FOLDER = "cache/";
    public static final String ATTACHMENTS_FOLDER = "attachments/";

    private Context context;


    private static volatile LotusFileCacheImpl instance;

    public static LotusFileCacheImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (LotusFileCacheImpl.class) {
                if (instance == null) {
                    // Only the application context is kept, so holding the singleton does not leak
                    // an activity.
                    instance = new LotusFileCacheImpl(context);
                }
            }
        }
        return instance;
    }

    private LotusFileCacheImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    public static long getSize() {
        File cachePath = getCacheDir();
        if (cachePath.exists() && cachePath.isDirectory()) {
            return getSize(cachePath);
        }
        return 0;
    }

    private static long getSize(File folder) {
        long size = 0;
        // listFiles returns null for an unreadable folder, and that would throw here.
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                size += getSize(file);
            } else {
                long length = file.length();
                size += length;
            }
        }
        return size;
    }

    public static void clear() {
        File cachePath = getCacheDir();
        if (cachePath.exists() && cachePath.isDirectory()) {
            clear(cachePath);
            // Removes the cache root itself as well, so getCacheDir creates it again on next use.
            cachePath.delete();
        }
    }

    private static void clear(File folder) {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                clear(file);
            }
            file.delete();
        }
    }

    /**
     * Save bytes from InputStream to local cache
     *
     * @param unid document unid
     * @param documentType document type
     * @param fileId attachment file name
     * @param inputStream opened input stream
     * @return Pair with File and its size
     */
    @Override
    public synchronized Pair<File, Long> saveToFile(String unid, int documentType, String fileId, InputStream inputStream) throws IOException {
        return saveToFile(unid, documentType, fileId, inputStream, null);
    }

    /**
     * Save bytes from InputStream to local cache, encrypted with the stored key
     *
     * @param unid document unid
     * @param documentType document type
     * @param fileId attachment file name
     * @param inputStream opened input stream
     * @param progressListener callback for getting transferred data
     * @return Pair with File and its size
     */
    @Override
    public synchronized Pair<File, Long> saveToFile(String unid, int documentType, String fileId, InputStream inputStream, ProgressListener progressListener) throws IOException {
        long size = 0;
        File file = null;
        // An attachment that is already cached is replaced under the same path, keeping the path
        // recorded in the database valid.
        String path = getCachedFile(unid, documentType, fileId);
        if (path == null) {
            Date date = new Date();
            // A new file is named from the current date; a numbered suffix is added when that name
            // is already taken in the folder.
            String name = Utils.formatDate(date);
            // May be null when the folder cannot be created, and then the file falls back to a
            // relative path.
            File folder = getCachePath(unid, documentType);
            file = new File(folder, name);
            for (int i = 1; file.exists(); i++) {
                file = new File(folder, name + "-" + i);
            }
        } else {
            Uri uri = Uri.parse(path);
            file = new File(uri.getPath());
        }
        // Written beside the file and then renamed over it, so a reader of the cached file never
        // meets it emptied or cut short.
        File part = new File(file.getPath() + ".part");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(part);
            // Encrypted with the stored PASSWORD, so cached files cannot be read after clear
            // removes that key.
            OutputStream outputStream = Utils.getEncodeStream(new BufferedOutputStream(fileOutputStream), Preferences.getString(context, Preferences.PASSWORD, ""));
            try {
                byte[] buffer = new byte[2048];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                    // Counts plaintext bytes read, which can differ from the size of the encrypted
                    // file on disk.
                    size += length;
                    if (progressListener != null) {
                        progressListener.onProgress(size, 0);
                    }
                }
            } finally {
                outputStream.close();
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        if (!part.renameTo(file)) {
            throw new IOException("Can't store " + file);
        }
        return new Pair<>(file, size);
    }

    /**
     * Check for local file exists
     *
     * @param unid document unid
     * @param documentType document type
     * @param fileId attachment file name
     * @return stored file path or null if not cached
     */
    @Override
    public synchronized String getCachedFile(String unid, int documentType, String fileId) {
        if (fileId == null) {
            return null;
        }

        // find the local document row, then its attachment by file name
        long databaseId = 0;
        // Document ids start at 1, so 0 means the document is not stored locally.
        Cursor cursor = context.getContentResolver().query(DocumentTable.CONTENT_URI, new String[] {"_id"}, "unid=? AND documentType=?", new String[] {unid, String.valueOf(documentType)}, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            databaseId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        cursor.close();

        if (databaseId != 0) {
            cursor = context.getContentResolver().query(AttachmentTable.CONTENT_URI, new String[] {"filePath"}, "documentId=? AND fileName=?", new String[] {String.valueOf(databaseId), fileId}, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                cursor.close();
                return filePath;
            } else {
                cursor.close();
            }
        }

        return null;
    }

    private File getCachePath(String unid, int documentType) {
        // The folder name is the unid with the type appended, for example "abc" and 3 give "abc3".
        File cachePath = new File(getCacheDir(), ATTACHMENTS_FOLDER + unid + String.valueOf(documentType));

        if (!cachePath.exists() && !cachePath.mkdirs()) {
            Log.d(Preferences.LOG_TAG, "failed to create directory");
            return null;
        }

        return cachePath;
    }

    /**
     * Prefers external storage and falls back to internal app data. Returns null if neither can be
     * created.
     */
    public static File getCacheDir() {
        File cachePath = new File(Environment.getExternalStorageDirectory(), "Android/data/" + Preferences.PACKAGE_NAME + "/" + CACHE_FOLDER);
        if (!cachePath.exists() && !cachePath.mkdirs()) {
            Log.d(Preferences.LOG_TAG, "failed to create directory: " + cachePath);
            cachePath = new File(Environment.getDataDirectory(), "data/" + Preferences.PACKAGE_NAME + "/" + CACHE_FOLDER);
            if (!cachePath.exists() && !cachePath.mkdirs()) {
                Log.d(Preferences.LOG_TAG, "failed to create directory: " + cachePath);
                return null;
            }
        }
        return cachePath;
    }

}
