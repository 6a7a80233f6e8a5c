/*
 * Records a speaker change on one room mic as the old and new speaker values.
 */
package com.obnovan.mouse.bean;

/**
 * SpeakerChange
 */
public class SpeakerChange extends BaseBean{
    private int room;
    private int mic;
    /**
     * old_speaker is a long but new_speaker an int, so comparing them widens the int first; keep
     * the widths in step when changing either.
     */
    private long old_speaker;
    private int new_speaker;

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

    public void setOld_speaker(long old_speaker) {
        this.old_speaker = old_speaker;
    }

    public long getOld_speaker() {
        return old_speaker;
    }

    public void setNew_speaker(int new_speaker) {
        this.new_speaker = new_speaker;
    }

    public int getNew_speaker() {
        return new_speaker;
    }
}
