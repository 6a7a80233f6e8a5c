/*
 * A list entry whose row kind is either GIFT or TRUMPET, with sender and receiver numbers, names
 * and images, a goods number and count, room data, time, tag, reason, a carry string and an
 * optional Bugle. Implementing MultiItemEntity lets a multi-item adapter from that library pick a
 * row layout from getItemType. getItemType returns the itemType given to the constructor or later
 * set, so both kinds can share one list.
 */
package com.obnovan.mouse.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

public class GiftSendResult extends BaseBean implements MultiItemEntity, Serializable {
	private int itemType;
	/**
	 * These are the expected itemType values; neither the constructor nor setItemType checks that
	 * a given value is one of them.
	 */
	public static final int GIFT = 1;
	public static final int TRUMPET = 2;

	@Override
	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
	/**
	 * This is the sole constructor, so any code creating an instance must supply the item type.
	 */
	public GiftSendResult(int itemType){
		this.itemType = itemType;
	}


	private String recver_image;

	public String getRecver_image() {
		return recver_image;
	}

	public void setRecver_image(String recver_image) {
		this.recver_image = recver_image;
	}

	public String getSender_image() {
		return sender_image;
	}

	public void setSender_image(String sender_image) {
		this.sender_image = sender_image;
	}

	private String sender_image;


	private String giftImage;

	public String getGiftImage() {
		return giftImage;
	}

	public void setGiftImage(String giftImage) {
		this.giftImage = giftImage;
	}

	private String room_name;

	public String getRoom_name() {
		return room_name;
	}

	public void setRoom_name(String room_name) {
		this.room_name = room_name;
	}

	private long time;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	private int tag;

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	private String reason;

	private int room;

	public void setRoom(int room) {
		this.room = room;
	}

	public int getRoom() {
		return room;
	}

	private int sender;

	public void setSender(int sender) {
		this.sender = sender;
	}

	public int getSender() {
		return sender;
	}

	private String sender_name;

	public void setSender_name(String sender_name) {
		this.sender_name = sender_name;
	}

	public String getSender_name() {
		return sender_name;
	}

	private int recver;

	public void setRecver(int recver) {
		this.recver = recver;
	}

	public int getRecver() {
		return recver;
	}

	private String recver_name;

	public void setRecver_name(String recver_name) {
		this.recver_name = recver_name;
	}

	public String getRecver_name() {
		return recver_name;
	}

	private int goods;

	public void setGoods(int goods) {
		this.goods = goods;
	}

	public int getGoods() {
		return goods;
	}

	private int count;

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	private String carry;

	public void setCarry(String carry) {
		this.carry = carry;
	}

	public String getCarry() {
		return carry;
	}


	/**
	 * A public field that is read and written directly, unlike the other properties, which go
	 * through accessors.
	 */
	public Bugle bugle;

}
