/*
 * Shows a single-choice popup of durations. When one is picked, it passes the matching number of
 * minutes to CommunityRoom's forbidSpeak for the given room handle and user.
 */
package com.obnovan.utils;

import android.app.Activity;
import android.view.View;

import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.widget.Pop_SingleSelection;

/**
 * 禁言: asks how long a room user is to be silenced, then tells the engine.
 */
public class ForbidSpeakHelper {

    private static final String[] DURATIONS = {"10分钟", "1小时", "1天"};
    /** The same durations in minutes. */
    private static final int[] MINUTES = {10, 60, 1440};

    public static void showForbidSpeakDialog(Activity activity, View parent, final long roomHandle,
                                             final long user) {
        new Pop_SingleSelection(DURATIONS, activity, parent, null, "禁言时间", 0, false, false,
                new Pop_SingleSelection.SelectionCallBack() {
                    @Override
                    public void selectionCallBack(String select, int index) {
                        // index picks from MINUTES, so DURATIONS and MINUTES must keep the same
                        // length and order.
                        CommunityRoom.getInstance().forbidSpeak(roomHandle, user, MINUTES[index], "");
                    }
                });
    }
}
