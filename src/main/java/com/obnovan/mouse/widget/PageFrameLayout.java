/*
 * Builds the guide screen in code each time setUpViews runs: a ViewPager filling the frame, a row
 * of dot ImageViews near the bottom, and a start TextView placed higher. Pages are inflated once
 * into a list, and the adapter adds them to the pager and removes them from it. The page-change
 * listener and an explicit first call to selectPage keep the dots and the start button in step
 * with the current page. Tapping the start button opens the next activity by class name and
 * finishes a hosting Activity.
 */
package com.obnovan.mouse.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页：左右滑动的若干页，底部圆点指示当前页；最后一页显示“立即体验”，点击进入登录页。
 */
public class PageFrameLayout extends FrameLayout {
    // 引导结束后进入的页面
    private static final String NEXT_ACTIVITY = "com.obnovan.mouse.page.LoginActivity";

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private TextView tvStart;
    private final List<View> pages = new ArrayList<>();
    private final List<ImageView> dots = new ArrayList<>();
    /**
     * Drawable ids for the current dot and the other dots, kept for selectPage.
     */
    private int dotOn;
    private int dotOff;

    public PageFrameLayout(Context context) {
        this(context, null);
    }

    public PageFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param layouts 每一页的布局
     * @param dotOn   当前页圆点图片
     * @param dotOff  其他页圆点图片
     */
    public void setUpViews(int[] layouts, int dotOn, int dotOff) {
        this.dotOn = dotOn;
        this.dotOff = dotOff;
        // Clearing views and lists first lets setUpViews run again without stacking a second pager
        // or duplicate dots.
        removeAllViews();
        pages.clear();
        dots.clear();
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        viewPager = new ViewPager(context);
        // The pager needs an id for the view hierarchy to save and restore its state.
        viewPager.setId(R.id.page_frame_layout_pager);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dotsLayout = new LinearLayout(context);
        dotsLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The dots sit 30dp above the bottom; the start button, shown in their place on the last
        // page, sits 60dp up.
        dotsParams.bottomMargin = CommonUtils.dipToPx(context, 30);
        addView(dotsLayout, dotsParams);

        int dotMargin = CommonUtils.dipToPx(context, 5);
        for (int layout : layouts) {
            // Inflated with the pager as parent for layout params but not attached; the adapter
            // attaches it when the page is needed.
            pages.add(inflater.inflate(layout, viewPager, false));
            ImageView dot = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 5dp on each side puts 10dp between neighbouring dots.
            lp.leftMargin = dotMargin;
            lp.rightMargin = dotMargin;
            dotsLayout.addView(dot, lp);
            dots.add(dot);
        }

        tvStart = new TextView(context);
        tvStart.setText("立即体验");
        tvStart.setTextColor(Color.WHITE);
        tvStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvStart.setGravity(Gravity.CENTER);
        tvStart.setBackgroundResource(R.drawable.bg_page_frame_start);
        int padH = CommonUtils.dipToPx(context, 30);
        int padV = CommonUtils.dipToPx(context, 10);
        tvStart.setPadding(padH, padV, padH, padV);
        LayoutParams startParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        startParams.bottomMargin = CommonUtils.dipToPx(context, 60);
        addView(tvStart, startParams);
        tvStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishGuide();
            }
        });

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same view instance from the list is added each time, so a page keeps its
                // view state after leaving and coming back.
                View page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The view must be removed here because the next instantiateItem adds the same
                // instance again, and a view can have only one parent.
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });
        // onPageSelected is not called for the initial page, so the first page's state is set
        // here.
        selectPage(0);
    }

    private void selectPage(int position) {
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).setImageResource(i == position ? dotOn : dotOff);
        }
        // Example with three layouts: positions 0 and 1 show the dots, and position 2 shows only
        // the start button. With an empty array no position is last, so the button stays hidden.
        boolean last = position == pages.size() - 1;
        tvStart.setVisibility(last ? VISIBLE : GONE);
        dotsLayout.setVisibility(last ? GONE : VISIBLE);
    }

    private void finishGuide() {
        Context context = getContext();
        Intent intent = new Intent();
        intent.setClassName(context, NEXT_ACTIVITY);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // Finishing the hosting Activity keeps Back from returning to the guide.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
