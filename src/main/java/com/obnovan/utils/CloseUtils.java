/*
 * Closes an output stream or a writer, doing nothing for null and logging any exception from close
 * through Logger.e instead of throwing it.
 */
package com.obnovan.utils;

import java.io.OutputStream;
import java.io.Writer;

public class CloseUtils {

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) out.close();
        } catch (Exception e) {
            Logger.e("CloseUtils", "close exception: " + e.toString());
        }
    }

    public static void closeQuietly(Writer out) {
        try {
            if (out != null) out.close();
        } catch (Exception e) {
            Logger.e("CloseUtils", "close exception: " + e.toString());
        }
    }
}
