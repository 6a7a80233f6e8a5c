/*
 * Supplies country or region names as rows for a wheel-style gallery, one centered, bold TextView
 * per entry. The TextView is created and styled only when no recycled row is offered. Every call
 * then sets the entry's name as the text.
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

public class CountryRegionAdapter extends BaseAdapter {
    private Context context;
    private List<Address.CountryRegion> countryRegions;
    //每一个item的高度
    private int itemHeight = 50;

    public CountryRegionAdapter(Context context, List<Address.CountryRegion> countryRegions) {
        // Stores the result of DensityUtils.dpToPx for 50, cast to int. This is the height later
        // passed to TosGallery.LayoutParams for each new row.
        itemHeight = (int) DensityUtils.dpToPx(context, itemHeight);
        this.context = context;
        this.countryRegions = countryRegions;
    }

    @Override
    public int getCount() {
        // A null list yields a count of 0, so getView and getItem are not asked for any position.
        return (countryRegions == null) ? 0 : countryRegions.size();
    }

    @Override
    public Object getItem(int position) {
        return countryRegions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = null;
        View view = convertView;
        // Building and styling happen only for a new row. When convertView is reused it is cast
        // back to TextView below and keeps its earlier styling.
        if (view == null) {
            textView = new TextView(context);
            textView.setLayoutParams(new TosGallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            view = textView;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setTextColor(Color.parseColor("#6982c5"));
            textView.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            textView.getPaint().setFakeBoldText(true);
        }

        String name = countryRegions.get(position).getName();
        // A null name becomes an empty string, so the row is blank rather than showing stale text
        // from its earlier item.
        String item = name == null ? "" : name;
        if (textView == null) {
            textView = (TextView) view;
        }
        textView.setText(item);

        return view;
    }
}
