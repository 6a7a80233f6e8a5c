/*
 * Declares the native room API on a handle from alloc: open or openByUrl attaches a user and a
 * RoomEventCallBack, and later calls send chat and bugles, manage mics, members, guests and bans,
 * and read or change room settings. Most calls return only an int; getWelcomeText, setFilterWord
 * and getFilterWord return a String instead.
 */
package com.obnovan.mouse.capi;

import com.obnovan.mouse.bean.RoomList;
import com.obnovan.mouse.capi.CallBack.RoomEventCallBack;

public class CommunityRoom {

    private static CommunityRoom communityRoom;
    public static final int LEAVEROOM=0;
    public static final int JOINROOM=1;

    public static CommunityRoom getInstance() {
        if (communityRoom == null) {
            communityRoom = new CommunityRoom();
        }
        return communityRoom;
    }

    /**
     * alloc returns an int; the other methods take a long roomId, so the value is widened when
     * passed back.
     */
    public native int alloc();

    public native int free(long roomId);

    /**
     * 打开房间
     * @param userId 角色ID
     * @param roomId 房间ID
     * @param password 房间密码，没有密码则传空串
     */
    public native int open(long userId, long roomId, int type,String password, RoomEventCallBack roomEventCallBack);

    /**
     * Same arguments as open without the type; no URL string is passed.
     */
    public native int openByUrl(long userId, long roomId,String password, RoomEventCallBack roomEventCallBack);

    /**
     * Takes both the long roomId handle and a separate int room number, plus a password.
     */
    public native int join(long roomId,int room ,String password);

    public native int close(long roomId);

    public native int speakApply(long roomId, int micIndex);

    public native int speakStop(long roomId);

    public native int micManager(long roomId, int user, int micIndex, byte[] mic);

    public native int setMicUser(long roomId, int user, long newUser);

    /**
     * Argument order matches RoomMessage's recver_id, type, message, font_color, font_size,
     * effects (here efficiency) and font_name fields.
     */
    public native int sendChat(long roomId, long recvId, int type, String message, int color, int size, int efficiency, String fontName);

    public native int sendBugle(long roomId, String content, int type);

    public native int setWelcomeText(long roomId, String content);

    public native String getWelcomeText(long roomId);

    public native int setUserTop(long roomId, long userId, int top);

    public native int forbidSpeak(long roomId, long userId, int time, String reason);

    public native String setFilterWord(long roomId, String word);

    public native String getFilterWord(long roomId);

    public native int memberManager(long roomId, long userId, int type, int operate);

    public native int guestComfirm(long roomId, int confirm);

    public native int guestManager(long roomId, long uid, int operate);

    /**
     * The three query calls return only an int status; the lists themselves are not returned by
     * these methods.
     */
    public native int queryMicOrder(long roomId);

    public native int queryMember(long roomId);

    public native int queryGuest(long roomId);

    public native int kickUser(long roomId, long userId, int type, int day, String reason);

    public native int cancelBlackUser(long roomId, long userId);

    public native int requestBlackUsers(long roomId);

    public native int setSlientMode(long roomId, int silent);

    /**
     * setRoomInfo and getRoomInfo both take a caller-supplied RoomList.Rooms object.
     */
    public native int setRoomInfo(long roomId, RoomList.Rooms room);

    public native int getRoomInfo(long roomId, RoomList.Rooms room);

    public native int setRoomImage(long roomId, String image);

    public native int setRoomName(long roomId, String name);

    public native int favorite(long roomId, int favorite);

    public native int setGameState(long roomId, int gameId, int state);

    public native int getGameState(long roomId, int gameId);

}
