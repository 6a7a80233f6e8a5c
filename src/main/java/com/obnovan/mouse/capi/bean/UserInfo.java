/*
 * Carries one user's editable profile between the engine, the profile screen and the event bus,
 * with result and error used only when the object is the answer to a save.
 */
package com.obnovan.mouse.capi.bean;

import java.io.Serializable;

/**
 * The user's profile, filled by CommunityUser.getUserInfo and sent by updateUserInfo. It is also
 * posted on the event bus as the answer of updateUserInfo (EVENT_TYPE_UPDATE_USER_INFO), with
 * result 1 = ok or the error text. Text fields start as "" so screens can test isEmpty().
 */
public class UserInfo implements Serializable {
    private long id;
    private String name = "";
    /**
     * image is public as well as wrapped by getter and setter, so code may write it either way and
     * both paths change the same value.
     */
    public String image = "";
    /**
     * gender has no setter and id no getter: through this class gender can only be read and id
     * only written.
     */
    private int gender;
    private String birthday = "";
    private String home = "";
    private String location = "";
    private String interest = "";
    private String work = "";
    private String signature = "";
    /**
     * result stays 0 until set, so a fresh object never passes the result == 1 test in
     * MeFragment.onEventUserInfo.
     */
    private int result;
    /**
     * error starts empty like the text fields, so a screen can show it without a null check.
     */
    private String error = "";

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
