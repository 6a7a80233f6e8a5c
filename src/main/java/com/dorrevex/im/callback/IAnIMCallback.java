package com.dorrevex.im.callback;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.internals.ConnectionState;
import com.dorrevex.im.AnIMMessage;

import org.json.JSONObject;

/**
 * Events of the IM connection, called on the connection's thread.
 */
public interface IAnIMCallback {
    /** A message from another client arrived. */
    void receivedMessage(AnIMMessage message);

    /** A message this client sent was stored by the server (e == null) or refused. */
    void messageSent(String msgId, long timestamp, ArrownockException e);

    /** A server notice other than a message (friend request, bulletin, desk event...), by type. */
    void receivedNotice(String type, JSONObject data);

    /** The connection changed state; e says why when it dropped. */
    void statusChanged(ConnectionState state, ArrownockException e);

    /** A topic this client asked to remove is gone (or the removal failed). */
    void removeTopic(AnIMRemoveTopicCallbackData data);

    /** A status update this client sent could not be delivered. */
    void statusUpdate(AnIMStatusUpdateCallbackData data);
}
