/*
 * Listener for live desk events: incoming text and images, an account joining a session, a closed
 * session, and the result of a send.
 */
package com.dorrevex.appo.desk;

public interface IAnDeskCallback {

	/**
	 * Carries the sender's account id and name alongside the receiving accountId.
	 */
	public void receivedImage(String groupId, String accountId, byte[] data, long timestamp, String senderAccountId, String senderName);

	public void receivedMessage(String groupId, String accountId, String message, long timestamp, String senderAccountId, String senderName);

	public void accountAddedToSession(String groupId, String accountId, String sessionId, String accountName, long timestamp);

	public void sessionClosed(String sessionId, String groupId, long timestamp);
	
	public void messageSent(String groupId, long timestamp, Exception exception);
}
