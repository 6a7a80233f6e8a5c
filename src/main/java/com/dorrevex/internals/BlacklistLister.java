/*
 * Runs the client's blocking listBlacklist for userId and topicId off the caller's thread. It
 * hands the returned list to the callback's onSuccess, or the thrown ArrownockException to
 * onError.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.callback.IAnIMListBlacklistsCallback;

import java.util.List;

/**
 * 
 * The thread to get the list of the blocked users from a topic
 * 
 */
final class BlacklistLister implements Runnable {
	private ArrownockIMClient client;
	private String userId;
	private String topicId;
	private IAnIMListBlacklistsCallback callback;

	BlacklistLister(ArrownockIMClient client, String userId, String topicId,
			IAnIMListBlacklistsCallback callback) {
		this.client = client;
		this.userId = userId;
		this.topicId = topicId;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			List<String> result = client.listBlacklist(userId, topicId);
			// The list goes to the callback exactly as the client returned it; with a null
			// callback the result is discarded.
			if (callback != null) {
				callback.onSuccess(result);
			}
		} catch (ArrownockException e) {
			if (callback != null) {
				callback.onError(e);
			}
		}
	}
}
