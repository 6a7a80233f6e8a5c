/*
 * Follows the customer-service path from the withdraw screen. Tapping its contact button must
 * start ChatActivity, which opens a desk chat, shows the desk's greeting and gets an automatic
 * reply to a question. The chat activity is built from the very Intent the withdraw screen
 * started, so the test exercises the extras the app itself passes.
 */
package com.obnovan.mouse.im;

import static com.obnovan.mouse.im.ImTestSupport.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.im.ImServer;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.activity.ChatActivity;
import com.obnovan.mouse.im.model.Message;
import com.obnovan.mouse.page.WithdrawActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImCustomerServiceTest {

    @Test
    public void withdrawContactOpensADeskChatThatTheDeskAnswers() throws Exception {
        ImTestSupport.signIn();
        // WithdrawActivity is opened with a unionid extra, which the screen needs.
        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class,
                new Intent().putExtra("unionid", "u1")).setup().get();
        withdraw.findViewById(R.id.act_withdraw_tv_contact_customer_service).performClick();
        Intent[] started = new Intent[1];
        // The chat starts only after some asynchronous step, so the next started activity is
        // polled; the one-element array lets the lambda keep the Intent it finds.
        AppHost.settleUntil(() -> (started[0] = shadowOf(withdraw).getNextStartedActivity()) != null, 10000);
        assertEquals(ChatActivity.class.getName(), started[0].getComponent().getClassName());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, started[0]).setup().get();
        assertEquals("客服中心", ((TextView) chat.findViewById(R.id.common_control_title_text)).getText());
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        AppHost.settleUntil(() -> list.getCount() == 1, 10000);
        assertTrue(((Message) list.getItemAtPosition(0)).message.startsWith("您好，我是客服小美"));

        ((EditText) chat.findViewById(R.id.chat_input)).setText("怎么提现");
        chat.findViewById(R.id.chat_send).performClick();
        // Three rows: the greeting, the question once it is sent, and the desk's reply, which must
        // mention following the official account.
        AppHost.settleUntil(() -> list.getCount() == 3 && "sent".equals(((Message) list.getItemAtPosition(1)).status), 10000);
        assertTrue(((Message) list.getItemAtPosition(2)).message.contains("关注公众号"));
        // On the server the question is the desk topic's second message, after the greeting.
        assertEquals("怎么提现", ImServer.deskMessages(client(10001)).get(1).get("message").getAsString());
    }
}
