/*
 * Checks how WebViewActivity uses its intent extras, how it overrides URLs, and its two JavaScript
 * bridges. WorldHost is reset before each test and records started activities, which tests take in
 * order with nextStarted. The family test submits the page's form itself over OkHttp, pulls the
 * script call out of the reply, and invokes the bridge the way the page would.
 */
package com.obnovan.mouse.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnovan.host.engine.EngineWorld;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.fragment.WorldHost;
import com.obnovan.mouse.page.RoomActivity;
import com.obnovan.mouse.page.ViewBigImageActivity;
import com.obnovan.mouse.webview.config.ImageJsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Before
    public void setUp() {
        // Clearing state from earlier tests means nextStarted only returns intents started by this
        // test.
        WorldHost.reset();
    }

    private static WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static Intent page(String url, String title) {
        // mUrl is the page to load and mTitle the title bar text.
        return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("mUrl", url).putExtra("mTitle", title);
    }

    private static WebView web(WebViewActivity activity) {
        return (WebView) activity.findViewById(R.id.webview_detail);
    }

    /** Submits the create-family form of the page as the WebView would, returning the reply page. */
    private static String submit(String pageUrl, String name) throws Exception {
        // Posts the fields the create form sends; the reply page holds a script call that the
        // regexes below extract.
        Request request = new Request.Builder().url(pageUrl)
                .post(new FormBody.Builder().add("name", name).add("topic", "一起玩").build()).build();
        // Runs synchronously on the test thread, so the reply is ready when the regex runs.
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    @Test
    public void aUrlLoadsWithItsTitle() {
        WebViewActivity web = open(page("https://app.service.example/aboutus", "关于我们"));
        assertEquals("https://app.service.example/aboutus", shadowOf(web(web)).getLastLoadedUrl());
        assertEquals("关于我们", ((TextView) web.findViewById(R.id.common_control_title_text)).getText().toString());
    }

    @Test
    public void externalSchemesLeaveForTheirApp() {
        WebViewActivity web = open(page("https://app.service.example/event/1", "banner"));
        WebViewClient client = shadowOf(web(web)).getWebViewClient();
        // Returning true keeps the tel: link out of the WebView; the activity hands it to an
        // ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(web(web), "tel:10086"));
        Intent call = WorldHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        // For this address the activity starts a view intent for the URL and finishes at once,
        // without showing the page.
        WebViewActivity video = open(page("http://www.bilibili.com/video/1", "视频"));
        assertEquals("http://www.bilibili.com/video/1", WorldHost.nextStarted().getDataString());
        assertTrue(video.isFinishing());
    }

    @Test
    public void theCreatePagesBridgeEntersTheNewFamilyOrShowsTheFailure() throws Exception {
        // Requests a login code for this phone; lastCode reads it back from the engine so the
        // world can be opened.
        CommunityUser.getInstance().verifyCode(MouseApplication.userHandle, "13900000009");
        WorldHost world = WorldHost.open("13900000009", EngineWorld.lastCode("13900000009"));
        world.findViewById(R.id.head_word_rl_creat_family).performClick();
        WebViewActivity web = open(WorldHost.nextStarted());
        String url = shadowOf(web(web)).getLastLoadedUrl();
        // The create URL carries query parameters, so only its prefix is pinned.
        assertTrue(url.startsWith("https://app.example/room/create?"));
        WebViewActivity.JsBridge bridge = (WebViewActivity.JsBridge) shadowOf(web(web)).getJavascriptInterface("Android");

        // The success reply passes a room id and two quoted strings; groups 1 to 3 capture them in
        // order.
        Matcher success = Pattern.compile("createFamilySuccess\\((\\d+), \"(.*)\", \"(.*)\"\\)").matcher(submit(url, "新家族"));
        assertTrue(success.find());
        int roomId = Integer.parseInt(success.group(1));
        bridge.createFamilySuccess(roomId, success.group(2), success.group(3));
        // Success starts one intent, which is discarded so the next nextStarted returns the
        // dialog's room intent.
        WorldHost.nextStarted();
        assertNotNull(WorldHost.find(world, "我的家族"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("家族ID:" + roomId, ((TextView) dialog.findViewById(R.id.dialog_create_room_tv_id)).getText().toString());
        dialog.findViewById(R.id.dialog_create_room_tv_intoroom).performClick();
        Intent room = WorldHost.nextStarted();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        // The room screen gets the id as roomId and the third string as roomUrl.
        assertEquals(roomId, room.getIntExtra("roomId", 0));
        assertEquals(success.group(3), room.getStringExtra("roomUrl"));
        // Entering the room also closes the web page.
        assertTrue(web.isFinishing());

        // One family per owner: the page reports the refusal through the bridge.
        Matcher failure = Pattern.compile("createFamilyFailure\\(\"(.*)\"\\)").matcher(submit(url, "第二个家族"));
        assertTrue(failure.find());
        bridge.createFamilyFailure(failure.group(1));
        // The intent started after the failure is discarded; only the toast matters here.
        WorldHost.nextStarted();
        assertEquals("您已经创建过家族了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedPictureOpensBigUnlessItIsALink() {
        WebViewActivity web = open(page("https://app.host.example/rank/userDaily?type=0", "日榜"));
        // The image bridge is registered under the name AndroidImage.
        ImageJsBridge images = (ImageJsBridge) shadowOf(web(web)).getJavascriptInterface("AndroidImage");
        // A second argument of "true" means the picture sits inside a link, so nothing opens.
        images.imageClick("https://img.service.example/head_10001.png", "true");
        assertNull(WorldHost.nextStarted());
        images.imageClick("https://img.service.example/head_10001.png", null);
        Intent big = WorldHost.nextStarted();
        assertEquals(ViewBigImageActivity.class.getName(), big.getComponent().getClassName());
        // The viewer receives the URL as the first entry of the imageuri list.
        assertEquals("https://img.service.example/head_10001.png", big.getStringArrayListExtra("imageuri").get(0));
    }
}
