/*
 * Shows a list of notice rows taken from a JSON array string passed in the intent, without making
 * a network request on the init path. getBundle parses that array, reads the event and module ids,
 * the title, and the selected event info from SPUtil, and rejects ids below 1. init then sets the
 * row builder and hands the parsed array to the list. setNodata shows either the list or the
 * empty-state panel. Tapping a row opens AtvNoticeDetail with that row's JSON.
 */
package com.calledor.wgc2022.atv.module.notice;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.GListView;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class AtvNoticeRowLevel extends AtvBase {

	private int mEventID = 0;
	private int mModuleID = 0;

	private JSONObject mJsonEvent = null;
	private JSONObject mJsonBoard = null;
	/**
	 * Holds the array parsed from the "JSON_ARRAY" extra. It stays null if parsing throws.
	 */
	private JSONArray totalJsonArray=null;


	private GListView mList = null;

	private LinearLayout mBaseNodata = null;
	private TextView mTxtNoData = null;

	String title = "";

	@Override
	protected boolean getBundle() {
		// A missing extra is logged as "null" (Log.i rejects a null message) and leaves no rows.
		String jsonStr=getIntent().getStringExtra("JSON_ARRAY");

		Log.i("jsonStr",String.valueOf(jsonStr));

		// A parse failure is logged and not rethrown, so getBundle can still succeed with
		// totalJsonArray left null.
		try {
			totalJsonArray = JSONUtil.createArray(jsonStr);
		} catch (Exception e) {
			Log.e("getIntent array변환 에러", e.toString());
		}

		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);

		title = getIntent().getStringExtra("title");

		// The selected event info is read before the id check and is only logged in this class.
		mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());
		// Rejects the bundle when either id is below 1. The array has already been parsed by this
		// point.
		if(mEventID < 1 || mModuleID < 1) {
			return false;
		}

		LogUtil.d("mEventID : " + mEventID);
		LogUtil.d("mModuleID : " + mModuleID);
		LogUtil.d("mJsonEvent : " + mJsonEvent);

		return true;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_list);
	}

	@Override
	protected void findView() {
		mList =  findViewById(R.id.list);
		mBaseNodata =  findViewById(R.id.baseNodata);
		mTxtNoData =  findViewById(R.id.txtNoData);
	}

	@Override
	protected void init() {
		findViewById(R.id.baseList).setBackgroundColor(Color.WHITE);
		mTxtTopTitle.setVisibility(View.VISIBLE);

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mBtnTopLeftImg.setBackground(null);

		mTxtTopTitle.setText(title);

		setData();

		callApi_getNotice();
	}

	@Override
	protected void configureListener() {
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Reuses the sponsor row layout. The two text sizes, in sp units, are set on every bind, so a
	 * row's size never depends on an earlier use of that view.
	 */
	private void setData() {
		mList.setViewMaker(R.layout.row_module_sponsor, new GListView.IMakeView() {

			@Override
			public View makeView(GListView.GListAdapter adapter, int position, View rowView, ViewGroup parent) {
				final JSONObject json = adapter.getItem(position);

				TextView txtTitle1 = (TextView) rowView.findViewById(R.id.txtTitle1);
				TextView txtTitle2 = (TextView) rowView.findViewById(R.id.txtTitle2);
				LinearLayout baseLayout = (LinearLayout) rowView.findViewById(R.id.baseTitle);
				txtTitle1.setTextSize(16);
				txtTitle1.setText(JSONUtil.getString(json, "title"));

				txtTitle2.setTextSize(12);
				txtTitle2.setText(JSONUtil.getString(json, "summary"));

				baseLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The whole row object goes to the detail screen as a string under
						// "EXTRAS_JSON_STRING", not as an id to fetch again.
						Intent intent = new Intent(v.getContext(), AtvNoticeDetail.class);
						intent.putExtra("EXTRAS_JSON_STRING", json.toString());
						startActivity(intent);

					}
				});

				return rowView;
			}
		});
	}

	private void callApi_getModuleInfo() {

		GPClient client = new GPClient(this);
		client.setUri( "https://server.example"+String.format("/api/v1/module/%s", mModuleID));
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(1));

		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {
			}
		});

		client.addHandler(new GResultHandler() {

			@Override
			public GBean result(GBean bean, Object tag, int code, String message, JSONObject json) {

				return null;
			}
		});

		GExecutor.getInstance().execute(client);

	}

	private void callApi_getNotice() {

		// Items come from the JSON array passed in with the intent
		mList.addItems(totalJsonArray);
		// An array with no items gives a total count of 0, which shows the no-data notice message
		// in place of the list.
		setNodata(mList.getCountAll() == 0);

	}

	/**
	 * Always sets the list and the empty panel to opposite visibility, so only one of them is
	 * visible after each call.
	 */
	private void setNodata(boolean isNodata) {

		if (isNodata) {
			mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_notice));
			mList.setVisibility(View.GONE);
			mBaseNodata.setVisibility(View.VISIBLE);

		} else {
			mList.setVisibility(View.VISIBLE);
			mBaseNodata.setVisibility(View.GONE);

		}
	}
}
