/*
 * Wraps a native RTP media player as a lazily created singleton, with thin Java methods that log
 * and forward to JNI calls. The static block loads the native libraries. The constructor sets the
 * jitter buffer, initialises the native player, starts an RtpAudioPlayer given this instance, and
 * sets the render mode. closePlayer stops audio and the native side but keeps the singleton.
 * releasePlayer frees both and clears the singleton, so the next getInstance starts over.
 * Broadcaster-side calls beginSpeak, setCaptureData and stopSpeak push captured data into the same
 * native player.
 */
package com.eldanex.player;

import android.content.Context;
import android.util.Log;

import com.github.nativehandler.NativeCrashHandler;

public class RtpMobilePlayer {
	private static final String TAG = "RtpMobilePlayer";
	public static final int SO_MEDIA_PLAYER_VERSION = 1;
	public static final int SO_MEDIA_VERSION = 2;
	public static final int SO_MEDIA_FILTER_VERSION = 3;
	static {
		System.loadLibrary("MediaFilter");
		System.loadLibrary("ImageTransform");
		System.loadLibrary("Media");
		System.loadLibrary("mediaplayer");
	}

	/**
	 * The singleton, set by getInstance and cleared only by releasePlayer.
	 */
	static RtpMobilePlayer mobilePlayer = null;
	private RtpAudioPlayer audio = null;
	/**
	 * Set false only in initAudio, which runs only from the constructor. After closePlayer it
	 * stays true until releasePlayer and getInstance build a new instance.
	 */
	private boolean isStop = false;// 是否关闭
	/**
	 * Becomes true on the first setViewSize and is never reset in this class, not even by
	 * closePlayer.
	 */
	private boolean isViewConfig = false;

	public static int STATISTICS_TYPE_PLAY_STEP_LOGIN = 1;
	public static int STATISTICS_TYPE_PLAY_STEP_FIRST_INSERT_VIDEO = 2;
	public static int STATISTICS_TYPE_PLAY_STEP_FIRST_INSERT_AUDIO = 3;
	public static int STATISTICS_TYPE_PLAY_STEP_FIRST_READ_VIDEO = 4;
	public static int STATISTICS_TYPE_PLAY_STEP_FIRST_READ_AUDIO = 5;
	
	

	private RtpMobilePlayer() {
		// The suggested jitter buffer is set before nativePlayerInit. 300 is the audioMs argument,
		// and 2000 and 200 go to aiMinVideoMs and aiMaxVideoMs as given.
		SetSuggestJitterBuffer(300, 2000, 200);
		nativePlayerInit();
		initAudio();
		// The render mode is set last, with render_fps 2 and frame_drop, max_frame_stuck and
		// check_frame_stuck all 0.
		SetRenderMode(2, 0, 0, 0);
	}

	/**
	 * 单例
	 * 
	 * @return
	 */
	public static RtpMobilePlayer getInstance() {
		// Builds the player on first use, or again after releasePlayer has nulled the field. A
		// rebuild reruns the native init and creates a new audio player.
		if (mobilePlayer == null) {
			mobilePlayer = new RtpMobilePlayer();
		}
		return mobilePlayer;
	}
	public void registerForNativeCrash(Context ctx)
	{
		final NativeCrashHandler crashHandler=new NativeCrashHandler();
		crashHandler.registerForNativeCrash(ctx);
	}

	/**
	 * 初始化播放器的音频部分
	 */
	private void initAudio() {
		Log.e(TAG, "initAudio");
		// The audio player receives this instance. Its initAudio runs before start, and isStop is
		// cleared between the two.
		audio = new RtpAudioPlayer(this);
		audio.initAudio();
		isStop = false;
		audio.start();
	}

	public void playAudio(byte bData[], int iSize) {
	}

	/**
	 * create 底层playerlib
	 * 
	 * @param userId
	 * @param roomId
	 * @param sessionKey
	 * @param appPort
	 */
	public void playerCreate(long userId, long roomId, String sessionKey,
			String appHost, int appPort) {
		Log.e(TAG, "playerCreate");
		nativePlayerCreate(userId, roomId, sessionKey, appHost, appPort);
		// Right after native creation, the audio mic count is set from MEETING_BATTLE_MIC_INDEX,
		// so its value 3 is passed as the count.
		setMicCount(PlayerConstants.DEV_TYPE_AUDIO,(short) PlayerConstants.MEETING_BATTLE_MIC_INDEX);
	}

	public boolean isCreate() {
		return nativePlayerIsCreated();

	}
	

	public void setDevPlayState(byte type, short index, byte devType,
			boolean mute) {
		Log.e(TAG, "setDevPlayState");
		SetDevPlayState(type, index, devType, mute);
	}

	public boolean getDevPlayState(byte type, short index, byte devType) {
		return GetDevPlayState(type, index, devType);
	}

