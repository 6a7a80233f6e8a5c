/*
 * A drop-down popup that lists string menu items and reports which one was tapped to the listener
 * given at construction, then closes itself. The constructor builds the content once through
 * initView, and a PopupMenuAdapter backs the list. Each click passes that adapter along with the
 * position, so the listener can read the current items. updateMenuItems swaps the items in the
 * same adapter, so one popup can be shown repeatedly with changing entries.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obnovan.mouse.R;
import com.obnovan.mouse.adapter.PopupMenuAdapter;
import com.obnovan.utils.CommonUtils;

public class MenuPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {

    private OnMenuClickListener mMenuClickListener;
    private PopupMenuAdapter mAdapter;
    private Context mContext;
    View view;

    public MenuPopupWindow(Context context, String[] menuItems, OnMenuClickListener onMenuClickListener) {
        super(context);
        mContext = context;
        mMenuClickListener = onMenuClickListener;
        initView(menuItems);
    }

    public interface OnMenuClickListener {
        void onMenuClick(int position, PopupMenuAdapter adapter);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Only the x offset goes through dipToPx, so the popup sits 80 dp left of the anchor and a
        // raw 10 px below it.
        super.showAsDropDown(anchor, CommonUtils.dipToPx(mContext, -80.0F), 10);

    }

    private void initView(String[] menuItems) {
        view = LayoutInflater.from(mContext).inflate(R.layout.popup_window_menu, null);
        setContentView(view);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setBackgroundDrawable(null);
        setFocusable(true);
        setAnimationStyle(R.style.PopupAnimation);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        mAdapter = new PopupMenuAdapter(mContext, menuItems);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // This non-null background replaces the null one set above, and PopupWindow relies on a
        // background to dismiss on outside touches.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
    }



    /**
     * Changes the existing adapter in place, so the list and its click wiring stay as initView
     * built them.
     */
    public void updateMenuItems(String[] menuItems) {
        mAdapter.setMenuItems(menuItems);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is called before dismiss and must be non-null, since it is used without a
        // check.
        mMenuClickListener.onMenuClick(position, mAdapter);
        dismiss();
    }
}
