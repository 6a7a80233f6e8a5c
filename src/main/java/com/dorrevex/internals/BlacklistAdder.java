/*
 * Runs the client's blocking addToBlacklist for userId, topicId and blockedId off the caller's
 * thread, then reports to the optional callback. It calls onSuccess once the call returns, or
 * onError with the ArrownockException the call threw.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.callback.IAnIMBlacklistCallback;

/**
 * 
 * Thread to add a user to the blacklist
 * 
 */
final class BlacklistAdder implements Runnable {

	private ArrownockIMClient client;
	private String userId;
	private String topicId;
	private String blockedId;
	private IAnIMBlacklistCallback callback;

	BlacklistAdder(ArrownockIMClient client, String userId, String topicId,
			String blocked, IAnIMBlacklistCallback callback) {
		this.client = client;
		this.userId = userId;
		this.topicId = topicId;
		this.blockedId = blocked;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			client.addToBlacklist(userId, topicId, blockedId);
			// With a null callback the add still runs, but its outcome is dropped.
			if (callback != null) {
				callback.onSuccess();
			}
		} catch (ArrownockException e) {
			if (callback != null) {
				callback.onError(e);
			}
		}
	}

}
