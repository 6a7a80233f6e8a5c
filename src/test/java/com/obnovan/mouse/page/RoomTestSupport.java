package com.obnovan.mouse.page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.capi.CallBack.RoomEventCallBack;
import com.obnovan.mouse.capi.CallBack.RoomGameEventCallBack;
import com.obnovan.mouse.capi.CallBack.UserEventCallBack;
import com.obnovan.mouse.capi.Community;
import com.obnovan.mouse.capi.CommunityAvoidNumber;
import com.obnovan.mouse.capi.CommunityEvent;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.CommunityRoomGame;
import com.obnovan.mouse.capi.CommunityUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Steps the room tests share: a signed-in user in a room, and other users of the room (peers). */
final class RoomTestSupport {

    private RoomTestSupport() {
    }

    /** Fresh engine and server, signed in as 小花鼠 (10001). */
    static void signIn() {
        EngineWorld.reset();
        MouseApplication.getInstance().resetSession();
        BackendServer.start();
        BackendServer.reset();
        AppHost.signIn("13800000001", "123456");
    }

    static ActivityController<RoomActivity> enter(int room) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class).putExtra("roomId", room);
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        AppHost.settle();
        layout(controller.get());
        return controller;
    }

    /** Lays the screen out so that lists bind their rows. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Lets animations and delayed work of the main thread run for ms. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHost.settle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the rows of a list, row by row. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(allText(list.getChildAt(i)));
        }
        return rows;
    }

    static String allText(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString() + " ";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(allText(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** The next activity the screen under test started. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Another user of the community, signed in on his own handles, in a room. */
    static class Peer implements RoomEventCallBack {
        final long user = CommunityUser.getInstance().alloc();
        final long room = CommunityRoom.getInstance().alloc();
        long avoid;
        /** The data of the room events he got, as "type data". */
        final List<String> events = new ArrayList<>();

        Peer(String phone, int roomNumber) {
            CommunityUser.getInstance().setEventCallback(user, new UserEventCallBack() {
                @Override
                public void onUserEvent(long handle, long eventId) {
                    keep(eventId);
                }
            });
            CommunityUser.getInstance().loginByPhone(user, phone, "123456");
            AppHost.settle();
            CommunityRoom.getInstance().open(user, room, 0, "", this);
            CommunityRoom.getInstance().join(room, roomNumber, "");
            AppHost.settle();
        }

        /** Joins the room's game (CommunityRoomGame) and opens the avoid-number game. */
        Peer playAvoidNumber() {
            long game = CommunityRoomGame.getInstance().alloc();
            CommunityRoomGame.getInstance().create(game, user, new RoomGameEventCallBack() {
                @Override
                public void onRoomGameEvent(long handle, long eventId) {
                    keep(eventId);
                }
            });
            avoid = CommunityAvoidNumber.getInstance().open(game);
            AppHost.settle();
            return this;
        }

        private void keep(long eventId) {
            long event = Community.getInstance().getEvent(eventId);
            String e = CommunityEvent.getInstance().getType(event) + " " + CommunityEvent.getInstance().getData(event);
            Community.getInstance().releaseEvent(event);
            synchronized (events) {
                events.add(e);
            }
        }

        /** The last event of that type he got, or null. */
        String last(int type) {
            synchronized (events) {
                for (int i = events.size() - 1; i >= 0; i--) {
                    if (events.get(i).startsWith(type + " ")) {
                        return events.get(i);
                    }
                }
            }
            return null;
        }

        @Override
        public void onRoomEvent(long handle, long eventId) {
            keep(eventId);
        }

    }
}
