package com.obnovan.mouse.page;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obnovan.host.AppHost;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.MoneyTreeShare;
import com.obnovan.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DistributeActivityTest {

    private DistributeActivity distribute;

    /** Taps share and answers the WeChat dialog with the button which. */
    private String share(int which) {
        distribute.findViewById(R.id.act_distribute_share).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        AppHost.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static MoneyTreeShare record() {
        return new Select().from(MoneyTreeShare.class).where("userId = ? ", 10001L).executeSingle();
    }

    private DistributeActivity open() {
        DistributeActivity screen = Robolectric.buildActivity(DistributeActivity.class).setup().get();
        MeTestSupport.layout(screen);
        return screen;
    }

    @Test
    public void theCardShowsTheUserAndOnlyCompletedSharesCountPerDay() {
        MeTestSupport.signIn();
        SharedPrefsUtil.putPreference(MouseApplication.getAppContext(), "user_name", "小花鼠");
        distribute = open();
        assertEquals("小花鼠", ((TextView) distribute.findViewById(R.id.layout_share_tv_name)).getText().toString());

        assertEquals("分享成功", share(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, record().count);
        assertEquals("取消分享", share(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("分享失败", share(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(1, record().count);
        share(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, record().count);

        // A record of an earlier day starts again at 1.
        MoneyTreeShare old = record();
        old.time = System.currentTimeMillis() - 24L * 3600 * 1000;
        old.save();
        distribute = open();
        share(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, record().count);

        distribute.findViewById(R.id.act_distribute_gold).performClick();
        assertEquals(MoneyTreeActivity.class.getName(), MeTestSupport.nextStarted().getComponent().getClassName());
    }
}
