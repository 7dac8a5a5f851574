/*
 * Copies a stream in 4 KB chunks, reports the running byte count and stops when the execution
 * context is cancelled. copy throws on failure, while tryCopy and downloadToFile log any
 * Throwable, return false and close the streams they own.
 */
package com.priravel.browser.data.download;

import static com.priravel.browser.util.IoUtils.closeQuietly;

import android.util.Log;

import com.priravel.browser.util.ImageLoader.CancelListener;
import com.priravel.browser.util.ImageLoader.ExecutionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class DownloadUtils {
    /**
     * Closes only the input stream; the caller still owns os.
     */
    public static boolean tryCopy(ExecutionContext executionContext,
                                  ProgressListener listener, InputStream is, OutputStream os) {
        try {
            copy(executionContext, listener, is, os);
            return true;
        } catch (Throwable thr) {
            Log.w("DownloadUtils", "fail to download", thr);
        } finally {
            closeQuietly(is);
        }
        return false;
    }

    public static void copy(ExecutionContext executionContext,
                            ProgressListener listener, InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        int progress = 0;
        final Thread thread = Thread.currentThread();
        // Cancelling interrupts the copying thread so a blocked read returns.
        executionContext.setCancelListener(new CancelListener() {
            @Override
            public void onCancel() {
                thread.interrupt();
            }
        });
        try {
            while ((read = is.read(buffer)) > 0) {
                // Checked after each read and before the write, so a chunk read after cancellation
                // is dropped. The InterruptedIOException reaches tryCopy as a failure.
                if (executionContext.isCancelled()) {
                    throw new InterruptedIOException();
                }
                os.write(buffer, 0, read);
                progress += read;
                // The listener is optional and gets the running total, e.g. 4096 and then 8192
                // after two full chunks.
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
        } finally {
            // Removing the listener keeps a later cancel from interrupting this thread once
            // copying has ended.
            executionContext.setCancelListener(null);
            // Clear any interrupted state left by the cancel listener.
            Thread.interrupted();
        }
    }

    /**
     * Closes the file stream here; the input stream is closed by tryCopy. A failure to open the
     * file is also logged and returns false.
     */
    public static boolean downloadToFile(ExecutionContext executionContext,
                                         ProgressListener listener, InputStream is, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            return tryCopy(executionContext, listener, is, fos);
        } catch (Throwable thr) {
            Log.w("DownloadUtils", "fail to download", thr);
        } finally {
            closeQuietly(fos);
        }
        return false;
    }


    /**
     * Receives the total number of bytes copied so far, not the size of each chunk.
     */
    public interface ProgressListener {
        void onProgress(int downloaded);
    }
}
