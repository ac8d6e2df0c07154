/*
 * Delivers progress to onProgress on the main thread. postProgress wraps each ProgressInfo in a
 * message for a main-looper handler, which routes it back through dispatchMessage.
 */
package com.dortaria.android.library.retrofit.listener;

import android.os.Looper;
import android.os.Message;

public abstract class DownloadProgressHandler extends ProgressHandler {

    private static final int MSG_PROGRESS = 1;

    protected ResponseHandler responseHandler = new ResponseHandler(this, Looper.getMainLooper());

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            // The literal matches MSG_PROGRESS. Other message codes are ignored.
            case 1:
                onProgress((ProgressInfo) msg.obj);
                break;
        }
    }

    @Override
    protected void postProgress(ProgressInfo progressInfo) {
        responseHandler.obtainMessage(MSG_PROGRESS, progressInfo).sendToTarget();
    }

}
