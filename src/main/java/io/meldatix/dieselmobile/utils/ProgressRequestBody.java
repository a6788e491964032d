/*
 * Streams a file into an OkHttp request body in 8 KB chunks while reporting progress. For each
 * chunk, writeTo posts a ProgressUpdater holding the running byte count to the main thread, then
 * writes the chunk to the sink. The percentage is only computed when that runnable runs.
 */
package io.meldatix.dieselmobile.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Helper class for observing the file upload process.
 */

public class ProgressRequestBody extends RequestBody {

    private UploadCallbacks mListener;

    private File mFile;

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    public interface UploadCallbacks {

        void onProgressUpdate(int percentage);

        void onFinish();
    }

    public ProgressRequestBody(final File file, final  UploadCallbacks listener) {
        mFile = file;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("multipart/form-data");
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        long fileLength = mFile.length();

        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        FileInputStream in = new FileInputStream(mFile);
        long uploaded = 0;

        try {
            int read;
            Handler handler = new Handler(Looper.getMainLooper());
            while ((read = in.read(buffer)) != -1) {
                // update progress on UI thread
                uploaded += read;
                // Each updater keeps its own snapshot of the count, because uploaded keeps growing
                // before the posted runnable runs.
                ProgressUpdater updater = new ProgressUpdater(uploaded, fileLength);
                handler.post(updater);
                sink.write(buffer, 0, read);
            }
            // Runs on the writing thread rather than being posted, so it may reach the listener
            // before queued updates; an empty file skips the loop and gets only this call.
            mListener.onFinish();
        } finally {
            in.close();
        }
    }

    private class ProgressUpdater implements Runnable {

        private long mUploaded;
        private long mTotal;
        public ProgressUpdater(long uploaded, long total) {
            mUploaded = uploaded;
            mTotal = total;
        }

        @Override
        public void run() {
            // The product is taken in long before the cast: for a 20000-byte file the chunks end
            // at 8192, 16384 and 20000 bytes, giving 40, 81 and 100.
            mListener.onProgressUpdate((int)(100 * mUploaded / mTotal));
        }
    }
}
