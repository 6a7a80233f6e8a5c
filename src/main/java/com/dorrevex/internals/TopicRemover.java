/*
 * Runs the client's blocking removeTopic for userId and topicId, passing false and null for the
 * last two arguments, off the caller's thread. It then broadcasts the outcome as a removeTopic
 * event to every non-null callback in the client's callback collection.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.callback.AnIMRemoveTopicCallbackData;
import com.dorrevex.im.callback.IAnIMCallback;

/**
 * 
 * The thread that removes a specific topic
 * 
 */
final class TopicRemover implements Runnable {

	private ArrownockIMClient client;
	private String topicId;
	private String userId;

	TopicRemover(ArrownockIMClient client, String userId, String topicId) {
		this.client = client;
		this.userId = userId;
		this.topicId = topicId;
	}

	@Override
	public final void run() {
		try {
			client.removeTopic(userId, topicId, false, null);
			if (client.callbacks != null) {
				// On success the data carries false, no exception and the removed topic id.
				AnIMRemoveTopicCallbackData data = new AnIMRemoveTopicCallbackData(
						false, null, topicId);
				for(IAnIMCallback callback: client.callbacks){
					if(callback != null){
						callback.removeTopic(data);
					}
				}
			}
		} catch (ArrownockException e) {
			if (client.callbacks != null) {
				// On failure the data carries true and the exception, with no topic id.
				AnIMRemoveTopicCallbackData data = new AnIMRemoveTopicCallbackData(
						true, e, null);
				for(IAnIMCallback callback: client.callbacks){
					if(callback != null){
						callback.removeTopic(data);
					}
				}
			}
		}
	}
	
	
}
