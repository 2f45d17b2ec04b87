/*
 * Lists JSONObject rows through an inner ArrayAdapter and switches between the list and an
 * optional empty-state view. setViewMaker must supply a layout id and an IMakeView before any row
 * is drawn. getView reuses the recycled row or inflates that layout, then lets the maker fill it.
 * Every add and removeAll ends in setNoDataVisibility, which shows the empty view and hides the
 * list when there are no rows; with no empty view set, an empty list is left as it is.
 */
package com.calledor.wgc2022.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calledor.wgc2022.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ListView with one JSONObject a row; rows are drawn by the IMakeView given to setViewMaker.
 */
public class GListView extends ListView {

	private int mResourceID;

	private GListAdapter mAdapter = null;
	private View mNoData = null;

	public interface IMakeView {
		View makeView(GListAdapter adapter, int position, View convertView, ViewGroup parent);
	}

	private IMakeView mMv = null;

	public GListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {

		// A cache colour hint of 0 is transparent, so no solid colour is drawn behind the rows
		// while scrolling.
		setCacheColorHint(0);

		mAdapter = new GListAdapter(getContext(), new ArrayList<JSONObject>());

		setAdapter(mAdapter);

	}

	public void setNoData(View v) {

		mNoData = v;
		// The empty view starts hidden until the first add or removal checks the row count.
		if(mNoData != null) mNoData.setVisibility(View.GONE);

	}

	public class GListAdapter extends ArrayAdapter<JSONObject> {

		public GListAdapter(Context context, List<JSONObject> objects) {

			// The resource and field ids of 0 never take effect, because getView is overridden and
			// hands row building to the maker.
			super(context, 0, 0, objects);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// mMv must be set through setViewMaker before the list has rows to draw.
			return mMv.makeView(this, position,
					inflateItemView(convertView, mResourceID), parent);

		}

	}

	public void addItem(JSONObject o) {

		mAdapter.add(o);

		setNoDataVisibility(getCountAll() == 0 ? true : false);
	}

	public void addItems(JSONArray list) {

		if (list == null || list.length() == 0) {
			setNoDataVisibility(getCountAll() == 0 ? true : false);
			return;
		}

		int len = list.length();

		for (int i = 0; i < len; i++) {

			// Entries that are not JSON objects come back as null and are still added, so the
			// maker can receive a null row.
			mAdapter.add(JSONUtil.getJSONObject(list, i));
		}

		setNoDataVisibility(getCountAll() == 0 ? true : false);
	}

	public void addItems(List<JSONObject> list) {

		if (list == null || list.size() == 0) {
			setNoDataVisibility(getCountAll() == 0 ? true : false);
			return;
		}

		mAdapter.addAll(list);

		setNoDataVisibility(getCountAll() == 0 ? true : false);
	}

	public int getCountAll() {

		return mAdapter.getCount();

	}

	public void removeAll() {
		mAdapter.clear();
		refreshDrawableState();
		// After clear the list is always empty, so the empty state is shown without counting.
		setNoDataVisibility(true);
	}

	public void setNoDataVisibility(boolean visible) {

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

	public void setViewMaker(int resourceID, IMakeView mv) {

		mResourceID = resourceID;

		mMv = mv;

	}

	public View inflateItemView(View view, int resource) {
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return vi.inflate(resource, null);
		}

		return view;

	}

}
