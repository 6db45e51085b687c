package com.telnelor.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * OkHttp request body over an in-memory file that reports upload progress while it is written
 * to the connection.
 *
 * Progress is reported after each chunk on OkHttp's writer thread; listeners post to the UI
 * thread themselves. If OkHttp writes the body again (a retry), progress starts from 0 again.
 */
public class ProgressRequestBody extends RequestBody {
    private static final String TAG = "ProgressRequestBody";

    /** Bytes written between two progress reports. */
    private static final int CHUNK_SIZE = 8192;

    private final MediaType contentType;
    private final byte[] content;
    private final ProgressListener progressListener;

    public interface ProgressListener {
        void onProgress(long bytesWritten, long totalBytes);
    }

    public ProgressRequestBody(MediaType contentType, byte[] content, ProgressListener progressListener) {
        this.contentType = contentType;
        this.content = content != null ? content : new byte[0];
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return content.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = content.length;
        long written = 0;
        while (written < total) {
            int count = (int) Math.min(CHUNK_SIZE, total - written);
            sink.write(content, (int) written, count);
            // Flush so the count reflects bytes handed to the network, not just buffered.
            sink.flush();
            written += count;
            if (progressListener != null) {
                progressListener.onProgress(written, total);
            }
        }
    }
}
