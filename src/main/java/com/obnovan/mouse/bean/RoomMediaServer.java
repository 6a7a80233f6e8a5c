/*
 * Media server endpoint for a room's mic: address string, port and session number, plus the room
 * and mic numbers, all set and read through accessors.
 */
package com.obnovan.mouse.bean;

public class RoomMediaServer {
	private int room;
	private int mic;
	private String addr;
	private int port;
	private int session;
	
	public void setRoom(int room) {
		this.room = room;
	}
	public int getRoom() {
		return this.room;
	}
	
	public void setMic(int mic) {
		this.mic = mic;
	}
	public int getMic() {
		return this.mic;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}
	public String getAddr() {
		return this.addr;
	}

	public void setPort(int port) {
		this.port = port;
	}
	public int getPort() {
		return this.port;
	}
	
	public void setSession(int session) {
		this.session = session;
	}
	public int getSession() {
		return this.session;
	}

	/**
	 * Lists all five fields, quoting addr so that an empty address stays visible in the output.
	 */
	@Override
	public String toString() {
		return "RoomMediaServer{" +
				"room=" + room +
				", mic=" + mic +
				", addr='" + addr + '\'' +
				", port=" + port +
				", session=" + session +
				'}';
	}
}
