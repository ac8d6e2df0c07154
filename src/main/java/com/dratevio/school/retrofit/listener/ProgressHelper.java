/*
 * Singleton that wires upload and download progress reporting into an OkHttpClient.Builder.
 * addProgressInterceptor registers a network interceptor whose listener forwards progress to the
 * current ProgressHandler, and it remembers the builder. reset later removes that interceptor from
 * the remembered builder and installs a newly built client in XRetrofitManager. reset needs
 * addProgressInterceptor to have run first, because it rebuilds from the stored builder.
 */
package com.dratevio.school.retrofit.listener;

import com.dratevio.school.common.utils.XRetrofitManager;

import okhttp3.OkHttpClient;

/**
 * @Description 上传/下载进度帮助类
 */

public class ProgressHelper {

    private static ProgressHelper instance;

    private ProgressListeningInterceptor progressListeningInterceptor;

    private ProgressInfo progressInfo;

    private OkHttpClient.Builder builder;

    private ProgressHandler progressHandler;

    private ProgressHelper() {
        progressInfo = new ProgressInfo();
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
     * add interceptor to intercept download progress
     */
    public OkHttpClient.Builder addProgressInterceptor(OkHttpClient.Builder builderParam) {
        if (builderParam == null) {
            // A null argument gets a new builder, which is returned so the caller can keep using
            // it.
            builderParam = new OkHttpClient.Builder();
        }
        // Nothing is reported until setProgressHandler gets a non-null handler, and each
        // update is sent in its own ProgressInfo object.
        ProgressListener progressListener = (progress, total, done) -> {
            // Copied to a local so that a concurrent setProgressHandler(null) after the null check
            // cannot leave sendMessage with a null handler.
            ProgressHandler handler = progressHandler;
            if (handler != null) {
                ProgressInfo info = new ProgressInfo();
                info.progress = progress;
                info.total = total;
                info.done = done;
                handler.sendMessage(info);
            }
        };
        progressListeningInterceptor = new ProgressListeningInterceptor(progressListener);
        // Added straight to the builder's network interceptor list; calling this again adds
        // another interceptor, and only the newest one is remembered for removal.
        builderParam.networkInterceptors().add(progressListeningInterceptor);
        builder = builderParam;
        return builderParam;
    }

    /**
     * Takes effect for interceptors already installed, since the listener reads this field on
     * every update.
     */
    public void setProgressHandler(ProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public OkHttpClient.Builder removeProgressInterceptor(OkHttpClient.Builder builder) {
        if (progressListeningInterceptor != null) {
            builder.networkInterceptors().remove(progressListeningInterceptor);
        }
        return builder;
    }

    public void reset() {
        progressInfo = new ProgressInfo();
        progressHandler = null;
        builder = removeProgressInterceptor(builder);
        progressListeningInterceptor = null;
        // The rebuilt client no longer reports progress, and it is handed to XRetrofitManager, not
        // RetrofitManager.
        XRetrofitManager.Get().setOkHttpClient(builder.build());
    }
}
