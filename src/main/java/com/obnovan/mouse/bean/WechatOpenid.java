/*
 * Holds the openid reply; read openid only when result is 1.
 */
package com.obnovan.mouse.bean;

/**
 * Reply of /user/openid: {result,openid}; result 1 = ok.
 */
public class WechatOpenid {
    private int result;
    private String openid;

    public int getResult() {
        return result;
    }

    public String getOpenid() {
        return openid;
    }
}
