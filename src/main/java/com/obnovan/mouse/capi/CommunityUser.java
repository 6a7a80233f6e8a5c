/*
 * Native user API on a handle from alloc: setEventCallback registers a UserEventCallBack, the
 * login calls sign in by phone, third party or token, and the remaining calls fetch or update user
 * data.
 */
package com.obnovan.mouse.capi;

import com.obnovan.mouse.capi.CallBack.UserEventCallBack;
import com.obnovan.mouse.capi.bean.UserInfo;

public class CommunityUser {
    private static CommunityUser communityUser;

    public static CommunityUser getInstance() {
        if (communityUser == null) {
            communityUser = new CommunityUser();
        }
        return communityUser;
    }

    public native int alloc();

    public native int free(long userId);

    public native int setEventCallback(long userId, UserEventCallBack userEventCallBack);

    public native int loginByPhone(long userId, String account, String password);

    public native int verifyCode(long userId, String phone);

    public native int loginByThirdParty(long userId, int type, String account, String token);

    /**
     * loginId and loginToken match the keys in the EVENT_TYPE_USER_LOGIN_TOKEN data.
     */
    public native int loginByToken(long userId, long loginId, String loginToken);

    /**
     * userMeixi shares its name with the meixi key of the EVENT_TYPE_USER_INFO data.
     */
    public native int requestUserInfo(long userId, long userMeixi);

    public native int getUserInfo(long userId, UserInfo userInfo);

    public native int updateUserInfo(long userId, UserInfo userInfo);

    public native int getCoinCount(long userId);

    public native int getDiamondCount(long userId);

    public native int refreshUserEquip(long userId);

    public native String getRealUrl(long userId,String uri);

}
