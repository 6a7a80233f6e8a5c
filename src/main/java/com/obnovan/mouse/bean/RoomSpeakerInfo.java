/*
 * Serializable record tying a user id, name and face to a room and mic number, with audio and
 * video ints and the status values described on the field comments. Every member is a plain
 * getter/setter pair, so instances are filled field by field, and nothing checks that codes fall
 * in the documented ranges.
 */
package com.obnovan.mouse.bean;

import java.io.Serializable;

public class RoomSpeakerInfo implements Serializable {
    private int room;
    private int mic;
    /**
     * audio and video are plain ints whose meaning is not fixed by this class.
     */
    private int audio;
    private int video;
    /**
     * user is an int here, while RoomUserInfo keys users by a long uid, so comparing the two
     * widens this value first.
     */
    private int user;
    private String name;
    private String face;
    private int rule;//0:普通成员 1:管理员 2: 贵族 3:圈子创建者  4:游客转让为成员的
    private int online;//0 不在线，1 在线
    private int guest;//0普通观众1游客观众 2游客粉丝
    private int nobility;//贵族等级
    private int star;//明星值
    private int rank;//魅力值排名

    public void setRoom(int room) {
        this.room = room;
    }

    public int getRoom() {
        return room;
    }

    public void setMic(int mic) {
        this.mic = mic;
    }

    public int getMic() {
        return mic;
    }

    public void setAudio(int audio) {
        this.audio = audio;
    }

    public int getAudio() {
        return audio;
    }

    public void setVideo(int video) {
        this.video = video;
    }

    public int getVideo() {
        return video;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public int getUser() {
        return user;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getFace() {
        return face;
    }

    /**
     * Stores any int, so codes outside 0 to 4 pass through unchanged.
     */
    public void setRule(int rule) {
        this.rule = rule;
    }

    public int getRule() {
        return rule;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getOnline() {
        return online;
    }

    public void setGuest(int guest) {
        this.guest = guest;
    }

    public int getGuest() {
        return guest;
    }

    public void setNobility(int nobility) {
        this.nobility = nobility;
    }

    public int getNobility() {
        return nobility;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getStar() {
        return star;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }
}
