/*
 * Carries one chat line of a room: who sent it, to whom, the message text and its font and effect
 * settings, plus an item type that picks how a multi-type list shows it. getItemType fulfils the
 * MultiItemEntity contract of the BaseRecyclerViewAdapterHelper library, whose multi-type adapter
 * reads it per row to choose a layout, so the constant stored here decides which row layout is
 * used. Every other member is a bare getter/setter pair with no checks, so values are kept exactly
 * as given.
 */
package com.obnovan.mouse.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

/**
 * RoomMessage
 */
public class RoomMessage extends BaseBean implements MultiItemEntity, Serializable {
    /**
     * 点击item的类型;
     */
    public static final int LEFT_JUDGE = 3;
    /**
     * 接收到item的类型;
     */
    public static final int LEFT = 1;
    /**
     * RIGHT is the third item type; the three values 1, 2 and 3 differ, so the adapter can tell
     * the row kinds apart.
     */
    public static final int RIGHT = 2;
    /**
     * Set only by the constructors or setItemType; there is no no-argument constructor, so every
     * message is created with a type.
     */
    private int itemType;
    private int room;//房间ID
    /**
     * sender_rule, sender_micIndex and sender_nobility are plain ints stored as given; no range is
     * checked here.
     */
    private int sender_rule;
    private int sender_micIndex;
    private int sender_nobility;
    private int sender_id;//发送者ID
    private String sender_name;//发送者名字
    private String sender_face;//发送者头像
    private int recver_id;//接受者ID
    private String recver_name;//接受者名字
    private int type;// 0 普通 1全体公屏
    private int effects;//特效
    private int font_color;//字体颜色


    private int font_size;//字号
    private String font_name;//字体名称
    private String message;//聊天消息

    /**
     * Leaves message null and every numeric field 0 until the matching setter is called.
     */
    public RoomMessage(int itemType) {
        this.itemType = itemType;
    }

    /**
     * For a row that needs only text; sender, receiver and font fields stay 0 or null.
     */
    public RoomMessage(int itemType, String message) {
        this.itemType = itemType;
        this.message = message;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    public int getRoom() {
        return room;
    }

    public int getSender_rule() {
        return sender_rule;
    }

    public void setSender_rule(int sender_rule) {
        this.sender_rule = sender_rule;
    }

    public int getSender_micIndex() {
        return sender_micIndex;
    }

    public void setSender_micIndex(int sender_micIndex) {
        this.sender_micIndex = sender_micIndex;
    }

    public int getSender_nobility() {
        return sender_nobility;
    }

    public void setSender_nobility(int sender_nobility) {
        this.sender_nobility = sender_nobility;
    }

    public void setSender_id(int sender_id) {
        this.sender_id = sender_id;
    }

    public int getSender_id() {
        return sender_id;
    }


    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_face(String sender_face) {
        this.sender_face = sender_face;
    }

    public String getSender_face() {
        return sender_face;
    }

    public void setRecver_id(int recver_id) {
        this.recver_id = recver_id;
    }

    public int getRecver_id() {
        return recver_id;
    }

    public void setRecver_name(String recver_name) {
        this.recver_name = recver_name;
    }

    public String getRecver_name() {
        return recver_name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setEffects(int effects) {
        this.effects = effects;
    }

    public int getEffects() {
        return effects;
    }

    public void setFont_color(int font_color) {
        this.font_color = font_color;
    }

    public int getFont_color() {
        return font_color;
    }

    public void setFont_size(int font_size) {
        this.font_size = font_size;
    }

    public int getFont_size() {
        return font_size;
    }

    public void setFont_name(String font_name) {
        this.font_name = font_name;
    }

    public String getFont_name() {
        return font_name;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
