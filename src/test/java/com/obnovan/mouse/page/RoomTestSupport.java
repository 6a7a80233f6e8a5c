/*
 * Holds the steps the room tests share. signIn resets the host and detaches the bus from every
 * screen the previous test built. enter and start build activities and record them, so the next
 * signIn can detach them. list and layout force a 1080-wide measure so that RecyclerViews bind
 * rows, which rows and allText flatten into strings. Peer is another user on his own engine
 * handles who keeps the events he receives.
 */
package com.obnovan.mouse.page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.mouse.R;
import com.obnovan.mouse.capi.Community;
import com.obnovan.mouse.capi.CommunityAvoidNumber;
import com.obnovan.mouse.capi.CommunityEvent;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.CommunityRoomGame;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.event.EventBusManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Steps the room tests share: a signed-in user in a room, and other users of the room (peers). */
public final class RoomTestSupport {

    /** Screens of the test before: they stop hearing the bus when the next test signs in. */
    private static final List<Activity> screens = new ArrayList<>();

    private RoomTestSupport() {
    }

    /** Fresh engine and server, signed in as 小花鼠 (10001). */
    public static void signIn() {
        // Unregistering happens before AppHost.fresh, so no old screen hears events from the reset
        // or the new sign-in.
        for (Activity screen : screens) {
            EventBusManager.getInstance().unregister(screen);
        }
        screens.clear();
        AppHost.fresh();
        AppHost.signIn("13800000001", "123456");
    }

    /**
     * Builds RoomActivity with the roomId extra, records it, settles, then lays the window out so
     * that its lists already hold rows.
     */
    public static ActivityController<RoomActivity> enter(int room) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class).putExtra("roomId", room);
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        screens.add(controller.get());
        AppHost.settle();
        layout(controller.get().getWindow().getDecorView());
        return controller;
    }

    /** Lays a screen (or a dialog) out so that its lists bind their rows. */
    public static void layout(View root) {
        // The width is exactly 1080 while the height is at most 1920. Laying out at the measured
        // height keeps a short dialog at its own size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
    }

    /** Lets animations and delayed work of the main thread run for ms. */
    public static void idle(long ms) {
        // Moves the main looper's clock forward by ms, running any delayed work that falls due,
        // then settles the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHost.settle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The visible texts of each row of a list. */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only the attached children count, so a list shows just the rows laid out within 1920,
        // not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(allText(list.getChildAt(i)));
        }
        return rows;
    }

    static String allText(View v) {
        // Hidden or gone views give "", and each TextView adds a trailing space, so a row reads
        // like "阿杰 10004 禁言 ...". A view that is neither text nor group adds nothing.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** Starts the screen the last one asked for, as the system would, and lays it out. */
    public static <T extends Activity> T start(Class<T> screen) {
        // Consumes the next intent the application queued, so the following call sees the one
        // after it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        screens.add(activity);
        AppHost.settle();
        return activity;
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppHost.settle();
    }

    public static RecyclerView list(Activity a, int id) {
        // Lays the whole window out first, so the returned list's children reflect its adapter.
        layout(a.getWindow().getDecorView());
        return (RecyclerView) a.findViewById(id);
    }

    /** Picks item `which` of the room's 管理 menu. */
    public static void manage(Activity room, int which) {
        room.findViewById(R.id.common_control_right_tv).performClick();
        // The index is 0-based, as clickOnItem takes it, on the alert dialog shown last.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        AppHost.settle();
    }

    /** The content of the popup shown last (action sheet, picker). */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Another user, signed in on his own engine handles, in a room. */
    public static class Peer {
        /**
         * Both handles are allocated by the field initialisers, before the constructor body uses
         * them.
         */
        public final long user = CommunityUser.getInstance().alloc();
        public final long room = CommunityRoom.getInstance().alloc();
        public long avoid;
        /** The room events he got, as "type data". */
        final List<String> events = new ArrayList<>();

        public Peer(String phone, int roomNumber) {
            // The callback is set before the login, so login events are kept too. The room is then
            // opened with the same callback and joined by number, with a settle after each step.
            CommunityUser.getInstance().setEventCallback(user, (h, e) -> keep(e));
            CommunityUser.getInstance().loginByPhone(user, phone, "123456");
            AppHost.settle();
            CommunityRoom.getInstance().open(user, room, 0, "", (h, e) -> keep(e));
            CommunityRoom.getInstance().join(room, roomNumber, "");
            AppHost.settle();
        }

        /** Opens the avoid-number game on his own game handle. */
        public Peer playAvoidNumber() {
            long game = CommunityRoomGame.getInstance().alloc();
            CommunityRoomGame.getInstance().create(game, user, (h, e) -> keep(e));
            avoid = CommunityAvoidNumber.getInstance().open(game);
            AppHost.settle();
            return this;
        }

        /**
         * keep and last are synchronized on the Peer, so reading the list never overlaps an
         * append. Each event is fetched by id and read for its type and data before it is
         * released.
         */
        private synchronized void keep(long eventId) {
            long event = Community.getInstance().getEvent(eventId);
            events.add(CommunityEvent.getInstance().getType(event) + " " + CommunityEvent.getInstance().getData(event));
            Community.getInstance().releaseEvent(event);
        }

        /** The last event of that type he got, or null. */
        public synchronized String last(int type) {
            // Scans from the newest event. The prefix includes the space, so type 1 never matches
            // an entry of type 12.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).startsWith(type + " ")) {
                    return events.get(i);
                }
            }
            return null;
        }
    }
}
