/*
 * Collects the integer event type codes described as coming with json data, grouped as user, equip
 * and goods, community list and room events, along with the community id and the API key text.
 * Each is a compile-time constant, so callers inline the value and must be recompiled when one
 * changes. All event codes are distinct, which lets them serve as case labels in a single switch
 * on CommunityEvent.getType.
 */
package com.obnovan.mouse.capi;

public class ConstantsCapi {
    public static final int COMMUNITY_ID = 0;//通过AllocCommunity分配

    /**
     * 用户登录事件
     * 返回：0表示成功
     * json data: none
     */
    public static final int EVENT_TYPE_USER_LOGIN = 4;
    /**
     * 登录成功返回玩家信息
     * EVENT_TYPE_USER_LOGIN事件后触发
     * 返回：0表示成功
     * json data:
     * {
     * "loginId": xxxxxx, //登录服务返回的登录id
     * "loginToken": "xxxxxx", //登录token
     * }
     */
    public static final int EVENT_TYPE_USER_LOGIN_TOKEN = 41;
    /**
     * 用户信息,通过user.getInfo接口获取的信息
     * EVENT_TYPE_USER_LOGIN_TOKEN事件后触发
     * 返回：0表示成功
     * json data: AT_CAPI_UserInfo
     * {
     * "meixi": 0,                  //用户号
     * "nickname":"xxxxxx",         //呢称
     * "diamond": 0,                //钻石数
     * "voucher": 0,                //凭证数
     * "coupon": 0,                 //卡券数
     * "coin": 0,                   //余额
     * "headImg": "xxxxxx",         //头像
     * "gender": 0,                  //性别
     * "age": 0,                    //年龄
     * "duration": 0,               //柔神时长
     * "advantage": 0,               //优势信息
     * "file": [
     * {                         //收藏房间信息
     * "collectType": 0,         //收藏类型
     * "roomId": 0               //房间Id
     * }
     * ]
     * }
     */
    public static final int EVENT_TYPE_USER_INFO = 5;
    /**
     * 6 调用updateUserInfo接口后，根据返回值是否为0来确定成功还是失败
     */
    public static final int EVENT_TYPE_UPDATE_USER_INFO = 6;
    /**
     * 使用钻石消息
     * 返回：EVENT_TYPE_CAPI_USERINFO 角色信息,最新余额
     * 错误：0表示成功
     * json data: none
     */
    public static final int EVENT_TYPE_USE_MONEY = 12;
    /*-------------------communit------------------*/
    /**
     * 重新获取房间列表所有信息
     * json data: AT_CAPI_RoomList
     */
    public static final int EVENT_TYPE_CATEGORY_LIST = 100;
    /**
     * 大歌会 大厅 大舞歌 房间列表信息
     * json data: AT_CAPI_CategoryInfo
     */
    public static final int EVENT_TYPE_ROOM_LIST = 101;


    /**
     * Equip and goods state codes 10 and 11 fall inside the user range, between 6 and 12, though
     * they are declared after the list codes.
     */
    public static final int EVENT_TYPE_EQUIP_STATE = 10;
    public static final int EVENT_TYPE_GOODS_STATE = 11;

    /**
     * Game codes 241 and 219 are declared ahead of the room block that starts at 200; declaration
     * order has no effect on the values.
     */
    public static final int EVENT_TYPE_ROOM_GAME_STATE = 241;
    public static final int EVENT_TYPE_ROOM_GAME = 219;
    public static final int EVENT_TYPE_ROOM_LOGIN = 200;
    public static final int EVENT_TYPE_ROOM_INFO = 201;
    public static final int EVENT_TYPE_ROOM_AUDIO_CONFIG = 202;
    public static final int EVENT_TYPE_ROOM_VIDEO_CONFIG = 203;
    public static final int EVENT_TYPE_ROOM_MEDIA_SERVER = 204;
    /**
     * These three carry four-digit codes sharing the 204 prefix, outside the 200 to 241 room
     * range.
     */
    public static final int EVENT_TYPE_ROOM_MEDIA_SERVER1 = 2041;
    public static final int EVENT_TYPE_ROOM_MEDIA_SERVER2 = 2042;
    public static final int EVENT_TYPE_ROOM_MEDIA_SERVER3 = 2043;

    public static final int EVENT_TYPE_ROOM_USER_LIST = 205;
    public static final int EVENT_TYPE_ROOM_USER_ENTRY = 206;
    public static final int EVENT_TYPE_ROOM_USER_LEAVE = 207;
    public static final int EVENT_TYPE_ROOM_USER_INFO = 208;
    public static final int EVENT_TYPE_ROOM_BLACK_USER = 209;
    /**
     * 211 is declared before 210, and pairs such as 231 before 230 and 233 before 232 are also out
     * of numeric order, so search this block by value rather than position.
     */
    public static final int EVENT_TYPE_ROOM_MANAGER = 211;
    public static final int EVENT_TYPE_ROOM_MESSAGE = 210;
    public static final int EVENT_TYPE_ROOM_MIC_ORDER = 212;
    public static final int EVENT_TYPE_ROOM_SPEAKER_INFO = 213;
    public static final int EVENT_TYPE_ROOM_APPLY_SPEAK = 214;
    public static final int EVENT_TYPE_ROOM_PRESENT_GIFT = 215;
    public static final int EVENT_TYPE_ROOM_SEND_BUGLE = 216;
    public static final int EVENT_TYPE_ROOM_GIFT = 217;
    public static final int EVENT_TYPE_ROOM_BUGLE = 218;
    public static final int EVENT_TYPE_ROOM_MIC_STATE = 220;
    public static final int EVENT_TYPE_ROOM_MIC_MANAGER = 221;
    public static final int EVENT_TYPE_ROOM_KICK_ROOM = 222;
    public static final int EVENT_TYPE_ROOM_KICK_COMMUNITY = 223;
    public static final int EVENT_TYPE_ROOM_FORBID_SPEAK = 224;
    public static final int EVENT_TYPE_ROOM_PUT_MIC = 225;
    public static final int EVENT_TYPE_ROOM_ROB_MIC = 226;
    public static final int EVENT_TYPE_ROOM_ADD_MIC_TIME = 227;
    public static final int EVENT_TYPE_ROOM_SET_TOP = 228;
    public static final int EVENT_TYPE_ROOM_MEMBER_MANAGER = 231;
    public static final int EVENT_TYPE_ROOM_MEMBER = 230;
    public static final int EVENT_TYPE_ROOM_GUEST = 233;
    public static final int EVENT_TYPE_ROOM_MEMBER_INFO = 232;
    public static final int EVENT_TYPE_ROOM_GUEST_MANAGER = 234;
    public static final int EVENT_TYPE_ROOM_GUEST_INFO = 235;
    public static final int EVENT_TYPE_ROOM_FAVORITE_RESPOND = 236;
    public static final int EVENT_TYPE_ROOM_JOIN_RESPOND = 237;
    public static final int EVENT_TYPE_ROOM_JOIN_NOTIFY = 238;
    public static final int EVENT_TYPE_ROOM_GIFT_TRACK = 239;
    public static final int EVENT_TYPE_ROOM_SPEAKER_CHANGE = 240;

    /**
     * Community.soInit uses a separate literal with the same text instead of this constant, so
     * changing one leaves the other unchanged.
     */
    public static final String API_SO_KEY = "YOUR_API_SO_KEY";


}
