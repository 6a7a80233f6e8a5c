/*
 * Static helpers for the image cache. getFolderSize sums file lengths recursively, formatFileSize
 * turns a byte count into a string with two decimals and a unit, and dp2px converts dp to pixels.
 * GlideImageDisplayer.getCacheSize chains the first two.
 */
package com.obnovan.mouse.imageloader;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

public class ImageFileUtils {
    //获取文件夹大小
    public static long getFolderSize(File file) {
        long size = 0;
        try {
            // For a path that is not a directory, listFiles returns null and the loop throws. The
            // catch then returns the size counted so far, which here is 0.
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {//出错时返回已统计的大小
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 将文件大小转换成B,KB,MB,GB,TB
     *
     * @param size
     * @return
     */
    public static String formatFileSize(double size) {
        // Each step divides by 1024 and returns at the first unit whose value is below 1. For
        // example, 1536 gives kiloByte 1.5 and "1.50KB". Below 1024 bytes the raw double is
        // printed, as "512.0Byte".
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return size + "Byte";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "TB";
    }

    /**
     * convert dp to its equivalent px
     *
     * 将dp转换为与之相等的px
     */
    public static int dp2px(Context context, float dpValue) {
        if (context == null) {
            return 0;
        }
        // 获取当前手机的像素密度（1个dp对应几个px）
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, density 1.5 and 3
        // dp give 4.5 + 0.5, so 5 px. A null context yields 0.
        return (int) (dpValue * scale + 0.5f); // 四舍五入取整
    }
}
