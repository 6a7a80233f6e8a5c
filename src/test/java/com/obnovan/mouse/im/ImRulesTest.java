/*
 * Checks rules behind the chat screens: unread counts kept by IMManager for each chat and in
 * total, the time header a MessageListItem shows above a message, and paging of history in
 * ChatActivity. The header test needs no server; it binds a standalone MessageListItem and reads
 * its header view. The paging test reuses the helpers in ImChatTest.
 */
package com.obnovan.mouse.im;

import static com.obnovan.mouse.im.ImTestSupport.client;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.im.ImServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.activity.ChatActivity;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.model.Chat;
import com.obnovan.mouse.im.model.Message;
import com.obnovan.mouse.im.view.MessageListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ImRulesTest {

    @Test
    public void unreadCountsPerChatAndInAllClearWhenAChatIsShown() throws Exception {
        ImTestSupport.signIn();
        ImTestSupport.befriend(10002);
        ImTestSupport.befriend(10003);
        IMManager im = IMManager.getInstance(MouseApplication.getAppContext());
        ImTestSupport.say(10002, "一");
        ImTestSupport.say(10002, "二");
        ImTestSupport.say(10003, "三");
        // Three unread in total: two in one chat, one in the other.
        AppHost.settleUntil(() -> im.getTotalUnreadCount() == 3, 10000);
        Chat withOrange = im.chatWith(client(10002));
        assertEquals(2, im.getUnreadCount(withOrange));
        // The latest chat comes first.
        assertEquals(client(10003), im.getChats().get(0).targetClientId);

        // Marking a chat active clears its two unread, leaving the one from the other chat.
        im.setActiveChat(withOrange);
        assertEquals(1, im.getTotalUnreadCount());
        // A message to the chat on screen arrives read; one to another chat does not.
        ImTestSupport.say(10002, "四");
        ImTestSupport.say(10003, "五");
        // Three stored messages in the active chat, and a total of two: the older unread in the
        // other chat plus the new one there.
        AppHost.settleUntil(() -> im.getStoredMessages(withOrange).size() == 3 && im.getTotalUnreadCount() == 2, 10000);
        assertEquals(0, im.getUnreadCount(withOrange));
    }

    /**
     * Binds a text message at time after one at previous and returns the header text, or null when
     * it is hidden; passing 0 for previous compares against a time long past.
     */
    private static String header(Context context, long time, long previous) throws Exception {
        Message m = new Message();
        m.type = "text";
        m.message = "x";
        m.timestamp = time;
        MessageListItem item = new MessageListItem(context);
        item.setDirection(false, null);
        item.bind(m, previous);
        TextView header = (TextView) item.findViewById(1);
        return header.getVisibility() == View.VISIBLE ? header.getText().toString() : null;
    }

    /**
     * Local time daysAgo days back at hour:minute; seconds and milliseconds keep the current
     * values, so at(0, 10, 30) is today at 10:30 with the current seconds.
     */
    private static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void timeHeadersShowAfterMoreThanFiveMinutesInTheRightForm() throws Exception {
        Context context = MouseApplication.getAppContext();
        long today = at(0, 10, 30);
        // Exactly five minutes apart gives no header and one millisecond more shows one, so the
        // rule is strictly more than five minutes.
        assertEquals(null, header(context, today, today - 5 * 60 * 1000));
        assertEquals("上午10:30", header(context, today, today - 5 * 60 * 1000 - 1));
        // Yesterday gets a 昨天 prefix and the time in 12-hour form with 上午 or 下午.
        assertEquals("昨天  下午03:05", header(context, at(1, 15, 5), 0));
        long longAgo = at(400, 9, 0);
        // More than a year back shows the full date with the year before the time.
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(longAgo) + "  上午09:00", header(context, longAgo, 0));
        int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Going back dayOfYear-1 days lands on January 1 of this year, which is shown without the
        // year; the case is skipped in the first three days of the year.
        if (dayOfYear > 3) {
            long newYear = at(dayOfYear - 1, 21, 0);
            assertEquals("01月01日  下午09:00", header(context, newYear, 0));
        }
    }

    @Test
    public void historyComesInPagesOfTwentyNewestFirst() throws Exception {
        ImTestSupport.signIn();
        ImTestSupport.befriend(10002);
        // Sent from this user's other device: the server keeps them, this device has none.
        String topic = ImServer.privateTopic(client(10001), client(10002)).id;
        // Thirty messages m1 to m30 in order, their text Base64 encoded with NO_WRAP as in
        // ImTestSupport.say.
        for (int i = 1; i <= 30; i++) {
            ImServer.sendAs(client(10001), topic, "text", Base64.encodeToString(("m" + i).getBytes(), Base64.NO_WRAP), null, null);
        }
        ChatActivity chat = ImChatTest.open(10002);
        // The first page is the newest twenty, m11 to m30, with the oldest of them at row 0.
        AppHost.settleUntil(() -> ImChatTest.list(chat).getCount() == 20, 10000);
        assertEquals("m11", ImChatTest.message(chat, 0).message);
        View earlier = chat.findViewById(R.id.chat_load_earlier);
        assertEquals(View.VISIBLE, earlier.getVisibility());

        // Loading earlier adds the remaining ten above; with nothing older left the button is
        // hidden.
        earlier.performClick();
        AppHost.settleUntil(() -> ImChatTest.list(chat).getCount() == 30, 10000);
        assertEquals("m1", ImChatTest.message(chat, 0).message);
        assertEquals(View.GONE, earlier.getVisibility());
    }
}
