/*
 * All fields are final and set once, but content and customData are stored and returned by
 * reference, so a caller that changes the array or map returned by a getter changes this message.
 * The constructor does not check that type matches the field that is filled in, so a text message
 * may still carry content, and any field may be null.
 */
package com.dorrevex.im;

import java.util.Map;

/**
 * One IM message as the server delivers it: text or bytes, in a topic, from a client.
 */
public class AnIMMessage {

    private final AnIMMessageType type;
    private final String msgId;
    private final String topicId;
    private final String message;
    private final byte[] content;
    /**
     * Kept for any type; only meaningful together with content.
     */
    private final String fileType;
    private final String from;
    private final String to;
    private final long timestamp;
    private final Map<String, String> customData;

    public AnIMMessage(AnIMMessageType type, String msgId, String topicId, String message, byte[] content,
                       String fileType, String from, String to, long timestamp, Map<String, String> customData) {
        this.type = type;
        this.msgId = msgId;
        this.topicId = topicId;
        this.message = message;
        this.content = content;
        this.fileType = fileType;
        this.from = from;
        this.to = to;
        this.timestamp = timestamp;
        this.customData = customData;
    }

    public AnIMMessageType getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getContent() {
        return content;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }
}
