/*
 * Lists popup menu strings, one row per array entry. It uses BaseViewHolder2, so each row's layout
 * is inflated and its TextView looked up once, then reused through the row's tag.
 */
package com.obnovan.mouse.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovan.mouse.R;

public class PopupMenuAdapter extends BaseAdapter {

    private Context context;
    private String[] menuItems;

    public PopupMenuAdapter(Context context, String[] menuItems) {
        this.context = context;
        this.menuItems = menuItems;
    }

    @Override
    public int getCount() {
        return menuItems.length;
    }

    @Override
    public Object getItem(int position) {
        return menuItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the holder already attached to convertView when there is one. Otherwise it
        // creates a new holder on a freshly inflated list_popupwindow_menu_item row.
        PopupMenuViewHolder holder = BaseViewHolder2.getHolder(PopupMenuViewHolder.class, R.layout.list_popupwindow_menu_item, convertView, parent);
        holder.textView.setText(menuItems[position]);
        return holder.getRootView();
    }

    public void setMenuItems(String[] menuItems) {
        this.menuItems = menuItems;
        // Swapping the array alone would not redraw the list; the notification makes it rebuild
        // its rows from the new entries.
        notifyDataSetChanged();
    }

    static class PopupMenuViewHolder extends BaseViewHolder2 {
        private TextView textView;

        @Override
        public void bindView(View view) {
            // super must run first so that the row's tag points to this holder before the text
            // view is looked up.
            super.bindView(view);
            textView = (TextView) view.findViewById(R.id.tv_menu);
        }
    }
}
