/*
 * A mutable carrier that MouseApplication.onUserEvent fills in stages and login listeners read. It
 * is Serializable so the whole object fits in an intent extra.
 */
package com.obnovan.mouse.bean;

import java.io.Serializable;

/**
 * Outcome of the engine login, posted on the event bus and passed on as the "mLoginResult" extra.
 * Put together from EVENT_TYPE_USER_LOGIN (result), USER_LOGIN_TOKEN (loginId, loginToken) and
 * USER_INFO (nickname, gender, headImg). result 1 = logged in.
 */
public class LoginResult implements Serializable {
    /**
     * Stays 0 until the user info event sets it to 1. A refused login keeps 0 and carries error
     * instead.
     */
    private int result;
    /**
     * The engine's loginId, which also becomes MouseApplication.userId on success.
     */
    private long id;
    private String token;
    private String name;
    /**
     * Filled with optInt, so a missing gender arrives as 0.
     */
    private int gender;
    private String image;
    /**
     * Not in the list above: it comes from the same user info reply as name.
     */
    private String signature;
    /** Why the engine refused the login. */
    private String error;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
