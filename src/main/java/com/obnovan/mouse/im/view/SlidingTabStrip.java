/*
 * Draws the tab indicator underneath a row of tab views. SlidingTabLayout adds the tabs as
 * children and reports pager progress through onViewPagerPageChanged, which stores the page index
 * and fraction and redraws. onDraw then places a 3dp bar under the current tab, sliding it and
 * blending its color toward the next tab by that fraction. Colors come from a custom TabColorizer
 * when one is set, or else from the built-in colorizer's cycling array.
 */
package com.obnovan.mouse.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A custom {@link LinearLayout} view which indicates the scroll position during
 * a positional offset.
 */
class SlidingTabStrip extends LinearLayout {

  /**
   * With a thickness of 0, the bottom border rectangle has zero height, so nothing visible is
   * drawn along the bottom edge.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private final int bottomBorderThickness;
  private final Paint bottomBorderPaint;

  private final int selectedIndicatorThickness;
  private final Paint selectedIndicatorPaint;

  private final int selectedIndicatorColor;

  private final DefaultTabColorizer defaultColorizer;
  private SlidingTabLayout.TabColorizer customTabColorizer;

  private int scrollPosition;
  private float positionOffset;

  SlidingTabStrip(Context context) {
    this(context, null);
  }

  SlidingTabStrip(Context context, AttributeSet attrs) {
    super(context, attrs);
    // A LinearLayout skips onDraw by default because it has no background to draw; this turns
    // drawing back on so the indicator appears.
    setWillNotDraw(false);

    final float density = getResources().getDisplayMetrics().density;

    TypedValue outValue = new TypedValue();
    context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
    final int themeForegroundColor = outValue.data;

    // (byte)(255*0.15) truncates to 38, so the border color is the theme foreground at roughly 15%
    // opacity.
    selectedIndicatorColor = SlidingTabStrip.withAlpha(themeForegroundColor, (byte)(255*0.15));

    defaultColorizer = new DefaultTabColorizer();
    defaultColorizer.setIndicatorColors(0xFF33B5E5);

    bottomBorderThickness = (int) (0 * density);
    bottomBorderPaint = new Paint();
    bottomBorderPaint.setColor(selectedIndicatorColor);

    selectedIndicatorThickness = (int) (3 * density);
    selectedIndicatorPaint = new Paint();
  }

  /**
   * Setting a colorizer overrides the default colors until setSelectedIndicatorColors clears it.
   */
  void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
    this.customTabColorizer = customTabColorizer;
    invalidate();
  }

  /**
   * At least one color is needed, because getIndicatorColor takes the position modulo the array
   * length.
   */
  void setSelectedIndicatorColors(int... colors) {
    // Make sure that the custom colorizer is removed
    customTabColorizer = null;
    defaultColorizer.setIndicatorColors(colors);
    invalidate();
  }

  /**
   * The position must be a valid child index, because onDraw calls getChildAt on it directly;
   * SlidingTabLayout range-checks it before calling.
   */
  void onViewPagerPageChanged(int position, float positionOffset) {
    scrollPosition = position;
    this.positionOffset = positionOffset;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final int height = getHeight();
    final int childCount = getChildCount();
    final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : defaultColorizer;

    // Thick colored underline below the current selection
    if (childCount > 0) {
      View selectedTitle = getChildAt(scrollPosition);
      int left = selectedTitle.getLeft();
      int right = selectedTitle.getRight();
      int color = tabColorizer.getIndicatorColor(scrollPosition);

      // Interpolation only happens mid-swipe and when a next tab exists. With positionOffset 0.25
      // and the left edges moving from 0 to 200, the left becomes 0.25*200 + 0.75*0 = 50.
      if (positionOffset > 0f && scrollPosition < getChildCount() - 1) {
        int nextColor = tabColorizer.getIndicatorColor(scrollPosition + 1);
        if (color != nextColor) {
          // nextColor is passed first, so at offset 0.25 the color is 25% the next tab's and 75%
          // the current one's.
          color = blendColors(nextColor, color, positionOffset);
        }

        // Draw the selection partway between the tabs
        View nextTitle = getChildAt(scrollPosition + 1);
        left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
        right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
      }

      selectedIndicatorPaint.setColor(color);

      canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
    }

    // Thin underline along the entire bottom edge
    canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
  }

  /**
   * Set the alpha value of the {@code color} to be the given {@code alpha} value.
   */
  private static int withAlpha(int color, byte alpha) {
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * Blend {@code color1} and {@code color2} using the given ratio.
   *
   * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
   *              0.0 will return {@code color2}.
   */
  private static int blendColors(int color1, int color2, float ratio) {
    // Each RGB channel is a weighted average, and the result is fully opaque, so any alpha in the
    // inputs is dropped. For red 200 and 100 at ratio 0.5, the result is 150.
    final float inverseRatio = 1f - ratio;
    float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
    float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
    float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
    return Color.rgb((int) r, (int) g, (int) b);
  }

  private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {

    private int[] colors;

    @Override
    public final int getIndicatorColor(int position) {
      // Colors repeat in a cycle: with two colors, tabs 0, 1, 2, 3 get colors 0, 1, 0, 1.
      return colors[position % colors.length];
    }

    void setIndicatorColors(int... colors) {
      this.colors = colors;
    }

  }
}
