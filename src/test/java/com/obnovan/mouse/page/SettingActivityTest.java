package com.obnovan.mouse.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obnovan.host.AppHost;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.VersionBean;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.webview.WebViewActivity;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void cacheUpdateAndAboutUs() throws Exception {
        MeTestSupport.signIn();
        // Glide keeps its disk cache (in an earlier test's data dir) for the whole JVM: start it afresh.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        File cache = Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication());
        try (FileOutputStream out = new FileOutputStream(new File(cache, "cached.0"))) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = (TextView) setting.findViewById(R.id.act_setting_tv_cache);
        assertTrue(size.getText().toString(), size.getText().toString().startsWith("3"));
        setting.findViewById(R.id.act_setting_cache_rl).performClick();
        assertEquals("0M", size.getText().toString());
        AppHost.settleUntil(() -> !new File(cache, "cached.0").exists(), 10000);

        // Update: the latest version says so; a newer one opens the update dialog.
        String latest = "{\"update\":{\"min\":1,\"cur\":1,\"desc\":\"\",\"url\":\"\"}}";
        MouseApplication.updateInfo = CommonUtils.getGson().fromJson(latest, VersionBean.class);
        setting.findViewById(R.id.act_setting_update).performClick();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MouseApplication.updateInfo = CommonUtils.getGson().fromJson(latest.replace("\"cur\":1", "\"cur\":2"), VersionBean.class);
        setting.findViewById(R.id.act_setting_update).performClick();
        AppHost.settle();
        ArrayList<View> prompt = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(prompt, "发现新版本", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, prompt.size());

        setting.findViewById(R.id.act_setting_aboutus).performClick();
        Intent about = MeTestSupport.nextStarted();
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("https://app.service.example/aboutus", about.getStringExtra("mUrl"));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        MeTestSupport.signIn();
        MeTestSupport.bindIm();
        long handle = MouseApplication.userHandle;
        MoneyTreeActivity other = Robolectric.buildActivity(MoneyTreeActivity.class).setup().get();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.act_setting_tv_logout).performClick();

        assertEquals(LoginActivity.class.getName(), MeTestSupport.nextStarted().getComponent().getClassName());
        assertTrue(other.isFinishing() && setting.isFinishing());
        assertEquals("", SharedPrefsUtil.getPreference(setting, "user_token", ""));
        assertEquals(0L, SharedPrefsUtil.getPreference(setting, "user_id", 0L));
        assertEquals(0, MouseApplication.userId);
        assertFalse(handle == MouseApplication.userHandle);
        assertEquals(null, IMUserManager.getInstance(setting).getCurrentUser());
    }
}
