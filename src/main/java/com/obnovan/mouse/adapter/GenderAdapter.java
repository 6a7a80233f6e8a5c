/*
 * Shows a fixed array of labels as wheel-gallery rows, optionally with a gender icon beside the
 * text. Rows are TextViews built in code. Size, centering and bold are set once per new row.
 * Color, text and icon are applied on every bind, so a recycled row takes on the current item
 * fully.
 */
package com.obnovan.mouse.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.widget.wheel.TosGallery;
import com.obnovan.utils.DensityUtils;

public class GenderAdapter extends BaseAdapter {
    private Context context;
    private String[] items;
    private boolean showGenderIcon;
    //每一个item的高度
    private int itemHeight = 50;
    private int flags;
    private Drawable genderDrawable;


    public GenderAdapter(Context context, String[] items, boolean showGenderIcon, int flags, boolean is_live) {
        // The default 50 is converted through DensityUtils.dpToPx and truncated to int. It is used
        // as the fixed height of every new row.
        itemHeight = (int) DensityUtils.dpToPx(context, itemHeight);
        this.context = context;
        this.items = items;
        this.showGenderIcon = showGenderIcon;
        this.flags = flags;
    }

    @Override
    public int getCount() {
        // Reads the array directly, so the items passed to the constructor must not be null.
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = null;
        View view = convertView;
        if (view == null) {
            textView = new TextView(context);
            textView.setLayoutParams(new TosGallery.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight));
            view = textView;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            textView.getPaint().setFakeBoldText(true);
        }
        String item = String.valueOf(items[position]);
        if (textView == null) {
            textView = (TextView) view;
        }
        textView.setTextColor(context.getResources().getColor(R.color.train_bg));
        textView.setText(item);
        Log.i("is_sex", showGenderIcon + "");
        // When showGenderIcon is false, this whole block is skipped and no row is ever given an
        // icon.
        if (showGenderIcon) {
            // Any other label gets no icon, also on a recycled row.
            genderDrawable = null;
            // Matching is an exact string comparison: the label 男 picks the nan drawable, and 女
            // picks nv.
            if (item.equals("男")) {
                genderDrawable = context.getResources().getDrawable(R.drawable.nan);
            } else if (item.equals("女")) {
                genderDrawable = context.getResources().getDrawable(R.drawable.nv);
            }
            // setCompoundDrawables draws only within bounds the caller has set. The icon is
            // therefore sized to its minimum width and height first; without bounds it would not
            // appear.
            if (genderDrawable != null) {
                genderDrawable.setBounds(0, 0, genderDrawable.getMinimumWidth(), genderDrawable.getMinimumHeight());
            }
            textView.setCompoundDrawablePadding(30);
            // The icon goes in the right-hand slot with 30 px of padding from the text.
            textView.setCompoundDrawables(null, null, genderDrawable, null);
        }
        return view;
    }
}
