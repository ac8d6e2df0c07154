package com.dratevio.school.retrofit.listener;

/**
 * @Description 下载进度监听
 */
public interface ProgressListener {

    /**
     * 下载回调
     */
    void onProgress(long current, long total, boolean done);

}
