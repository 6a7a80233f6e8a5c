/*
 * Outcome of a room login: room and user numbers, an integer result code and an error string, each
 * behind a setter and getter pair.
 */
package com.obnovan.mouse.bean;

public class RoomLoginResult {
	private int room;
	
	private int user;
	
	private int result;
	
	private String error;
	
	public void setRoom(int room) {
		this.room = room;
	}
	public int getRoom() {
		return this.room;
	}
	
	public void setUser(int user) {
		this.user = user;
	}
	public int getUser() {
		return this.user;
	}
	
	public void setResult(int result) {
		this.result = result;
	}
	public int getResult() {
		return this.result;
	}
	
	public void setError(String error) {
		this.error = error;
	}
	public String getError() {
		return this.error;
	}
}
