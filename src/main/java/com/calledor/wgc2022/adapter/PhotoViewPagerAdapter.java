package com.calledor.wgc2022.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.view.GImageView;
import com.calledor.wgc2022.view.ZoomGImageView;

import java.util.ArrayList;

/**
 * The photo viewer's pages: one zoomable image a page for each path or URL of the list. A path
 * (not starting with "http") is loaded from the gallery host. Each image is kept in the cache dir
 * under FileUtil.getFileName of its list entry, which is where the viewer's share looks for it.
 */
public class PhotoViewPagerAdapter extends PagerAdapter {

	private Context mContext;
	private ArrayList<String> mUrlList;

	public PhotoViewPagerAdapter(Context context, ArrayList<String> urlList) {
		mContext = context;
		mUrlList = urlList;
	}

	/**
	 * position must be within 0 to getCount() - 1.
	 */
	public String getItemUrl(int position) {
		return mUrlList.get(position);
	}

	@Override
	public int getCount() {
		return mUrlList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new view is built on every instantiation, so a page scrolled back to after destroyItem
		// loads its image again.
		final ZoomGImageView view = new ZoomGImageView(mContext);
		String url = mUrlList.get(position);
		view.setCallback(new GImageView.Callback() {
			@Override
			public void callback(int status, Object tag, Bitmap bitmap) {
				// A null bitmap leaves the page empty.
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
				}
			}
		});
		// The cache name comes from the raw list entry, not the prefixed URL, so a lookup by
		// FileUtil.getFileName of the same entry finds it. Entries differing only in their query
		// string share one file.
		view.setImageURLCache(url.startsWith("http") ? url : "https://gallery.example" + url, FileUtil.getFileName(url));
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