	/**
	 * open之前的release的操作 移除旧的audio的引用 mobilePlayer因为是单例的所以之前释放过是null的
	 */
	public void releasePlayer() {
		Log.e(TAG, "releasePlayer");
		// Audio is released before the native player. Clearing mobilePlayer afterwards makes the
		// next getInstance construct a fresh player, while any reference a caller kept still
		// points at the released one.
		if (audio != null) {
			audio.release();
		}
		nativePlayerRelease();
		mobilePlayer = null;
	}

	/**
	 * 注意：先将audio线程停止，再进行底层资源的关闭
	 */
	public void closePlayer() {
		Log.e(TAG, "closePlayer");
		// Unlike releasePlayer, this keeps the singleton and the audio object, so getInstance
		// keeps returning this closed instance.
		if (audio != null) {
			audio.audioStop();
		}
		nativeClose();
		isStop = true;
	}

	/**
	 * 判断是否已经关闭
	 * 
	 * @return
	 */
	public boolean isPlayerStop() {
		return isStop;
	}

	/**
	 * 初始化底层播放器的配置
	 */
	public void initPlayer(byte type, short index, String ip, int port,
			long sessionId, byte[] sessionKey) {
		Log.e(TAG, "initPlayer");
		// The session key goes to the native side before the CMS address. The boolean from
		// SetCmsAddr is dropped here, unlike in setCmsAddr, which returns it.
		this.SetUserSessionKey(sessionId, sessionKey);
		SetCmsAddr(type, index, ip, port);
	}

	public void setUserSessionKey(long sessionId, byte[] sessionKey) {
		Log.e(TAG, "setUserSessionKey");
		this.SetUserSessionKey(sessionId, sessionKey);
	}

	public boolean getLoginState(byte type, short index) {
		return GetCmsLoginState(type, index);
	}

	public boolean playerPlay() {
		Log.e(TAG, "playerPlay");
		// The local audio pause flag changes first, then the native listen state. The returned
		// boolean is only the native result.
		audio.setAudioPause(false);
		return SetRadioMicListenState(true);
	}

	public boolean playerPause() {
		Log.e(TAG, "playerPause");
		// Same steps as playerPlay with both flags inverted.
		audio.setAudioPause(true);
		return SetRadioMicListenState(false);
	}

	public boolean getPlayerState() {
		return GetRadioMicListenState();
	}

	public boolean setSpeakerInfo(byte devType,short micIndex,long spearkerUin,long spearkerRole,long spearkerMode) {
		Log.e(TAG, "setSpeakerInfo");
		return SetSpeakerInfo(devType,micIndex,spearkerUin,spearkerRole,spearkerMode);
	}

	public boolean getSpeakerInfo(byte devType,short micIndex,long spearkerUin,long spearkerRole,long spearkerMode) {
		return GetSpeakerInfo(devType,micIndex,spearkerUin,spearkerRole,spearkerMode);
	}

	public boolean setCmsAddr(byte type,short index,String ip,int port){
		Log.e(TAG, "setCmsAddr");
		return SetCmsAddr(type,index,ip,port);
	}
	
	public void setAudioConfig(byte type, short index, byte sampleBit, int sampleRate,
			short channel, short bpf, short cacheTime, short minBufferTime) {
		Log.e(TAG, "setAudioConfig");
		SetAudioConfig(type, index, sampleBit, sampleRate, channel, bpf, cacheTime, minBufferTime);
	}

	public void setVideoConfig(byte type, short index, byte videoType, short buffer_size, short adjust_interval, 
			short min_buffer, short max_buffer, byte video_junk) {
		Log.e(TAG, "setVideoConfig");
		SetVideoConfig(type, index, videoType, buffer_size, adjust_interval, min_buffer, max_buffer, video_junk);
	}

	public int getAudioData(byte[] data, int isize) {
		return RenderAudio(data, isize);
	}

	/**
	 * 渲染视频
	 * @param type
	 * @param index
	 * @return
	 */
	public int renderVideo(byte type, int index) {
		Log.e(TAG, "renderVideo");
		return RenderVideo(type, index);
	}
	
	public void stopRenderVideo(byte type, int index) {
		StopRenderVideo(type, index);
	}

	/**
	 * 适配分辨率
	 * @param width
	 * @param height
	 * @param videoSize
	 */
	public void setViewSize(byte type,  int width, int height, int videoSize) {
		// The rotation argument is always 0 from this path, and afterwards isViewSizeConfig
		// reports true.
		SetViewSize(type, width, height, videoSize, 0);
		isViewConfig = true;
	}

	public boolean isViewSizeConfig() {
		return isViewConfig;
	}

	public void playerStateCallBack(int errorCode, int preState, byte state) {
	}

	public void setMicCount(byte type, short count) {
		Log.e(TAG, "setMicCount");
		SetMicCount(type, count);
	}

	public void resumeRenderVideo() {
		ResumeRenderVideo();
	}
	
	public long getStatisticsPlayStep(int playStep,int type){
		// PlayStep is an inner class used here as an out-parameter. key carries the caller's type,
		// and the native call receives playStep and a fixed key of 1. value is read back
		// afterwards; if the native side writes nothing, the field default 0 is returned.
		PlayStep realVale = new PlayStep();

		realVale.key = type;
		GetStatistics(playStep, 1, realVale);
		return realVale.value;
	}

