/*
 * Declares one callback that receives a single text message.
 */
package com.obnovan.mouse.download;

public interface MessageCallback {
    void onMessage(String msg);
}
