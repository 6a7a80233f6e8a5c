/*
 * Runs the client's blocking fetchTopicCounts for a topic, starting from startId in the given
 * direction, off the caller's thread. It hands the two resulting counts to the callback's
 * onSuccess, or the thrown ArrownockException to onError.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.callback.IAnIMTopicCallback;

/**
 * 
 * The thread that fetches the counts of a specific topic and passes them to
 * the callback
 * 
 */
final class TopicCountsFetcher implements Runnable {

	private ArrownockIMClient client;
	private String topicId;
	private String startId;
	private boolean reversed;
	private String userId;
	private IAnIMTopicCallback callback;

	TopicCountsFetcher(ArrownockIMClient client, String me, String topicId,
			boolean reversed, String startId, IAnIMTopicCallback callback) {
		this.client = client;
		this.userId = me;
		this.topicId = topicId;
		this.reversed = reversed;
		this.startId = startId;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			long[] result = client.fetchTopicCounts(userId, topicId,
					reversed, startId);
			if (callback != null) {
				// The first two array elements are passed in order after the topic id, so the
				// client must return at least two values.
				callback.onSuccess(topicId, result[0], result[1]);
			}
		} catch (ArrownockException e) {
			if (callback != null) {
				callback.onError(e);
			}
		}
	}

}
