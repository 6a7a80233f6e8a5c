/*
 * Chooses the download root: external storage when it is mounted, otherwise a mouse folder under
 * the app's data path, and creates the directory if it does not exist.
 */
package com.obnovan.mouse.download;

import android.os.Environment;

import java.io.File;

public final class StorageUtil {

    /**
     * 获取下载根目录
     */
    public static File getDownloadDir() {
        File path = null;
        if (isExternalStorageMounted()) {
            path = Environment.getExternalStorageDirectory();
        }
        if (path == null) {
            path = new File("/data/data/" + "com.obnovan.mouse" + "/mouse");
        }
        if (!path.exists()) {
            path.mkdirs();
        }

        return path;
    }

    /**
     * 判断是否已加载外部存储
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
