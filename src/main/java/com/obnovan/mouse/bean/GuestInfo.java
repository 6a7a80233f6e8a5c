/*
 * Serializable guest record for a room: guest number, level, room number, manager and a reason
 * string. Fields are private and each has a setter and getter; the strings default to null and the
 * ints to 0.
 */
package com.obnovan.mouse.bean;

import java.io.Serializable;

public class GuestInfo extends BaseBean implements Serializable {
	private int guest;
	private int level;
	private int room;
	private String manager;
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	private String reason;
	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public void setRoom(int room) {
		this.room = room;
	}
	public int getRoom() {
		return this.room;
	}
	
	public void setGuest(int guest) {
		this.guest = guest;
	}
	public int getGuest() {
		return this.guest;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	public int getLevel() {
		return this.level;
	}

}
