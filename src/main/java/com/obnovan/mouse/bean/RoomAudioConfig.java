/*
 * Audio stream settings for one room: codec identifier, channel count, sample rate, sample bits
 * and bitrate, stored as ints with setter and getter pairs. The class performs no range checks and
 * fixes no units for these values.
 */
package com.obnovan.mouse.bean;

public class RoomAudioConfig {
	private int room;
	private int codec;
	private int channels;
	private int samplerate;
	private int samplebits;
	private int bitrate;
	
	public void setRoom(int room) {
		this.room = room;
	}
	public int getRoom() {
		return this.room;
	}
	

	public void setCodec(int codec) {
		this.codec = codec;
	}
	public int getCodec() {
		return this.codec;
	}
	
	public void setChannels(int channels) {
		this.channels = channels;
	}
	public int getChannels() {
		return this.channels;
	}
	
	public void setSamplerate(int samplerate) {
		this.samplerate = samplerate;
	}
	public int getSamplerate() {
		return this.samplerate;
	}
	
	public void setSamplebits(int samplebits) {
		this.samplebits = samplebits;
	}
	public int getSamplebits() {
		return this.samplebits;
	}
	
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	public int getBitrate() {
		return this.bitrate;
	}
}
