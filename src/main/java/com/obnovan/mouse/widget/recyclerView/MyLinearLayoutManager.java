/*
 * Lays out children exactly like LinearLayoutManager, but catches an IndexOutOfBoundsException
 * thrown during a layout pass and logs it, so the app does not crash.
 */
package com.obnovan.mouse.widget.recyclerView;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * Vertical LinearLayoutManager that survives the "Inconsistency detected" crash RecyclerView
 * raises when a screen changes its list before telling the adapter: the layout pass is dropped
 * and the next notify lays the list out again.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught, and a failed pass leaves the children as
            // they were until a later layout.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.w("MyLinearLayoutManager", "list changed under the RecyclerView", e);
        }
    }
}
