/*
 * Shared setup and lookup steps for the topic screen tests under Robolectric. signIn resets the
 * fake servers, signs in, runs the splash screen until IM connects, empties the queue of started
 * activities and loads the circles; every test calls it first. The other helpers open screens with
 * one extra, lay a window out at a fixed size so RecyclerView rows bind, and read rows, row views
 * and their text. nextStarted settles pending work before taking the next started intent. Waits go
 * through AppHost.settleUntil with WAIT as the limit.
 */
package com.obnovan.mouse.im.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obnovan.host.AppHost;
import com.obnovan.host.server.SocialRoutes;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.controller.PostController;
import com.obnovan.mouse.im.model.Room;
import com.obnovan.mouse.im.model.User;
import com.obnovan.mouse.page.SplashAct;
import com.obnovan.utils.SharedPrefsUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Steps the topic tests share: 小花鼠 (10001) signed in and bound to IM, circles loaded, screens opened. */
public final class TopicTestSupport {

    /** How long a screen may wait for the servers (ms); the machine is shared. */
    public static final long WAIT = 20000;

    /**
     * Only static helpers; no instances.
     */
    private TopicTestSupport() {
    }

    /** Fresh servers; signed in, then a later launch of the app binds IM; circles loaded. */
    public static User signIn() throws Exception {
        // Wipes server state so each test sees the same seeded users, circles and posts.
        AppHost.fresh();
        AppHost.signIn("13800000001", "123456");
        Context app = MouseApplication.getAppContext();
        // The splash screen reads this preference, so it is set before the splash is built.
        SharedPrefsUtil.putPreference(app, "isFirstOpenApp", false);
        ActivityController<SplashAct> splash = Robolectric.buildActivity(SplashAct.class).setup();
        // IM binds during the splash launch; this waits for the connection, up to WAIT.
        AppHost.settleUntil(() -> IMManager.getInstance(app).isConnected(), WAIT);
        // The splash is torn down so it does not outlive this setup.
        splash.pause().stop().destroy();
        // Each call takes one started intent off the queue and returns null when it is empty, so
        // later nextStarted calls see only what the test starts.
        while (nextStarted() != null) {
            // MainActivity, started by the splash screen
        }
        loadRooms();
        // The user IM now knows as current, which the tests use for its user id and client id.
        return IMUserManager.getInstance(app).getCurrentUser();
    }

    /** The circles as the Topic tab loads them (screens read them from PostController's cache). */
    public static void loadRooms() throws Exception {
        // Set by the callback, which may run on another thread; the wait below polls it.
        final boolean[] loaded = {false};
        new PostController(MouseApplication.getAppContext()).loadRooms(new PostController.RoomListCallback() {
            @Override
            public void onSuccess(List<Room> rooms) {
                loaded[0] = true;
            }

            @Override
            public void onError(String error) {
                // A failed load fails the test at once instead of timing out.
                throw new AssertionError(error);
            }
        });
        AppHost.settleUntil(() -> loaded[0], WAIT);
    }

    /**
     * Builds the screen with an intent to its own class and runs it through setup (create, start,
     * resume); with a null key no extra is added.
     */
    public static <T extends Activity> T open(Class<T> screen, String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (key != null) {
            intent.putExtra(key, value);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The circle's id by its name. */
    public static String circle(String name) {
        // Throws if no circle has that name, since circleByName's result is used without a check.
        return SocialRoutes.circleByName(name).id;
    }

    /** Lays the screen out (rows get bound; a bound footer asks for the next page) and counts the list's items. */
    public static int rows(Activity activity, int recyclerId) {
        // The layout pass comes first so binding, and any footer page load, happens before
        // counting.
        layout(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
        // Counts the adapter's data, not visible children, so rows the 6000-pixel window cannot
        // hold still count.
        return ((BaseQuickAdapter) list.getAdapter()).getData().size();
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 6000 pixels; the height lets many
     * rows, and the load-more footer, bind in one pass.
     */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 6000);
    }

    /** The view with that id inside the list's row at position. */
    public static View inRow(Activity activity, int recyclerId, int position, int viewId) {
        layout(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
        // The holder lookup returns null for a row outside the laid-out area, and that would throw
        // here.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /** The circle's detail screen once at least min posts are in. */
    public static TopicDetailActivity detail(String circleId, final int min) throws Exception {
        // The circle id goes under "room", the extra the detail screen is opened with.
        final TopicDetailActivity detail = open(TopicDetailActivity.class, "room", circleId);
        // Counts rows after each layout, so paging started by the footer is counted too.
        AppHost.settleUntil(() -> rows(detail, R.id.act_topic_details_recycler) >= min, WAIT);
        return detail;
    }

    /** The text of a view in a list row. */
    public static String text(Activity activity, int recyclerId, int position, int viewId) {
        return ((TextView) inRow(activity, recyclerId, position, viewId)).getText().toString();
    }

    /** A small PNG file, as a picked or taken photo. */
    public static File picture(String name) throws Exception {
        // Lives in the app's cache dir; an existing file with that name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 ARGB_8888 bitmap saved as PNG at quality 100.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static Intent nextStarted() {
        // Runs pending work first so a start that is still queued is in the list.
        AppHost.settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
