package com.calledor.wgc2022.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A PagerAdapter over views the caller has built (one image view a page).
 */
public class ImageViewPagerAdapter extends PagerAdapter {

	/**
	 * Pages stay in the order they were added; position n is always the n-th add call.
	 */
	private ArrayList<View> mViews = new ArrayList<View>();

	/**
	 * Adds a page. The view loads its own image; url is the address it shows. A null listener
	 * leaves the page without a click action.
	 */
	public void add(View view, String url, View.OnClickListener listener) {
		// A null listener leaves any click listener already set on the view unchanged.
		if (listener != null) {
			view.setOnClickListener(listener);
		}
		mViews.add(view);
		// ViewPager throws if the count changes without this notification.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same view instance is returned each time; destroyItem removes it, so it can be added
		// to the container again.
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
