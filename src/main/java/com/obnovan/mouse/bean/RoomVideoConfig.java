/*
 * Plain holder for a room and mic number and their video settings: codec, width, height, frame
 * rate and bitrate, all ints. No units, defaults other than 0 or range checks are set here, so
 * values pass through exactly as stored.
 */
package com.obnovan.mouse.bean;

/**
 * RoomVideoConfig
 */
public class RoomVideoConfig{
    private int room;
    private int mic;
    /**
     * codec is an int code whose values are not defined in this class.
     */
    private int codec;
    private int width;
    private int height;
    private int framerate;
    private int bitrate;

    public void setRoom(int room) {
        this.room = room;
    }

    public int getRoom() {
        return room;
    }

    public void setMic(int mic) {
        this.mic = mic;
    }

    public int getMic() {
        return mic;
    }

    public void setCodec(int codec) {
        this.codec = codec;
    }

    public int getCodec() {
        return codec;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }

    public int getFramerate() {
        return framerate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

}
