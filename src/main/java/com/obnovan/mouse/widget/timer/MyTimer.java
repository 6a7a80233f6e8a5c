package com.obnovan.mouse.widget.timer;

import android.os.Handler;
import android.os.Message;

/**
 * Forwards countdown callbacks to a Handler as messages: what 1 for each tick, what 2 on finish.
 * Built without a Handler, it forwards nothing.
 */
public class MyTimer extends CountDown {
	private Handler mHandler;

	public MyTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
	
	/**
	 * @param millisInFuture
	 *            从开始调用 #start() 到倒计时完成并且 #onFinish() 方法被调用的毫秒数
	 * @param countDownInterval
	 *            接收 #onTick(long) 回调的间隔毫秒数
	 * @param handler
	 *            Handler, 倒计时更新UI
	 */
	public MyTimer(long millisInFuture, long countDownInterval, Handler handler) {
		super(millisInFuture, countDownInterval);
		mHandler = handler;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		Message msg = new Message();
		// obj carries the remaining milliseconds.
		msg.obj = new Long(millisUntilFinished);
		msg.what = 1;
		if (mHandler != null) {
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onFinish() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(2);
		}
	}

}
