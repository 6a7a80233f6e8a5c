/*
 * Implements every callback interface the tests pass to the SDK and funnels each success or error
 * into one value and error pair. It then releases a latch, so a test can block in await until that
 * single answer arrives. await polls the latch in 20 ms steps and idles the Robolectric main
 * looper between polls, so answers posted to the main thread get delivered. An Answer is
 * single-use: once the latch is open it stays open, and later callbacks only overwrite value and
 * error.
 */
package com.dorrevex;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.groupedia.callback.IAnGoupediaArticleCallback;
import com.dorrevex.groupedia.callback.IAnGoupediaCommonCallback;
import com.dorrevex.groupedia.model.Article;
import com.dorrevex.im.callback.IAnIMBlacklistCallback;
import com.dorrevex.im.callback.IAnIMListBlacklistsCallback;
import com.dorrevex.im.callback.IAnIMPushNotificationSettingsCallback;
import com.dorrevex.im.callback.IAnIMTopicCallback;
import com.dorrevex.push.IAnPushCallback;
import com.dorrevex.push.IAnPushRegistrationCallback;
import com.dorrevex.push.IAnPushSettingsCallback;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** One SDK callback's answer: value (anId, Article, list, topic counts or "ok") or error; await() waits for it. */
public class Answer implements IAnPushRegistrationCallback, IAnPushSettingsCallback, IAnPushCallback,
        IAnGoupediaArticleCallback, IAnGoupediaCommonCallback, IAnIMBlacklistCallback, IAnIMListBlacklistsCallback,
        IAnIMPushNotificationSettingsCallback, IAnIMTopicCallback {
    private final CountDownLatch done = new CountDownLatch(1);
    public volatile Object value;
    public volatile ArrownockException error;

    /**
     * Both fields are written before the countdown, so a thread returning from await sees them;
     * they are volatile as well.
     */
    private void answer(Object v, ArrownockException e) {
        value = v;
        error = e;
        done.countDown();
    }

    /** Waits (running main-thread work meanwhile) and returns the value. */
    public Object await() throws InterruptedException {
        // Up to 500 rounds of 20 ms give about ten seconds before the "no answer" failure.
        for (int i = 0; i < 500 && !done.await(20, TimeUnit.MILLISECONDS); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        if (done.getCount() > 0) {
            throw new AssertionError("no answer");
        }
        return value;
    }

    public void onSuccess(String anId) { answer(anId, null); }
    public void onSuccess() { answer("ok", null); }
    public void onSuccess(Article article) { answer(article, null); }
    public void onSuccess(List<String> clientIds) { answer(clientIds, null); }
    /**
     * Only the two counts are kept, so 3 and 2 become "3,2"; the topic id is dropped.
     */
    public void onSuccess(String topicId, long a, long b) { answer(a + "," + b, null); }
    public void onError(ArrownockException e) { answer(null, e); }
    public void onFailure(ArrownockException e) { answer(null, e); }
    public void register(boolean isError, String anId, ArrownockException e) { answer(anId, e); }
    public void statusChanged(boolean isEnabled, ArrownockException e) { answer(isEnabled, e); }
    /**
     * The flag is inverted, so a successful call reads as true.
     */
    public void setMute(boolean isError, ArrownockException e) { answer(!isError, e); }
    public void setScheduledMute(boolean isError, ArrownockException e) { answer(!isError, e); }
}
