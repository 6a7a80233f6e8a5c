/*
 * A second drop-down menu popup built the same way as MenuPopupWindow, but from its own user-menu
 * layout. A different offset places it relative to the anchor. It leaves the background null after
 * setup. A tap passes the position and the shared PopupMenuAdapter to the construction-time
 * listener, then dismisses the popup. updateMenuItems refreshes the entries without rebuilding the
 * window.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obnovan.mouse.R;
import com.obnovan.mouse.adapter.PopupMenuAdapter;
import com.obnovan.utils.CommonUtils;

public class MenuUserPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {

    private OnMenuClickListener mMenuClickListener;
    private PopupMenuAdapter mAdapter;
    private Context mContext;
    private int width;

    public MenuUserPopupWindow(Context context, String[] menuItems, OnMenuClickListener onMenuClickListener) {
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
        // Shifts the popup 60 dp left of the anchor with no vertical offset; only the x value is
        // converted from dp.
        super.showAsDropDown(anchor, CommonUtils.dipToPx(mContext, -60.0F), 0);

    }

    private void initView(String[] menuItems) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.popup_window_menu_user, null);
        width=view.getWidth();
        setContentView(view);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        // No later call replaces this null background, so outside-touch dismissal rests on the
        // outside-touchable and focusable flags alone.
        setBackgroundDrawable(null);
        setFocusable(true);
        setAnimationStyle(R.style.PopupAnimation);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        mAdapter = new PopupMenuAdapter(mContext, menuItems);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Reuses the adapter created in initView, so this must not run before the constructor has
     * finished.
     */
    public void updateMenuItems(String[] menuItems) {
        mAdapter.setMenuItems(menuItems);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Runs the listener first and dismisses afterwards, so the listener still sees the popup
        // open; a null listener throws here.
        mMenuClickListener.onMenuClick(position, mAdapter);
        dismiss();
    }
}
