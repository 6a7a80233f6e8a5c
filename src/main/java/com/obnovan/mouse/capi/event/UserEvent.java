/*
 * Holds user EventBus payloads: a UserMoney object, a name string and a WeChat OpenId, each stored
 * by reference in one public field.
 */
package com.obnovan.mouse.capi.event;

import com.obnovan.mouse.bean.UserMoney;

public class UserEvent {
    public static class UserMoneyChange {
        public UserMoney userMoney;

        public UserMoneyChange(UserMoney userMoney) {
            this.userMoney = userMoney;
        }
    }

    public static class WorkName {
        public String name;

        public WorkName(String name) {
            this.name = name;
        }
    }

    public static class UserWechatAttentioned {
        public String openId;//微信OpenId

        public UserWechatAttentioned(String openId) {
            this.openId = openId;
        }
    }
}
