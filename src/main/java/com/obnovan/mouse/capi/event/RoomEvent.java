/*
 * Collects the payload classes that room screens post on the EventBus, and subscribers choose
 * events by class. Each nested class is a plain holder whose constructor assigns its arguments to
 * public fields. RoomPutMic, RoomRobMic, CloseRoom and CloseSystemMessage have no fields, so their
 * type is the whole message. Beans and lists are stored by reference, not copied, so the sender
 * and every subscriber share the same objects.
 */
package com.obnovan.mouse.capi.event;

import com.obnovan.mouse.bean.BlackUsers;
import com.obnovan.mouse.bean.CategoryGoodsInfo;
import com.obnovan.mouse.bean.GiftSendResult;
import com.obnovan.mouse.bean.RoomGuest;
import com.obnovan.mouse.bean.RoomList;
import com.obnovan.mouse.bean.RoomMembers;
import com.obnovan.mouse.bean.RoomMic;
import com.obnovan.mouse.bean.RoomMicOrder;
import com.obnovan.mouse.bean.RoomPutAndRobMic;
import com.obnovan.mouse.bean.RoomUsers;
import com.obnovan.mouse.bean.SendBugleResult;
import com.obnovan.mouse.im.controller.PostController;

import java.util.List;

public class RoomEvent {
    /**
     * 房间麦序
     */
    public static class RoomMicOrderList {
        public RoomMicOrder roomMicOrder;
        public RoomMicOrderList(RoomMicOrder roomMicOrder) {
            this.roomMicOrder = roomMicOrder;
        }
    }

    /**
     * 房间信息变化
     */
    public static class RoomInfoChange {
        public RoomList.Rooms roomInfo;
        public RoomInfoChange(RoomList.Rooms roomInfo) {
            this.roomInfo = roomInfo;
        }
    }
    /*
     * 房间信息处理
     */
    public static class RoomMemberManageEvent {
        /**
         * Carries a PostController object instead of data, so the subscriber gets the controller
         * itself to act on.
         */
        public PostController roomManager;
        public RoomMemberManageEvent(PostController roomManager) {
            this.roomManager = roomManager;
        }
    }
    /**
     * 超级队列变化
     */
    public static class RoomSuperTrackChange {
        /**
         * The list reference is kept as given, so changes the sender makes to the list later are
         * visible to subscribers.
         */
        public List<GiftSendResult> mGiftSendResultList;
        public RoomSuperTrackChange(List<GiftSendResult> mGiftSendResultList) {
            this.mGiftSendResultList = mGiftSendResultList;
        }
    }

    public static class RoomSendGift {
        public RoomUsers.Users users;
        public RoomSendGift(RoomUsers.Users users) {
            this.users = users;
        }
    }
    public static class RoomAtUser {
        public RoomUsers.Users users;
        public boolean needDeleteAt;
        /**
         * The constructor takes the flag first and the user second, the reverse of the field
         * order. Because the types differ, a swapped call fails to compile.
         */
        public RoomAtUser(boolean needDeleteAt, RoomUsers.Users users) {
            this.needDeleteAt = needDeleteAt;
            this.users = users;
        }
    }
    public static class RoomUserSelectedChange {
        public RoomUsers.Users userSelected;
        public RoomUserSelectedChange(RoomUsers.Users userSelected) {
            this.userSelected = userSelected;
        }
    }
    /**
     * The constructor takes the target user id, the gift, the number and the index, in that order.
     */
    public static class HandleSendGift {
        public long targetUserId;
        public CategoryGoodsInfo gift;
        public int number;
        public int index;
        /**
         * number and index are both int, so swapping them at a call site compiles and goes
         * unnoticed.
         */
        public HandleSendGift(long targetUserId, CategoryGoodsInfo gift, int number, int index) {
            this.targetUserId = targetUserId;
            this.gift = gift;
            this.number = number;
            this.index = index;
        }

    }
    public static class RoomKickOut {
        public RoomPutAndRobMic users;
        public RoomKickOut(RoomPutAndRobMic users) {
            this.users = users;
        }
    }
    /**
     * Empty marker class: posting new RoomPutMic() signals the event with no data, and RoomRobMic
     * below works the same way.
     */
    public static class RoomPutMic {

    }

    public static class RoomRobMic {

    }
    /**
     * 开启房间 麦位管理
     */
    public static class RoomMicManager {
        public int micMode;
        public int micTime;
        /**
         * micMode and micTime are plain ints with no range check here, and since both are int
         * their argument order must be kept by callers.
         */
        public RoomMicManager(int micMode, int micTime) {
            this.micMode = micMode;
            this.micTime = micTime;
        }
    }

    /**
     * 房间黑名单
     */
    public static class RoomBlackUsers {
        public List<BlackUsers.Users> users;
        public RoomBlackUsers(List<BlackUsers.Users> users) {
            this.users = users;
        }
    }

    public static class RoomGuestEvent {
        public RoomGuest roomGuest;
        public RoomGuestEvent(RoomGuest roomGuest) {
            this.roomGuest = roomGuest;
        }
    }

    /**
     * 房间麦位列表
     */
    public static class RoomMemebersEvent {
        public RoomMembers roomMembers;
        public RoomMemebersEvent(RoomMembers roomMembers) {
            this.roomMembers = roomMembers;
        }
    }
    /**
     * 麦位上麦下麦操作回调
     */
    public static class RoomMember {
        public RoomMembers.Member member;
        public RoomMember(RoomMembers.Member member) {
            this.member = member;
        }
    }

    /**
     * 麦序变化
     */
    public static class MicListChange {
        public List<RoomUsers.Users> mDatasRoomSpeakerInfo;
        public MicListChange(List<RoomUsers.Users> mDatasRoomSpeakerInfo) {
            this.mDatasRoomSpeakerInfo = mDatasRoomSpeakerInfo;
        }
    }

    /**
     * 是否在后台运行
     */
    public static class IsRunInBackground {
        /**
         * This is a boxed Boolean, so it can be null as well as true or false, and a subscriber
         * that unboxes it must allow for null.
         */
        public Boolean isRunInBackground;
        public IsRunInBackground(Boolean isRunInBackground) {
            this.isRunInBackground = isRunInBackground;
        }
    }

    /**
     * 房间gui名称
     */
    public static class RoomName {
        /**
         * The name string is stored as given, with no null or empty check.
         */
        public String name;

        public RoomName(String name) {
            this.name = name;
        }
    }

    /*发送喇叭回调*/
    public static class RoomSendBugleResult {
        public SendBugleResult sendBugleResult;
        public RoomSendBugleResult(SendBugleResult sendBugleResult) {
            this.sendBugleResult = sendBugleResult;
        }
    }

    public static class CreateRoom {
        public int roomId;
        public CreateRoom(int roomId) {
            this.roomId = roomId;
        }
    }

    /**
     * CloseRoom and CloseSystemMessage carry no fields and act only as signals.
     */
    public static class CloseRoom {
    }
    /**
     * 关闭麦位采集
     */
    public static class RoomcloseCapture {
        public int micIndex;
        public RoomcloseCapture(int micIndex) {
            this.micIndex = micIndex;
        }
    }
    public static class CloseSystemMessage {
    }
}
