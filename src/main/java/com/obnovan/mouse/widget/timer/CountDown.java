/*
 * Runs a countdown on a Handler. start records the end time on the elapsedRealtime clock and posts
 * a message. Each handled message works out the time left, calls onTick and posts the next
 * message, until the time is up and onFinish runs. cancel sets a flag and removes pending
 * messages; start clears both, so one object can be started again. start, cancel and message
 * handling all lock the same instance.
 */
package com.obnovan.mouse.widget.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * 倒计时：每隔 countDownInterval 回调一次 onTick，到时回调 onFinish。
 * 回调在创建它的线程的 Looper 上执行（没有 Looper 时用主线程）。
 */
public abstract class CountDown {

    private static final int MSG = 1;

    private final long millisInFuture;
    private final long countDownInterval;
    private long stopTimeInFuture;
    private boolean cancelled = false;

    public CountDown(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized final void start() {
        cancelled = false;
        handler.removeMessages(MSG);
        // A zero or negative duration finishes at once, on the calling thread, with no tick.
        if (millisInFuture <= 0) {
            onFinish();
            return;
        }
        // elapsedRealtime keeps counting through deep sleep and does not change when the wall
        // clock is set.
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        handler.sendMessage(handler.obtainMessage(MSG));
    }

    public synchronized final void cancel() {
        cancelled = true;
        handler.removeMessages(MSG);
    }

    /**
     * Bound to the Looper of the thread that creates the object, or to the main Looper when that
     * thread has none.
     */
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDown.this) {
                // Checked under the lock, so a message already taken off the queue when cancel ran
                // does nothing.
                if (cancelled) {
                    return;
                }
                long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    onFinish();
                    return;
                }
                long tickStart = SystemClock.elapsedRealtime();
                onTick(millisLeft);
                // 扣除 onTick 自身耗时，下一次对齐到间隔上；剩余不足一个间隔时直接等到结束
                long delay;
                if (millisLeft < countDownInterval) {
                    // With 400 ms left and an onTick taking 10 ms, the next message comes 390 ms
                    // later, at the end time, and runs onFinish.
                    delay = millisLeft - (SystemClock.elapsedRealtime() - tickStart);
                } else {
                    // Example: with an interval of 1000, an onTick of 30 ms gives a delay of 970.
                    // An onTick of 2300 ms gives -1300, which becomes 700 after adding the
                    // interval twice, so missed ticks are skipped.
                    delay = countDownInterval - (SystemClock.elapsedRealtime() - tickStart);
                    while (delay < 0) delay += countDownInterval;
                }
                sendMessageDelayed(obtainMessage(MSG), Math.max(delay, 0));
            }
        }
    };
}
