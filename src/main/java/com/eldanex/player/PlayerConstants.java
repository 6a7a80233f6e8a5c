/*
 * Shared player constants: device types, player state codes, player event codes and channel
 * indexes into the audio mix matrix.
 */
package com.eldanex.player;

public interface PlayerConstants {

	byte DEV_TYPE_AUDIO = 0;
	byte DEV_TYPE_VIDEO = 1;
	
	// 播放器状态
	int GGSP_STATE_DEFAULT = 0;
	int GGSP_STATE_INITED = 1;
	int GGSP_STATE_NO_PICTURES = 2;
	int GGSP_STATE_HAS_PICTURES = 3;
	int GGSP_STATE_RENDERING = 4;
	int GGSP_STATE_LOAD_FAILED = 5;
	/**
	 * State codes are not contiguous. After the run 0..5 they jump to 20, 30 and 40, so range
	 * checks must not assume a dense sequence.
	 */
	int GGSP_STATE_NO_ANCHOR = 20;
	int GGSP_STATE_NO_MEDIA = 30;
	int GGSP_STATE_QUIT = 40;
	
	
	int GGSPEvent_Error = -1;
	/** 初始化完成可以操作播放器 */
	int GGSPEvent_InitFinished = 1;
	/** 缓冲了一个等待渲染第一帧的数据 */
	int GGSPEvent_BeginBuffering = 2;
	/** 播放过程网络拥塞，数据不够*/
	int GGSPEvent_VideoDataLost = 4;
	/** 播放过程网络恢复，数据开始跟上 */
	int GGSPEvent_VideoReady = 5;
	/** 缓冲结束，开始播放 */
	int GGSPEvent_VideoStartSuccess = 8;
	/** 视频开始渲染了 */
	int GGSPEvent_VideoStartToRender = 10;
	/** 主播未上行 */
	int GGSPEvent_NoMedia = 13;
	/** goodvideo还是badvideo */
	int GGSPEvent_VideoJunk = 14;
	
	
	// 混音矩阵的所有音频通道index
	int MAIN_MIC_INDEX = 0;	
	int JOIN_MIC_INDEX = 2;	
	int MEETING_BATTLE_MIC_INDEX = 3;	
	
	int MEDIA_VER =16;
}
