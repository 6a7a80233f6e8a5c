/*
 * Holds one desk message, as delivered in history results: type, ids, sender name, text or bytes,
 * and a timestamp, all set only by the constructor.
 */
package com.dorrevex.appo.desk;

public class AnDeskMessage {
	private AnDeskMessageType type;
	private String msgId;
	private String groupId;
	private String accountId;
	private String accountName;
	private String message;
	/**
	 * The caller's array is kept and getData returns that same reference, so a change through
	 * either is seen by both.
	 */
	private byte[] data;
	private long timestamp;
	
	/**
	 * No argument is checked; nulls are stored as given.
	 */
	public AnDeskMessage(AnDeskMessageType type, String msgId, String groupId, String accountId, String accountName, String message, byte[] data, long timestamp) {
		this.type = type;
		this.msgId = msgId;
		this.groupId = groupId;
		this.accountId = accountId;
		this.accountName = accountName;
		this.message = message;
		this.data = data;
		this.timestamp = timestamp;
	}
	
	public String getAccountId() {
		return accountId;
	}
	public String getAccountName() {
		return accountName;
	}
	public byte[] getData() {
		return data;
	}
	public String getGroupId() {
		return groupId;
	}
	public String getMessage() {
		return message;
	}
	public String getMsgId() {
		return msgId;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public AnDeskMessageType getType() {
		return type;
	}
}
