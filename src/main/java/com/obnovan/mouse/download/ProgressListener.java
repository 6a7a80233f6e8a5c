package com.obnovan.mouse.download;

/**
 * ClassName:ProgressListener
 * Description: 下载进度
 */
public interface ProgressListener {

    // 下载进度
    void onProgress(int id, int progress);
}
