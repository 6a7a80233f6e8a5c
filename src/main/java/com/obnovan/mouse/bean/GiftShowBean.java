/*
 * Holds display state for one gift animation entry: who sent which gift to whom, image and GIF
 * URLs, the sender level, and counters for the number sent plus start and end numbers. Two
 * instances can be compared loosely by sender and gift with equals, or strictly including index
 * with isSame.
 */
package com.obnovan.mouse.bean;

public class GiftShowBean {

    public static final int TYPE_FAST = 100;//快速连击
    public static final int TYPE_NORMAL = 101;//正常

    public String userID;
    public String userName;
    public String giftID;
    public int index;
    public String userHead;
    public String giftName;
    public String giftImage;
    public int giftSendNumber;//送出去的个数
    public int giftStartNumber;//起始
    public int giftEndNumber;//终点
    public long giftTime;
    /**
     * Defaults to TYPE_NORMAL until TYPE_FAST is assigned.
     */
    public int type = TYPE_NORMAL;
    public String recver_image;
    public String image_url;

    public String gif_url3;
    public String gif_url2;
    public String gif_url1;
    public int userLevel;//用户等级
    public String sender_image;

    public String userReceiveID;
    public String userReceiveName;
    public Bugle bugle;
    public int room;

    /**
     * Two beans are equal when userID and giftID match, ignoring index and all counters; both IDs
     * must be set on this object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GiftShowBean) {
            GiftShowBean bean = (GiftShowBean) obj;
            return this.userID.equals(bean.userID) && this.giftID.equals(bean.giftID);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public String toString() {
        return "GiftShowBean{" +
                "userId='" + userID + '\'' +
                ", giftId='" + giftID + '\'' +
                ", index='" + index + '\'' +
                ", userHead='" + userHead + '\'' +
                ", giftImage='" + giftImage + '\'' +
                ", giftSendNumber=" + giftSendNumber +
                ", giftStartNumber=" + giftStartNumber +
                ", giftEndNumber=" + giftEndNumber +
                ", giftTime=" + giftTime +
                '}';
    }

    /**
     * Stricter than equals because it also requires the same index, and it returns false for null.
     */
    public boolean isSame(GiftShowBean giftRecBean) {
        return giftRecBean != null && giftID.equals(giftRecBean.giftID) && userID.equals(giftRecBean.userID) && index == giftRecBean.index;
    }
}
