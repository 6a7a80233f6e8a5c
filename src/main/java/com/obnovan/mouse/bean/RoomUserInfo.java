/*
 * Holds a user's public profile as mutable public fields, with equality and hashing based on uid
 * alone, so two instances for the same user match in sets and maps. String fields start as empty
 * strings rather than null, except nickname and description, and preCoin starts as the text -1.
 */
package com.obnovan.mouse.bean;

public class RoomUserInfo extends BaseBean {
    //长整型ID
    public long uid;
    //昵称
    public String nickname;
    //微币数量
    public String coin = "";
    /**
     * preCoin starts as -1, unlike coin's empty default, so the two can be told apart before
     * either is set.
     */
    public String preCoin = "-1";
    //性别：0男 1女
    public int gender = 0;
    //位置信息
    public String place = "";
    //年龄
    public int age;
    //描述
    public String description;
    //签名
    public String idiograph = "";
    //创建时间
    public long createTime;
    //更新时间
    public long updateTime;
    //关注总数
    public long follow;
    //粉丝总数
    public long follower;
    //头像
    public String headImgSmall = "";
    public String headImgMid = "";

    public String headImgBig = "";

    public int imgState;//0没上传，1上传成功，4666 网络图片，7正在转换图片，8正在上传图片，9上传图片转换失败
    //mic在线总时间
    public long totalMicTime;
    //在线总时间
    public long totalOnLineTime;
    //等级
    public int level;
    //经验值
    public int exp;

    /**
     * weight is returned by both getWeight and getListLocation.
     */
    public int weight;

    public int topRanking;
    public int weekTopRanking;

    //Guard数量
    public long guards;
    //用户身份 0普通，1守卫，2爵爷，3男爵
    public int guardLevel;

    //是否关注
    public boolean isFollow = false;

    public int getWeight() {
        return weight;
    }

    public RoomUserInfo() {
    }

    public RoomUserInfo(long uid) {
        this.uid = uid;
    }

    public long getTargetId() {
        return uid;
    }

    public String getTargetName() {
        return nickname;
    }

    public int getListLocation() {
        return weight;
    }

    /**
     * gender defaults to 0, so a fresh instance reports male until gender is set.
     */
    public boolean isMale() {
        return gender == 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Two infos are equal when their uid matches, whatever their other fields; any other
        // object falls back to the superclass equals.
        if (obj instanceof RoomUserInfo) {
            RoomUserInfo info1 = (RoomUserInfo) obj;
            return uid == info1.uid;
        } else {
            return super.equals(obj);
        }

    }

    // Equal infos share a uid, so they share a hash too.
    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones: for uid 0x1_0000_0005, uid >>> 32 is 1, the
        // XOR gives 0x1_0000_0004, and the int cast keeps 4.
        return (int) (uid ^ (uid >>> 32));
    }

    @Override
    public String toString() {
        // Prints only uid, nickname, follow and follower.
        return "RoomUserInfo{" +
                "uid=" + uid +
                ", nickname='" + nickname + '\'' +
                ", follow='" + follow + '\'' +
                ", follower='" + follower + '\'' +
                '}';
    }
}
