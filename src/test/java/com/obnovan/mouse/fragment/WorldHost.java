/*
 * Hosts WorldFragment in a minimal activity and holds the steps the world tests share. reset
 * clears engine, session and server state. open signs in and waits until the hall has loaded. find
 * lays out the window and looks up visible text. clickRow clicks the list item that holds a view.
 * nextStarted reads the next started intent. Tests call reset before open, then use find, clickRow
 * and nextStarted on the host that open returns.
 */
package com.obnovan.mouse.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;

import com.obnovan.host.AppHost;
import com.obnovan.host.engine.EngineWorld;
import com.obnovan.host.server.BackendServer;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.base.BaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** A plain screen holding the World tab, and the few steps the world tests share. */
public class WorldHost extends BaseActivity {

    /**
     * Public so tests can reach the fragment; it is set in initView, which onCreate calls.
     */
    public WorldFragment world;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle bundle) {
        world = WorldFragment.newInstance();
        // commitNow adds the fragment at once, so its views exist by the time setup() returns.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, world).commitNow();
    }

    /** Fresh engine and server state, with the app's user handle allocated anew. */
    public static void reset() {
        EngineWorld.reset();
        MouseApplication.getInstance().resetSession();
        BackendServer.start();
        BackendServer.reset();
    }

    /** Signs in and opens the World tab once the hall's bottom grid and the family entry are in. */
    public static WorldHost open(String phone, String password) throws Exception {
        AppHost.signIn(phone, password);
        final WorldHost host = Robolectric.buildActivity(WorldHost.class).setup().get();
        // Either family label counts, since an owner sees one and a user without a family the
        // other; a bottom-grid tile must also be present.
        AppHost.settleUntil(() -> (find(host, "我的家族") != null || find(host, "创建家族") != null)
                && find(host, "快乐家族") != null, 5000);
        return host;
    }

    /** The first shown view whose text contains text, after a layout pass; null when none. */
    public static View find(Activity activity, String text) {
        // Measures and lays out at a fixed 1080 by 4000 on every call. Rows below a normal
        // screen's height are then laid out, and isShown gives a real answer.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Views under hidden parents are skipped; the first shown match in traversal order wins.
        for (View v : found) {
            if (v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /** Clicks the list row (or tile) that holds the view. */
    public static void clickRow(View view) {
        ViewParent parent = view.getParent();
        // Climbs until the parent is a RecyclerView. A view outside any RecyclerView throws once
        // the walk passes the top of the hierarchy.
        while (!(parent instanceof RecyclerView)) {
            view = (View) parent;
            parent = view.getParent();
        }
        view.performClick();
    }

    public static Intent nextStarted() {
        // Settles first so a click's queued start has run. It reads the application's shadow, so a
        // start from any activity is seen; each intent is returned once.
        AppHost.settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
