/*
 * Shows a module's notices as a list of folding rows, fetched from the server by module id. The
 * event and module ids and the title come from the intent in getBundle, and init needs them all,
 * plus the views that findView looks up. In init, setData installs the row builder before
 * callApi_getNotice starts the request, so rows can be drawn when the response arrives. The
 * response's "entity" array is added to mList, and setNodata then shows either the list or the
 * empty-state panel. Tapping a row's title opens or closes its body, and tapping its image opens
 * the notice's first link.
 */
package com.calledor.wgc2022.atv.module.notice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.view.GListView;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvNoticeFold extends AtvBase {

	/**
	 * Both ids stay 0 until getBundle reads them, and getBundle rejects any value below 1.
	 */
	private int mEventID = 0;
	private int mModuleID = 0;
	
	private GListView mList = null;
	

	private LinearLayout mBaseNodata = null;
	private TextView mTxtNoData = null;

	private String title = "";

	/**
	 * Returns false when either id is missing or below 1. For example, an intent with
	 * EXTRAS_EVENT_ID 3 and no module id gives mModuleID 0, so it returns false before the title
	 * is read.
	 */
	@Override
	protected boolean getBundle() {
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		if (mEventID < 1 || mModuleID < 1)
			return false;

		title = getIntent().getStringExtra("title");

		LogUtil.d("mEventID : " + mEventID);
		LogUtil.d("mModuleID : " + mModuleID);


		return true;
	}

	protected void setView() {
		setView(R.layout.atv_list);
	}

	protected void findView() {
		mList = (GListView) findViewById(R.id.list);
		mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
		mTxtNoData = (TextView) findViewById(R.id.txtNoData);
	}

	protected void init() {

		findViewById(R.id.baseList).setBackgroundColor(Color.WHITE);
		mTxtTopTitle.setVisibility(View.VISIBLE);

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mBtnTopLeftImg.setBackground(null);

		// title was filled in getBundle, so a missing "title" extra leaves null here rather than
		// the empty-string default.
		mTxtTopTitle.setText(title);

		setData();

		callApi_getNotice();

		callApi_getModuleInfo();

	}

	protected void configureListener() {
		
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				finish();
			}
		});

	}


	/**
	 * Each row binds its item's title and contents, and shows the photo only when the "photo_1"
	 * path is non-empty.
	 */
	private void setData() {

		mList.setViewMaker(R.layout.row_module_notice_open, new GListView.IMakeView() {

			@Override
			public View makeView(GListView.GListAdapter adapter, final int position, View rowView, ViewGroup parent) {
				final JSONObject json = adapter.getItem(position);

				LinearLayout baseTitle = (LinearLayout) rowView.findViewById(R.id.baseTitle);
				TextView txtTitle = (TextView) rowView.findViewById(R.id.tvtitle);
				LinearLayout llfold = (LinearLayout) rowView.findViewById(R.id.llfold);
				TextView txtContents = (TextView) rowView.findViewById(R.id.tvcontents);
				ImageView imgImage = (ImageView) rowView.findViewById(R.id.ivimage);

				txtTitle.setText(JSONUtil.getString(json, "title"));
				txtContents.setText(JSONUtil.getString(json, "contents"));

				String imgUrl = JSONUtil.getString(json, "photo_1");
				// If the first lookup gives null or an empty string, the key is read again through
				// the overload that takes an empty-string default and a false flag.
				if (imgUrl == null || imgUrl.length() == 0) {
					imgUrl = JSONUtil.getString(json, "photo_1", "", false);
				}
				if (imgUrl.length() > 0) {

					// The photo value is treated as a path and joined to the server host. For
					// example, "/img/a.png" becomes the host followed by "/img/a.png". The context
					// is cast to Activity for Glide.with.
					Glide.with((Activity) getContext()).load("https://server.example" + imgUrl).into(imgImage);

					imgImage.setVisibility(View.VISIBLE);

				} else {
					imgImage.setVisibility(View.GONE);

				}
				// The listener is set even when the image is hidden. A tap reads only the first
				// entry of "links" and starts a view intent only when its "href" is non-empty.
				imgImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						JSONArray links = JSONUtil.getJSONArray(json, "links");
						JSONObject jsonLinks = JSONUtil.getJSONObject(links, 0);
						String url = JSONUtil.getString(jsonLinks, "href");
						if(url != null && url.length() > 0) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}
					}
				});

				// The fold state lives on the row's views, not in the JSON item, and each tap
				// switches llfold between GONE and VISIBLE.
				baseTitle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(llfold.getVisibility() == View.GONE) {

							llfold.setVisibility(View.VISIBLE);

						} else {
							llfold.setVisibility(View.GONE);
						}
					}
				});

				return rowView;
			}
		});
	}

	private void callApi_getModuleInfo() {

		GPClient client = new GPClient(this);
		client.setUri("https://server.example" + String.format("/api/v1/module/%s", mModuleID));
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

		GPClient client = new GPClient(this, 200);
		client.setUri("https://server.example" + String.format("/api/v1/notice"));
		client.addParameter("_method", "GET");
		// The notice request is filtered by module id only. mEventID is not sent.
		client.addParameter("module_id", mModuleID);

		client.addProgress();

		client.setDecoder(new GJSONDecoder(2));

		client.addHandler(new GFailedHandler() {

			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : "+bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
				// A 401 shows the no-data-for-module toast, 400 and 500 are only logged, and every
				// other status shows the general system alert.
				if (bean.getHttpStatus() == 401) {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));

				}
			}
		});

		client.addHandler(new IHttpHandler() {

			@Override
			public GBean handle(GBean bean) {

				// Assumes the decoded bean holds a JSONArray under "entity". These items are added
				// to any rows mList already has, and the empty state is then based on the combined
				// count.
				JSONArray jsonEntity = (JSONArray) bean.get("entity");

				mList.addItems(jsonEntity);
				setNodata(mList.getCountAll() == 0);

				return null;
			}
		});

		// Unlike the module-info request, this one goes through cancelAndExecute instead of
		// execute.
		GExecutor.getInstance().cancelAndExecute(client);

	}

	/**
	 * Always sets the list and the no-data panel to opposite visibility, so exactly one of them is
	 * shown.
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
