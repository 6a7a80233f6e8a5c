package com.obnovan.mouse.im.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.im.adapter.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * 
 * 
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or {@link android.support.v4.app.Fragment} call
 * {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 * 
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors
 * via {@link #setSelectedIndicatorColors(int...)}. The
 * alternative is via the {@link TabColorizer} interface which provides you complete control over
 * which color is used for any individual position.
 */
public class SlidingTabLayout extends HorizontalScrollView {

  /**
   * Allows complete control over the colors drawn in the tab layout. Set with
   * {@link #setCustomTabColorizer(TabColorizer)}.
   */
  public interface TabColorizer {

    /**
     * Return the color of the indicator used when {@code position} is selected.
     */
    int getIndicatorColor(int position);

  }

  /**
   * Left inset kept when scrolling to a tab that is not first. 24 dp is 72 px at density 3.
   */
  private static final int TITLE_OFFSET_DIPS = 24;

  private int titleOffset;

  private final SlidingTabStrip tabStrip;

  private ViewPager viewPager;
  private ViewPager.OnPageChangeListener pageChangeListener;

  private List<TabView> tabViews;

  private boolean distributeEvenly;

  /**
   * A map from tab index to content description, applied to the individual tabs when they are
   * created.
   */
  private SparseArray<String> tabContentDescriptions = new SparseArray<>();

  public SlidingTabLayout(Context context) {
    this(context, null);
  }

  public SlidingTabLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Disable the Scroll Bar
    setHorizontalScrollBarEnabled(false);
    // Make sure that the Tab Strips fills this View
    setFillViewport(true);

    // Converted to pixels once, at construction time.
    titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

    tabStrip = new SlidingTabStrip(context);
    this.addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    tabViews = new ArrayList<>();
  }

  /**
   * Set the custom {@link TabColorizer} to be used.
   * 
   * If you only require simple custmisation then you can use
   * {@link #setSelectedIndicatorColors(int...)} to achieve similar effects.
   */
  public void setCustomTabColorizer(TabColorizer tabColorizer) {
    tabStrip.setCustomTabColorizer(tabColorizer);
  }

  public void setDistributeEvenly(boolean distributeEvenly) {
    this.distributeEvenly = distributeEvenly;
  }

  /**
   * Sets the colors to be used for indicating the selected tab. These colors are treated as a
   * circular array. Providing one color will mean that all tabs are indicated with the same color.
   */
  public void setSelectedIndicatorColors(int... colors) {
    tabStrip.setSelectedIndicatorColors(colors);
  }

  /**
   * Set a {@link ViewPager.OnPageChangeListener} instance which will be called for every page
   * event from the ViewPager.
   */
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    pageChangeListener = listener;
  }

  /**
   * Set the {@link ViewPager} to be used. 
   */
  public void setViewPager(ViewPager viewPager) {
    tabStrip.removeAllViews();

    this.viewPager = viewPager;
    if (viewPager != null) {
      // This replaces any listener already on the pager. Outside code must use
      // setOnPageChangeListener, whose listener receives every forwarded event.
      viewPager.setOnPageChangeListener(new InternalPageChangeListener());
      createTabs();
    }
  }

  /**
   * The pager's adapter must be a TabPagerAdapter and must be set before setViewPager. Each tab
   * takes its title and badge count from it.
   */
  private void createTabs() {
    final TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
    final TabClickListener tabClickListener = new TabClickListener();
    TabView tabView;
    int tabCount = adapter.getCount();

    for (int i = 0; i < tabCount; i++) {
      tabView = null;

      if (tabView == null) {
        tabView = new TabView(getContext());
      }

      // This cast holds because TabView's constructor sets LinearLayout.LayoutParams. A weight of
      // 1 on every tab splits the strip width equally.
      if (distributeEvenly) {
        android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) tabView.getLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.weight = 1;
      }

      tabView.setTitle(adapter.getPageTitle(i));
      tabView.setBadge(adapter.getBadgeCount(i));
      tabView.setOnClickListener(tabClickListener);
      String desc = tabContentDescriptions.get(i, null);
      if (desc != null) {
        tabView.setContentDescription(desc);
      }

      tabStrip.addView(tabView);
      // Initial selection follows the pager's current item; later changes come from
      // onPageSelected.
      if (i == viewPager.getCurrentItem()) {
        tabView.setSelected(true);
      }

      tabViews.add(tabView);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (viewPager != null) {
      // Brings the current tab into view once the layout is attached.
      scrollToTab(viewPager.getCurrentItem(), 0);
    }
  }

  /**
   * positionOffset is in pixels here. An index outside the strip does nothing.
   */
  private void scrollToTab(int tabIndex, int positionOffset) {
    final int tabStripChildCount = tabStrip.getChildCount();
    if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
      return;
    }

    View selectedChild = tabStrip.getChildAt(tabIndex);
    if (selectedChild != null) {
      int targetScrollX = selectedChild.getLeft() + positionOffset;

      // The first tab at rest scrolls fully to 0. Any other position backs off by titleOffset,
      // leaving that much of the preceding content visible.
      if (tabIndex > 0 || positionOffset > 0) {
        // If we're not at the first child and are mid-scroll, make sure we obey the offset
        targetScrollX -= titleOffset;
      }

      scrollTo(targetScrollX, 0);
    }
  }

  private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
    private int scrollState;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      final int tabStripChildCount = tabStrip.getChildCount();
      if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
        return;
      }

      tabStrip.onViewPagerPageChanged(position, positionOffset);

      View selectedTitle = tabStrip.getChildAt(position);
      // Converts the pager's 0 to 1 fraction into pixels of the current tab's width; e.g. 0.5 of a
      // 300 px tab gives 150.
      int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
      scrollToTab(position, extraOffset);

      if (pageChangeListener != null) {
        pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      scrollState = state;

      if (pageChangeListener != null) {
        pageChangeListener.onPageScrollStateChanged(state);
      }
    }

    @Override
    public void onPageSelected(int position) {
      // While dragging or settling, onPageScrolled already moves the indicator. Only a change with
      // no scroll in progress needs the move here.
      if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
        tabStrip.onViewPagerPageChanged(position, 0f);
        scrollToTab(position, 0);
      }

      // Exactly one tab ends up selected.
      for (int i = 0; i < tabStrip.getChildCount(); i++) {
        tabStrip.getChildAt(i).setSelected(position == i);
      }

      if (pageChangeListener != null) {
        pageChangeListener.onPageSelected(position);
      }
    }

  }

  /**
   * Finds the clicked tab's index by identity among the strip's children.
   */
  private class TabClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      for (int i = 0; i < tabStrip.getChildCount(); i++) {
        if (v == tabStrip.getChildAt(i)) {
          viewPager.setCurrentItem(i);
          return;
        }
      }
    }
  }

  private class TabView extends RelativeLayout {

    private TextView titleView;
    private BadgeView badgeView;

    /**
     * The counter is per TabView, since ids only need to be unique inside one tab.
     */
    private int nextViewId = 1;

    public TabView(Context context) {
      super(context);

      float density = getContext().getResources().getDisplayMetrics().density;

      setLayoutParams(new LinearLayout.LayoutParams(ViewPager.LayoutParams.WRAP_CONTENT, ViewPager.LayoutParams.WRAP_CONTENT));
      int padding = (int) (16 * getResources().getDisplayMetrics().density);
      setPadding(0, padding, 0, padding);

      titleView = new TextView(context);
      titleView.setId(nextViewId++);
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
      titleView.setTextColor(context.getResources().getColor(R.color.no5));

      badgeView = new BadgeView(context);
      badgeView.setTextColor(context.getResources().getColor(R.color.no1));
      badgeView.setBadgeColor(context.getResources().getColor(R.color.no13));

      LayoutParams titleLayoutParams = new LayoutParams(ViewPager.LayoutParams.WRAP_CONTENT, ViewPager.LayoutParams.WRAP_CONTENT);
      titleLayoutParams.addRule(CENTER_IN_PARENT);
      this.addView(titleView, titleLayoutParams);
      // The badge is 21 dp high, rounded to the nearest pixel: at density 1.5, 31.5 + 0.5 gives 32
      // px.
      LayoutParams badgeParams = new LayoutParams(ViewPager.LayoutParams.WRAP_CONTENT, (int) (21*density + 0.5f));
      badgeParams.addRule(RIGHT_OF, titleView.getId());
      badgeParams.addRule(CENTER_VERTICAL);
      badgeParams.leftMargin = (int) (4*density + 0.5f);
      this.addView(badgeView, badgeParams);
    }

    public void setTitle(CharSequence title) {
      titleView.setText(title);
    }

    public void setBadge(int unreadCount) {
      badgeView.setBadgeCount(unreadCount);
    }

  }

}
