package com.dratevio.school.retrofit.listener;

import com.dortaria.android.library.retrofit.listener.ProgressResponseBody;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor that reports the download progress of each response body to the listener
 * as the body is read.
 */
public class ProgressListeningInterceptor implements Interceptor {

    private final ProgressListener progressListener;

    public ProgressListeningInterceptor(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new ProgressResponseBody(response.body(), progressListener::onProgress))
                .build();
    }
}
