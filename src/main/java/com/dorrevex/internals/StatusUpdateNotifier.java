/*
 * Asks the client for the server endpoint of userId, then sends a status update for userId in
 * topicId to that host and port together with this device's id. Failures are not returned to a
 * caller. They are broadcast as statusUpdate events carrying the client's current status and the
 * error to every non-null callback in the client's callback collection.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.callback.AnIMStatusUpdateCallbackData;
import com.dorrevex.im.callback.IAnIMCallback;

/**
 * 
 * The thread to update user status in a specific topic
 * 
 */
final class StatusUpdateNotifier implements Runnable {

	private ArrownockIMClient client;
	private String topicId;
	private String userId;

	StatusUpdateNotifier(ArrownockIMClient client, String userId, String topicId) {
		this.client = client;
		this.userId = userId;
		this.topicId = topicId;
	}

	@Override
	public final void run() {
		try {
			ServerEndpoint serverEndpoint = client.getServerEndpoint(userId);
			// A missing endpoint or an empty host is reported with code 3101, and no update is
			// sent.
			if (serverEndpoint == null || serverEndpoint.host == null
					|| "".equals(serverEndpoint.host)) {
				if (client.callbacks != null) {
					AnIMStatusUpdateCallbackData data = new AnIMStatusUpdateCallbackData(
							client.currentStatus(), new ArrownockException(
									"Failed to get server info", 3101));
					for(IAnIMCallback callback: client.callbacks){
						if(callback != null){
							callback.statusUpdate(data);
						}
					}
				}
				return;
			}
			// The destination joins a fixed prefix, the user and the topic, so user "u1" in topic
			// "t9" gives "ANIM/u1/t9".
			String dest = "ANIM/" + userId + "/" + topicId;
			String myDeviceId = DeviceIdProvider.create(client.context, client.appKey).getDeviceId();
			client.sendStatusUpdate(serverEndpoint.host, serverEndpoint.port, dest, userId,
					myDeviceId, topicId);
		} catch (ArrownockException e){
			AnIMStatusUpdateCallbackData response = new AnIMStatusUpdateCallbackData(
					client.currentStatus(), e);
			if(client.callbacks != null){
				for(IAnIMCallback callback: client.callbacks){
					if(callback != null){
						callback.statusUpdate(response);
					}
				}
			}
		}
	}
}
