/*
 * Base for progress callbacks: subclasses post updates in sendMessage, dispatch them in
 * handleMessage on the Looper's thread and report them through onProgress. ResponseHandler is the
 * Handler that routes each received Message back to the ProgressHandler that owns it.
 */
package com.dratevio.school.retrofit.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * @Description 上传/下载进度Handler
 */

public abstract class ProgressHandler {

    protected abstract void sendMessage(ProgressInfo progressInfo);

    protected abstract void handleMessage(Message message);

    protected abstract void onProgress(ProgressInfo progressInfo);

    protected static class ResponseHandler extends Handler {
        private ProgressHandler progressHandler;

        public ResponseHandler(ProgressHandler progressHandler, Looper looper) {
            super(looper);
            this.progressHandler = progressHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            progressHandler.handleMessage(msg);
        }
    }

}
