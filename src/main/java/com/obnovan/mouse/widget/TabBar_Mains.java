/*
 * Reads its text and two icon resources from XML attributes in the constructor, then builds a 24dp
 * icon above an 11sp label and applies the unselected look. Overriding setSelected routes every
 * selection change through updateState, which swaps the icon and the text color.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.utils.CommonUtils;

/**
 * 首页底部的一个标签：图标在上、文字在下，选中时换成选中图标和颜色。
 * 布局里用 app:tabBarText、app:tabBarIcon、app:tabBarIconSelected 设置。
 */
public class TabBar_Mains extends LinearLayout {
    private ImageView ivIcon;
    private TextView tvText;
    private int iconRes;
    private int iconSelectedRes;

    public TabBar_Mains(Context context) {
        this(context, null);
    }

    public TabBar_Mains(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabBar_Mains);
        String text = a.getString(R.styleable.TabBar_Mains_tabBarText);
        iconRes = a.getResourceId(R.styleable.TabBar_Mains_tabBarIcon, 0);
        // Without tabBarIconSelected, the normal icon is used for both states.
        iconSelectedRes = a.getResourceId(R.styleable.TabBar_Mains_tabBarIconSelected, iconRes);
        a.recycle();

        int iconSize = CommonUtils.dipToPx(context, 24);
        ivIcon = new ImageView(context);
        addView(ivIcon, new LayoutParams(iconSize, iconSize));
        tvText = new TextView(context);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvText.setText(text);
        addView(tvText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // setSelected is not called during construction, so the unselected icon and color are
        // applied here.
        updateState(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateState(selected);
    }

    private void updateState(boolean selected) {
        int res = selected ? iconSelectedRes : iconRes;
        // An id of 0 means no icon attribute was given, and the ImageView then keeps whatever it
        // already shows.
        if (res != 0) {
            ivIcon.setImageResource(res);
        }
        tvText.setTextColor(getResources().getColor(
                selected ? R.color.tab_bar_text_selected : R.color.tab_bar_text_normal));
    }
}