	public int getPNGdata(int width, int[] out, int isize)
	{
		// Fixes the native type argument at 0 and forwards the width, the output array and its
		// size.
		return GetPNGdata((byte)0,width,out,isize);
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////  
	//////////////////////////////////////////主播端调用//////////////////////////////////////// 
	/////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean beginSpeak(byte type,short micIndex,int audio_rate, int pixelformat, int codecType)
	{
		Log.e(TAG, "beginSpeak");
		return BeginSpeak(type,micIndex,audio_rate, pixelformat, codecType);
	}
	
	public int setCaptureData(byte type,byte[] data, int isize)
	{
		return SetCaptureData(type,data, isize);
	}
	
	public void stopSpeak(byte type,short micIndex)
	{
		Log.e(TAG, "stopSpeak--asMicIndex=="+micIndex);
		StopSpeak(type,micIndex);
	}
	
	public void setEnableHardDecodec(boolean enable) {
	}
	
	
	/*********************************************以下native不建议直接调用********************************/
	public class PlayStep{
		public int key;

		public long value;
	}
	
	/**
	 * JNI binds these declarations by class, method name and signature. Renaming, moving or
	 * changing any of them breaks the link to the native libraries when that method is first
	 * called.
	 */
	private native void GetStatistics(int type, int key,Object PlayStep);
	public native void SetRenderMode(int render_fps, int frame_drop, int max_frame_stuck,int check_frame_stuck);
	
	public native void SetFecConfig(int min_delay, int fec_chunk_size, int enter_ratio, int exit_ratio, int max_size);//打开fec
	//播放器
	private native void nativePlayerCreate(long userId, long roomId, String sessionKey, String appHost, int appPort);//建立播放
	private native void nativePlayerInit();
	private native boolean nativePlayerIsCreated();
	private native void nativeClose();
	private native void nativePlayerRelease();
	
	private native void ShowDebugLog(boolean asFlag,String asFilePath);
	/**
	 * Public, unlike most natives here, so callers can also change the suggested jitter buffer
	 * after construction.
	 */
	public native void SetSuggestJitterBuffer(int audioMs,int aiMinVideoMs,int aiMaxVideoMs);//suggest jitterbuffer
	private native boolean SetCmsAddr(byte type,short index,String ip,int port);
	private native void SetServerMode(int mode);
	private native void SetAudioConfig(byte type,short index,byte sampleBit, int sampleRate, short channelNumber,
			short samplesPerBuffer, short cacheTimeout, short minimumBufferSize);
	private native void SetVideoConfig(byte type, short index, byte sampleBit, short buffer_size, short adjust_interval,
			short min_buffer, short max_buffer, byte video_junk) ;
	
	
	private native int  RenderAudio(byte[] bAudio, int iSize);
	private native int  RenderVideo(byte type,int index);
	private native void StopRenderVideo(byte type,int index);
	private native void ResumeRenderVideo();
	private native void SetViewSize(byte mType, int AviewW, int AviewH, int AVideoSize, int rotateDegree); //视频渲染VIew的大小，例如W*H
	/**
	 * A public native: callers pass their own buffer and size and get the native int result
	 * directly.
	 */
	public native int  getVideoData(byte type,int index,byte[] bVideo, int iSize);
	private native int  GetPNGdata(byte type, int width, int out[], int size) ;
	private native int  SetCaptureData(byte type, byte[] bVideo, int iSize);
	private native int  GetAudioMicIndex();
	private native boolean  IsHaveAudio(short id);
	private native void SetEnableHardDecodec(boolean bEnabled);//打开硬件解码
	private native long GetCurrentSpeaker(byte type,short micMap);

	//读流
	private native void SetUserSessionKey(long userId,byte[] sessionKey);
	private native void SetDevPlayState(byte type,short index,byte devType,boolean mute);
	private  native boolean GetDevPlayState(byte type,short index,byte devType);
	private  native boolean GetCmsLoginState(byte type,short index);
	private  native boolean SetPrivateMicListenState(short aePrivateMic,boolean flag);
	private  native boolean SetSpeakerInfo(byte type,short micIndex,long spearkerUin,long spearkerRole,long spearkerMode);
	private  native boolean GetSpeakerInfo(byte type,short micIndex,long spearkerUin,long spearkerRole,long spearkerMode);
	private  native void SetMicCount(byte type,short count);

	//mix:
	private  native boolean GetRadioMicListenState();
	private  native boolean SetRadioMicListenState(boolean flag);
	private  native void SetMixVideoConfig(byte type,int mainCx,int mainCy,int fps,boolean usePng,boolean addMix);
	
	/**
	 * Broadcaster-side natives, reached in this class only through beginSpeak and stopSpeak.
	 */
	private native boolean BeginSpeak(byte type,short micIndex, int audio_rate, int pixelformat, int codecType);
	private native void StopSpeak(byte type,short micIndex);
}
