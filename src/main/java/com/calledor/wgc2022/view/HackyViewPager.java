package com.calledor.wgc2022.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The photo pager. ViewPager can throw IllegalArgumentException (pointer index out of range) on
 * multi-touch while a zoomable page takes the second finger; such an event is simply not intercepted.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// The event is left to the child, so its zoom gesture goes on.
			return false;
		}
	}
}
