/*
 * Callback that receives bytes so far, the expected total and whether the transfer has finished.
 */
package com.dortaria.android.library.retrofit.listener;

/**
 * @Description: 进度回调。
 */
public interface ProgressListener {

    void onProgress(long progress, long total, boolean done);

}
