/*
 * ProgressHandler that delivers each progress update to onProgress on the main thread by posting
 * it through a Handler bound to the main Looper.
 */
package com.dratevio.school.retrofit.listener;

import android.os.Looper;
import android.os.Message;

/**
 * @Description 下载过程中的回调，返回当前下载的进度信息
 */
public abstract class DownloadProgressHandler extends ProgressHandler {

    private static final int DOWNLOAD_PROGRESS = 0x00001;

    protected ResponseHandler handler = new ResponseHandler(this, Looper.getMainLooper());

    @Override
    protected void sendMessage(ProgressInfo progressInfo) {
        // Can be called from a network thread; the message is queued and handled later on the main
        // thread.
        handler.obtainMessage(DOWNLOAD_PROGRESS, progressInfo).sendToTarget();
    }
    @Override
    protected void handleMessage(Message message) {
        // Only DOWNLOAD_PROGRESS messages reach onProgress; messages with any other what value are
        // ignored.
        switch (message.what){
            case DOWNLOAD_PROGRESS: {
                ProgressInfo progressInfo = (ProgressInfo) message.obj;
                onProgress(progressInfo);
                break;
            }
        }
    }

}
