/*
 * Base for progress receivers. A subclass decides how postProgress sends a ProgressInfo and how
 * dispatchMessage unpacks it. ResponseHandler forwards each message it handles to dispatchMessage
 * on its looper's thread.
 */
package com.dortaria.android.library.retrofit.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class ProgressHandler {

    protected abstract void dispatchMessage(Message msg);

    /**
     * 进度回调，由子类实现
     */
    protected abstract void onProgress(ProgressInfo progressInfo);
    protected abstract void postProgress(ProgressInfo progressInfo);

    protected static class ResponseHandler extends Handler {
        private ProgressHandler progressHandler;

        public ResponseHandler(ProgressHandler progressHandler, Looper looper) {
            super(looper);
            this.progressHandler = progressHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            progressHandler.dispatchMessage(msg);
        }

    }

}
