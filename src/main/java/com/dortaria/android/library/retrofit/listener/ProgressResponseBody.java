/*
 * Wraps a response body so that reading it reports progress. Each read on the source adds up the
 * bytes and calls the listener with the running count and the wrapped body's content length.
 */
package com.dortaria.android.library.retrofit.listener;

import androidx.annotation.NonNull;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, @NonNull ProgressListener listener) {
        this.responseBody = responseBody;
        this.progressListener = listener;
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // The source is built once and reused, so every caller shares one stream and one running
        // byte count.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long bytesRead = 0;
            @Override
            public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                long ret = super.read(sink, byteCount);
                // A read of -1 marks the end: nothing is added and done is true. For example,
                // reads of 8192 and 1808 bytes followed by -1 report 8192, then 10000, then 10000
                // with done. The total is -1 when the length is unknown.
                bytesRead += ret != -1 ? ret : 0;
                progressListener.onProgress(bytesRead, responseBody.contentLength(), ret == -1);
                return ret;
            }
        };
    }
}
