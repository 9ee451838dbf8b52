package com.dalvavik.mynotes.data.cache;

import android.util.Pair;

import com.dalvavik.mynotes.data.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface LotusFileCache {

    /**
     * Save bytes from InputStream to local cache
     *
     * @param unid document unid
     * @param documentType document type
     * @param fileId attachment file name
     * @param inputStream opened input stream
     * @return Pair with File and its size
     */
    Pair<File, Long> saveToFile(String unid, int documentType, String fileId, InputStream inputStream) throws IOException;

    /**
     * Save bytes from InputStream to local cache
     *
     * @param unid document unid
     * @param documentType document type
     * @param fileId attachment file name
     * @param inputStream opened input stream
     * @param progressListener callback for getting transferred data
     * @return Pair with File and its size
     */
    Pair<File, Long> saveToFile(String unid, int documentType, String fileId, InputStream inputStream, ProgressListener progressListener) throws IOException;

    /**
     * Check for local file exists
     *
     * @param unid document unid
     * @param documentType document type
     * @param fileId attachment file name
     * @return stored file path or null if not cached
     */
    String getCachedFile(String unid, int documentType, String fileId);

}
