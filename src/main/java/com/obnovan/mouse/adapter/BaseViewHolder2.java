/*
 * Implements the view-holder pattern for list adapters: a holder binds to a row view and stores
 * itself in that row's tag. When the list hands back a recycled row, the same holder is read from
 * the tag instead of inflating the layout again.
 */
package com.obnovan.mouse.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class  BaseViewHolder2 {

    private View rootView;

    public void bindView(View view) {
        rootView = view;
        rootView.setTag(this);
    }

    public final View getRootView() {
        return rootView;
    }

    /**
     * With no row to reuse, builds the holder through the subclass's no-argument constructor and
     * binds it to a freshly inflated row. Otherwise it reads the holder from the recycled row's
     * tag. Any failure while creating or inflating is rethrown unchecked.
     */
    public static <T extends BaseViewHolder2> T getHolder(Class<T> cls, int layoutRes, View view, ViewGroup parent) {
        BaseViewHolder2 holder;
        if (view == null) {
            Context context = parent.getContext();
            try {
                holder = cls.newInstance();
                holder.bindView(LayoutInflater.from(context).inflate(layoutRes, parent, false));
            } catch (Throwable e) {
                throw new RuntimeException("ViewHolder creation failed", e);
            }
        } else {
            holder = (BaseViewHolder2) view.getTag();
        }
        return (T) holder;
    }
}
