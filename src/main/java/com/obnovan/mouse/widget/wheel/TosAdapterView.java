/*
 * Base for views that show an adapter's rows with a single selection. Subclasses supply setAdapter
 * and call fireSelectionChanged, which passes the change to the one registered listener.
 */
package com.obnovan.mouse.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A ViewGroup showing the rows of an adapter T, one of them selected; tells a listener when the
 * selection changes.
 */
public abstract class TosAdapterView<T extends Adapter> extends ViewGroup {

    public interface OnItemSelectedListener {
        void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(TosAdapterView<?> parent);
    }

    private OnItemSelectedListener onItemSelectedListener;

    public TosAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setAdapter(T adapter);

    /**
     * Only one listener is kept: a later call replaces it and null removes it.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /** position < 0 means nothing is selected. */
    protected void fireSelectionChanged(View view, int position, long id) {
        // Does nothing without a listener. A negative position goes to onNothingSelected, and view
        // and id are then dropped.
        if (onItemSelectedListener == null) {
            return;
        }
        if (position < 0) {
            onItemSelectedListener.onNothingSelected(this);
        } else {
            onItemSelectedListener.onItemSelected(this, view, position, id);
        }
    }
}
