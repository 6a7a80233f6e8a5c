/*
 * Both values are plain markers with no data of their own.
 */
package com.dorrevex.im;

/**
 * Text messages carry a string, binary messages bytes with a file type.
 */
public enum AnIMMessageType {
    AnIMTextMessage, AnIMBinaryMessage
}
