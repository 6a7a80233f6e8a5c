/*
 * Supplies state names as rows for a wheel-style gallery. Each row is a TextView created in code
 * with a fixed pixel height, blue bold text and centered gravity. Recycled rows are reused, with
 * only the name updated.
 */
package com.obnovan.mouse.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovan.mouse.bean.Address;
import com.obnovan.mouse.widget.wheel.TosGallery;
import com.obnovan.utils.DensityUtils;

import java.util.List;

public class StateAdapter extends BaseAdapter {

    private Context context;
    private List<Address.State> states;
    //每一个item的高度
    private int itemHeight = 50;

    public StateAdapter(Context context, List<Address.State> states) {
        // The default 50 goes through DensityUtils.dpToPx and is cast to int. Every new row uses
        // this value as its height.
        itemHeight = (int) DensityUtils.dpToPx(context, itemHeight);
        this.context = context;
        this.states = states;
    }

    @Override
    public int getCount() {
        // A null states list reports zero rows instead of throwing.
        return (states == null) ? 0 : states.size();
    }

    @Override
    public Object getItem(int position) {
        return states.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = null;
        View view = convertView;
        // Only a new row is styled. A recycled convertView is already a TextView styled this way,
        // so it only needs new text.
        if (view == null) {
            textView = new TextView(context);
            textView.setLayoutParams(new TosGallery.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            view = textView;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setTextColor(Color.parseColor("#6982c5"));
            textView.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            textView.getPaint().setFakeBoldText(true);
        }

        // A state with a null name shows as an empty row.
        String item = (states.get(position).getName() == null) ? "" : states.get(position).getName();
        if (textView == null) {
            textView = (TextView) view;
        }
        textView.setText(item);

        return view;
    }

}
