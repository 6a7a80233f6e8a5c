/*
 * A ViewPager whose touch interception catches an IllegalArgumentException from the superclass,
 * prints its stack trace and returns false, so that touch event is not intercepted instead of
 * crashing.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try{
	        return super.onInterceptTouchEvent(ev);
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	        return false;
	    }
	}
}
