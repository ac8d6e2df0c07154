/*
 * Process-wide singleton that hooks progress reporting into an OkHttp client builder. attach adds
 * a network interceptor whose callbacks become ProgressInfo objects for the current handler, and
 * setProgressHandler picks that handler. reset drops the handler, removes the interceptor and
 * installs a rebuilt client on RetrofitManager.
 */
package com.dortaria.android.library.retrofit.listener;

import com.dortaria.android.library.retrofit.RetrofitManager;
import com.dratevio.school.retrofit.listener.ProgressListeningInterceptor;

import okhttp3.OkHttpClient;

/**
 * @Description: util to manage
 */

public class ProgressHelper {

    private ProgressHandler progressHandler;

    private ProgressListeningInterceptor listeningInterceptor;
    private OkHttpClient.Builder clientBuilder;
    private ProgressInfo progressInfo = new ProgressInfo();

    private static ProgressHelper instance;

    private ProgressHelper() {

    }

    public static ProgressHelper getInstance() {
        if (instance == null) {
            synchronized (ProgressHelper.class) {
                if (instance == null) {
                    instance = new ProgressHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 用于拦截OkHttp的请求，然后观察进度。
     */
    public OkHttpClient.Builder attach(OkHttpClient.Builder builder) {
        if (builder == null) {
            builder = new OkHttpClient.Builder();
        }

        // The handler is read once into a local, so a reset after the null check cannot clear it
        // before the post. Updates that arrive while no handler is set are dropped.
        ProgressListener listener = (progress, total, done) -> {
            ProgressHandler handler = progressHandler;
            if (handler != null) {
                // Each update is posted in its own ProgressInfo object.
                ProgressInfo info = new ProgressInfo();
                info.progress = progress;
                info.total = total;
                info.done = done;
                handler.postProgress(info);
            }
        };

        listeningInterceptor = new ProgressListeningInterceptor(listener::onProgress);
        // Calling attach twice adds a second interceptor, and only the newer one is remembered for
        // detach.
        builder.networkInterceptors().add(listeningInterceptor);
        clientBuilder = builder;
        return builder;
    }

    public OkHttpClient.Builder detach(OkHttpClient.Builder builder) {
        if (listeningInterceptor != null) {
            builder.networkInterceptors().remove(listeningInterceptor);
        }
        return builder;
    }

    public void setProgressHandler(ProgressHandler handler) {
        progressHandler = handler;
    }

    /**
     * Needs an earlier attach, because detach and build run on the stored builder. detach must run
     * before listeningInterceptor is cleared, or the interceptor would stay in the builder.
     */
    public void reset() {
        progressInfo = new ProgressInfo();
        progressHandler = null;
        clientBuilder = detach(clientBuilder);
        listeningInterceptor = null;
        RetrofitManager.getInstance().setOkHttpClient(clientBuilder.build());
    }

}
