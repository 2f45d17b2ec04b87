/*
 * A ListView that packs JSON objects into adapter rows of mRowPerCount objects each, so one list
 * row can show several items side by side. Each row's view comes from a caller-supplied IMakeView,
 * which is given a view inflated from the layout set in setViewMaker. onScroll records whether the
 * list rests exactly at its top or bottom edge. When scrolling stops, onScrollStateChanged reports
 * that edge to the pull listener. An optional no-data view is shown in place of the list whenever
 * it has no rows.
 */
package com.calledor.wgc2022.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calledor.wgc2022.common.InterfaceSet;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GMultiListView extends ListView implements InterfaceSet.IScollState, AbsListView.OnScrollListener {

	private int mResourceID;

	private GListAdapter mAdapter = null;
	private boolean mHasMore = true;
	private String mPageNo = "";
	private View mNoData = null;
	private boolean mIsTop = true;
	private boolean mIsBottom = false;
	private boolean mIsUpdate = false;
	private int mTotalCount = 0;
	/**
	 * Number of objects per adapter row; mTotalCount counts objects, not rows.
	 */
	private int mRowPerCount = 3;

	public interface IMakeView {
		View makeView(GListAdapter adapter, int position, View convertView, ViewGroup parent);
	}

	private IMakeView mMv = null;

	public GMultiListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public GMultiListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public GMultiListView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {

		setCacheColorHint(0);

		mAdapter = new GListAdapter(getContext(), new ArrayList<ArrayList<JSONObject>>());

		setAdapter(mAdapter);

		setOnScrollListener(this);

	}

	public void setRowPerCount(int count) {
		mRowPerCount = count;
	}

	public void setNoData(View v) {

		mNoData = v;
		if(mNoData != null) mNoData.setVisibility(View.GONE);


	}

	@Override
	public void addHeaderView(View view) {

		// ListView wraps the adapter with its header and footer views when setAdapter runs, so
		// re-setting it makes the wrapper include the view just added.
		setAdapter(null);
		super.addHeaderView(view);
		setAdapter(mAdapter);
	}

	@Override
	public void addFooterView(View view) {
		setAdapter(null);
		super.addFooterView(view);
		setAdapter(mAdapter);
	}

	/**
	 * getCountAll counts rows, so count-1 is the last row, and its last element is the newest
	 * object.
	 */
	public JSONObject getLastItem() {
		int count = this.getCountAll();
		LogUtil.e(count);
		if (count == 0)
			return null;

		ArrayList<JSONObject> list = mAdapter.getItem(count-1);
		LogUtil.e(list.size());
		if (list != null && list.size() > 0) {
			return list.get(list.size()-1);
		}
		return null;
	}

	public class GListAdapter extends ArrayAdapter<ArrayList<JSONObject>> {


		public GListAdapter(Context context,
				List<ArrayList<JSONObject>> objects) {

			// getView is overridden, so the resource and field ids passed here are never used to
			// build views.
			super(context, 0,0, objects);


		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// mMv must already be set through setViewMaker, because getView calls it without a
			// null check.
			return mMv.makeView(this, position,
					inflateItemView(convertView, mResourceID), parent);

		}

	}

	// The adapter that the list draws from, wrapped with the header and footer views once one is
	// added, so that positions given by the list (clicks, getItemAtPosition) count them.
	@Override
	public ListAdapter getAdapter() {

		return super.getAdapter();

	}

	// Items are grouped into rows of mRowPerCount; a new row starts when the current one is full.
	public void addItem(JSONObject o) {
		// With 3 per row and mTotalCount 6, 6 % 3 == 0 starts a new row. With mTotalCount 4, 4 % 3
		// == 1 appends to row 4 / 3 == 1, the second row.
		if (mTotalCount % mRowPerCount == 0) {
			ArrayList<JSONObject> item = new ArrayList<>();
			item.add(o);

			mTotalCount++;
			mAdapter.add(item);


		} else {
			// The row is changed in place and the adapter is not notified, so the caller must call
			// refresh() to redraw a partly filled row.
			ArrayList<JSONObject> list = mAdapter.getItem(mTotalCount / mRowPerCount);
			list.add(o);
			mTotalCount++;
		}


		setNoDataVisibility(getCountAll() == 0 ? true : false);
	}

	public void addItems(JSONObject... o) {


		for (int i=0; i<o.length; i++) {

			addItem(o[i]);
		}


		setNoDataVisibility(getCountAll() == 0 ? true : false);
	}

	public void addItems(JSONArray list) {

		if (list == null || list.length() == 0) {
			setNoDataVisibility(getCountAll() == 0 ? true : false);
			return;
		}

		int len = list.length();

		for (int i = 0; i < len; i++) {

			addItem(JSONUtil.getJSONObject(list, i));
		}

		setNoDataVisibility(getCountAll() == 0 ? true : false);
	}

	public void addItems(ArrayList<JSONObject> list) {

		if (list == null || list.size() == 0) {
			setNoDataVisibility(getCountAll() == 0 ? true : false);
			return;
		}
		int len = list.size();

		for (int i = 0; i < len; i++) {

			addItem(list.get(i));
		}

		setNoDataVisibility(getCountAll() == 0 ? true : false);
	}

	public void setHasMore(boolean hasMore) {

		// Once there are no more pages, the stored page marker is cleared as well.
		if (!hasMore)
			setPageNo("");
		mHasMore = hasMore;

	}

	public void setPageNo(String pageNo) {

		mPageNo = pageNo;

	}

	public boolean getHasMore() {

		return mHasMore;

	}

	public int getCountAll() {

		return mAdapter.getCount();

	}

	public void removeAll() {
		mAdapter.clear();
		// Resetting the count makes the next addItem start a fresh first row.
		mTotalCount = 0;
		refreshDrawableState();
		mHasMore = true;
		setNoDataVisibility(true);
	}

	public ArrayList<JSONObject> getItem(int position) {

		if (mAdapter != null) {

			return mAdapter.getItem(position);

		}

		return null;

	}

	public void setNoDataVisibility(boolean visible) {

		// If no no-data view was set, asking to show it leaves the list visible.
		if(visible) {
			if(mNoData != null) {
				mNoData.setVisibility(View.VISIBLE);
				setVisibility(View.GONE);
			}
		} else {
			if(mNoData != null) mNoData.setVisibility(View.GONE);
			setVisibility(View.VISIBLE);
		}

	}

	public void refresh() {
		mAdapter.notifyDataSetChanged();
		refreshDrawableState();
	}

	public void setViewMaker(int resourceID, IMakeView mv) {

		mResourceID = resourceID;

		mMv = mv;

	}

	public View inflateItemView(View view, int resource) {
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing a null root means layout params from the item layout's root are not applied.
			return vi.inflate(resource, null);
		}

		return view;

	}

	@Override
	public boolean isTop() {
		return mIsTop;
	}

	@Override
	public boolean isBottom() {
		return mIsBottom;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		View firstChild = view.getChildAt(0);
		// An empty list has no children and counts as being at the top.
		if (firstChild == null) {
			mIsTop = true;
			return;
		}
		// The list is at the top only when position 0 is shown with its top edge flush against the
		// top padding, not just partly scrolled into view.
		mIsTop = firstVisibleItem == 0 && firstChild.getTop() == view.getPaddingTop();

	    if (mIsTop) {
	    	// Top and bottom never both hold, so a list short enough to fit on screen reports only
	    	// top.
	    	mIsBottom = false;
	    } else {
	    	View lastChild = view.getChildAt(view.getChildCount() - 1);

	    	if (lastChild == null) {
				mIsBottom = true;
				return;
			}

	    	// For example, with 10 items, first visible 7 and 3 visible, 7 + 3 == 10, and the last
	    	// child must also end within the bottom padding.
	    	mIsBottom = totalItemCount == (firstVisibleItem + visibleItemCount) && lastChild.getBottom() <= view.getHeight() - view.getPaddingBottom();
	    }

	}

	@Override
	public void onScrollStateChanged(AbsListView v, int scrollState) {

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

			// When scrolling stops, bottom is checked first: at the bottom the listener gets
			// onPullUp, and at the top it gets onPullDown.
			if (mIsBottom) {

				if (mScrollPullListener != null) {

					mScrollPullListener.onPullUp(getContext());
				}

			} else if (mIsTop) {

				if (mScrollPullListener != null) {

					mScrollPullListener.onPullDown(getContext());
				}

			}

		}

	}

	public interface IScrollPullListener {

		void onPullUp(Context c);

		void onPullDown(Context c);
	}

	private IScrollPullListener mScrollPullListener = null;

	public void setOnScrollPullListener(IScrollPullListener l) {

		mScrollPullListener = l;

	}

}
