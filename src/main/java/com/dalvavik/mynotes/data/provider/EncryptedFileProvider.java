/*
 * Exposes cached attachments to other apps as openable content. Each request is resolved by using
 * the last path segment of its URI as a row id in the data provider's attachment table. query
 * returns a one-row cursor of display name, size and data; getType returns the stored MIME type.
 * openFile returns the read end of a pipe while a daemon TransferThread copies the decoded
 * attachment into the write end. Insert, delete and update always throw, so the provider is
 * read-only.
 */
package com.dalvavik.mynotes.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.dalvavik.mynotes.data.Preferences;
import com.dalvavik.mynotes.data.data.Attachment;
import com.dalvavik.mynotes.data.provider.table.AttachmentTable;
import com.dalvavik.mynotes.util.Utils;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class EncryptedFileProvider extends ContentProvider {

    public static final String URI = "content://com.dalvavik.mynotes.attachment/";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        Log.d("MyNotes", "query: " + uri + " " + Arrays.deepToString(projection) + " " + selection + " " + selectionArgs + " " + sortOrder);
        // The last path segment is reused as the attachment row id; for example, a request ending
        // in /42 looks up row 42 of the attachment table.
        final Cursor c = getContext().getContentResolver()
                .query(Uri.withAppendedPath(AttachmentTable.CONTENT_URI, uri.getLastPathSegment()), AttachmentTable.PROJECTION, null, null, null);

        final Attachment att;
        if (c.getCount() > 0) {
            c.moveToFirst();
            att = Attachment.build(c);
        } else {
            att = null;
        }
        c.close();

        final String[] cols;
        if (projection == null) {
            // With no projection the default openable columns are returned.
            cols = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        } else {
            cols = projection;
        }
        // Capacity is one row when the attachment exists and zero otherwise, so an unknown id
        // yields an empty cursor that still has the requested columns.
        final MatrixCursor cursor = new MatrixCursor(cols, att == null ? 0 : 1);
        if (att == null) {
            return cursor;
        }
        final MatrixCursor.RowBuilder row = cursor.newRow();
        // Values are added in projection order, and any unrecognised column gets null, so the row
        // width always matches cols.
        for (final String col : cols) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                row.add(att.getFilename());
            } else if (OpenableColumns.SIZE.equals(col)) {
                row.add(att.getSize());
            } else if (MediaStore.MediaColumns.DATA.equals(col)) {
                // The data column returns this provider URI rather than a file path, so clients
                // reading it come back through openFile.
                row.add(uri.toString());
            } else {
                row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        Log.d("MyNotes", "getType: " + uri);
        final Cursor c = getContext().getContentResolver().query(Uri.withAppendedPath(AttachmentTable.CONTENT_URI, uri.getLastPathSegment()),
                AttachmentTable.PROJECTION, null, null, null);
        final Attachment att;
        if (c.getCount() > 0) {
            c.moveToFirst();
            att = Attachment.build(c);
        } else {
            att = null;
        }
        c.close();

        if (att == null) {
            return null;
        }
        Log.d("MyNotes", "getType: " + att.getMimeType());
        return att.getMimeType();
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    /**
     * Streams the decrypted attachment content through a pipe.
     */
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        Log.d("MyNotes", "openFile: " + uri + " " + mode);
        try {
            final Cursor c = getContext().getContentResolver()
                    .query(Uri.withAppendedPath(AttachmentTable.CONTENT_URI, uri.getLastPathSegment()), AttachmentTable.PROJECTION, null, null, null);
            Attachment att = null;
            if (c.getCount() > 0) {
                c.moveToFirst();
                att = Attachment.build(c);
            }
            c.close();

            // pipe[0] is the read end handed to the caller, and pipe[1] is the write end fed by
            // the transfer thread.
            final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // For a missing attachment or one with no stored file, the write end is closed at
            // once, so the reader sees an empty stream instead of an error.
            if (att == null || att.getFileUri() == null) {
                pipe[1].close();
                return (pipe[0]);
            }

            InputStream in;
            try {
                in = att.getInputStream(getContext());
                in = Utils.getDecodeStreamLight(in, Preferences.getString(getContext(), "key", ""));
            } catch (final IOException e) {
                // Both pipe ends are closed before rethrowing so a failed open leaves no
                // descriptors open; the outer catch turns the error into FileNotFoundException.
                closeQuietly(pipe[0]);
                closeQuietly(pipe[1]);
                throw e;
            }
            // AutoCloseOutputStream closes pipe[1] when the stream closes, which signals end of
            // file to the reader.
            final OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);

            // The copy runs on its own thread because the caller reads the pipe concurrently;
            // writing here would block once the pipe buffer filled.
            new TransferThread(in, out).start();

            return (pipe[0]);
        } catch (final IOException e) {
            Log.w("MyNotes", e.getLocalizedMessage(), e);
            // openFile may only throw FileNotFoundException, so every IOException is reported as
            // that type.
            throw new FileNotFoundException("Can't create pipe");
        }
    }

    /**
     * Returns -1 when more than Integer.MAX_VALUE bytes were copied, since that count does not fit
     * in an int; the copy itself still completes.
     */
    public static int copy(final InputStream input, final OutputStream output) throws IOException {
        final long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyLarge(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[4096];
        long count = 0;
        int n = 0;
        // read returns -1 only at end of stream; each chunk of up to 4096 bytes is written in full
        // before the next read.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void flushQuietly(final Flushable flushable) {
        if (flushable != null) {
            try {
                flushable.flush();
            } catch (final RuntimeException e) {
                // Runtime exceptions are rethrown so programming errors still surface; only
                // checked exceptions from flush or close are swallowed.
                throw e;
            } catch (final Exception ignored) {
                // ignore
            }
        }
    }

    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final RuntimeException e) {
                throw e;
            } catch (final Exception ignored) {
                // ignore
            }
        }
    }

    static class TransferThread extends Thread {

        final InputStream mIn;

        final OutputStream mOut;

        TransferThread(final InputStream in, final OutputStream out) {
            super("ParcelFileDescriptor Transfer Thread");
            mIn = in;
            mOut = out;
            // As a daemon, a pending copy never keeps the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                copy(mIn, mOut);
            } catch (final IOException e) {
                Log.w("MyNotes", e.getLocalizedMessage(), e);
            } finally {
                // The finally block runs even when the copy fails: it flushes, then closes both
                // streams, so the reader always reaches end of stream.
                flushQuietly(mOut);
                closeQuietly(mIn);
                closeQuietly(mOut);
            }
        }
    }

}
