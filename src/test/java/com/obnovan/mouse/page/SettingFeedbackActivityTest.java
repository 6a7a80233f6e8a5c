package com.obnovan.mouse.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.server.MeRoutes;
import com.obnovan.mouse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingFeedbackActivityTest {

    @Test
    public void contentAndContactArePostedAndEmptyContentJustCloses() throws Exception {
        MeTestSupport.signIn();
        SettingFeedbackActivity empty = Robolectric.buildActivity(SettingFeedbackActivity.class).setup().get();
        empty.findViewById(R.id.act_setting_signature_confirm).performClick();
        assertTrue(empty.isFinishing());

        SettingFeedbackActivity feedback = Robolectric.buildActivity(SettingFeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.act_setting_feedback_et_content)).setText("房间里的声音有点卡");
        ((EditText) feedback.findViewById(R.id.act_setting_feedback_et_tontact)).setText("QQ 12345");
        assertEquals("建议反馈内容(9/200)", ((TextView) feedback.findViewById(R.id.act_room_welcome_tv_count)).getText().toString());
        feedback.findViewById(R.id.act_setting_signature_confirm).performClick();
        assertTrue(feedback.isFinishing());
        AppHost.settleUntil(() -> MeRoutes.reports().size() == 1, 10000);
        MeRoutes.Report report = MeRoutes.reports().get(0);
        assertEquals(10001, report.userId);
        assertEquals("房间里的声音有点卡", report.content);
        assertEquals("QQ 12345", report.contact);
    }
}
