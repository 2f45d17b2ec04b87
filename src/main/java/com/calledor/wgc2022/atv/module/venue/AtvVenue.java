/*
 * Shows a list of venue entries for one module and opens a detail screen for the tapped entry.
 * getBundle reads the module JSON and the event and module IDs from the launching intent. init
 * sets the title from that JSON, installs the row renderer and then sends the map request. The
 * request's module_id filters the results, and the response's entity array replaces the list
 * contents. Each row keeps its own JSON object and passes it as a string to AtvVenueDetail under
 * the same EXTRAS_JSON_STRING key. If the request fails, the screen closes.
 */
package com.calledor.wgc2022.atv.module.venue;

import android.content.Intent;
import android.view.Gravity;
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
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.view.GListView;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvVenue extends AtvBase{
	/**
	 * mEventID is only used to decide whether the screen can start. mModuleID is sent as the
	 * request's module_id.
	 */
	private int mEventID = 0;
	private int mModuleID = 0;
	/**
	 * Stays null when the JSON extra is missing or empty. The title is read from its "name" field.
	 */
	private JSONObject data = null;

	private GListView list = null;

	@Override
	protected boolean getBundle() {
		String jsonString = getIntent().getStringExtra("EXTRAS_JSON_STRING");
		if( jsonString != null && jsonString.length() > 0 ){
			data = JSONUtil.createObject(jsonString);
		}
		
		mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
		mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
		
		// A missing event extra defaults to 0, so this returns true only for a positive event ID.
		return mEventID > 0;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_list);
	}

	@Override
	protected void findView() {
		list = findViewById(R.id.list);
	}

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(JSONUtil.getString(data, "name"));
		
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mBtnTopLeftImg.setBackground(null);

		// The renderer must be installed before the request, so that rows delivered by the
		// response are drawn by it.
		setlist();
		callApi_getMapInfo();
	}

	private void setlist() {
		list.setViewMaker(R.layout.row_module_notice_open, new GListView.IMakeView() {
			@Override
			public View makeView(final GListView.GListAdapter adapter, final int position, View convertView, ViewGroup parent) {
				// The item is captured as final, so each row's click listener sends the JSON of
				// the row that was tapped.
				final JSONObject json = adapter.getItem(position);

				LinearLayout baseTitle = convertView.findViewById(R.id.baseTitle);
				TextView tvtitle = convertView.findViewById(R.id.tvtitle);
				baseTitle.setGravity(Gravity.CENTER);
				tvtitle.setText(JSONUtil.getString(json,"name"));

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(),AtvVenueDetail.class);
						// AtvVenueDetail reads its whole state from this one extra.
						intent.putExtra("EXTRAS_JSON_STRING",json.toString());
						startActivity(intent);
					}
				});



				return convertView;
			} 
		});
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
	 * 모듈 정보 가져오기
	 */
	private void callApi_getModuleInfo() {
		GPClient client = new GPClient(this);
		client.setUri("https://api.venue-app.example" + String.format("/api/v1/module/%s", mModuleID));
		client.addParameter("_method"  , "GET");
		client.setDecoder(new GJSONDecoder(0x01));	
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean data) {
				
			}
		});		
		client.addHandler(new GResultHandler() {
			@Override
			public GBean result(final GBean data, final Object entity, final int result, final String message, final JSONObject jo) {
				return null;
			}
		});
		GExecutor.getInstance().execute(client);
	}
	private void callApi_getMapInfo() {
		GPClient client = new GPClient(this, 200);
		client.setUri("https://api.venue-app.example/api/v1/map");
		client.addParameter("_method"  , "GET");
		// The module ID goes out as a request parameter, not in the path.
		client.addParameter("module_id"     , mModuleID);
		client.addProgress();
		client.setDecoder(new GJSONDecoder(0x02));	
		client.addHandler(new GFailedHandler(){
			
			@Override
			public void failedExecute(GBean bean) {
				LogUtil.d("failedExecute bean : "+bean.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
				// Only 401 and unmatched statuses show a toast. A 400 or a 500 is only logged.
				if( bean.getHttpStatus() == 401 ) {
					Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
				} else if (bean.getHttpStatus() == 400) {
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + "400");
				} else if (bean.getHttpStatus() == 500) {
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + "500");
				} else {
					Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
				}
				// This runs after every failure branch, so the screen closes even when the error
				// was only logged.
				finish();
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean data) {
				// The entity is cast to JSONArray. The list is cleared first, so a repeated call
				// replaces the rows instead of appending to them.
				JSONArray array = (JSONArray)data.get("entity");
				list.removeAll();
				list.addItems(array);

				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(client);
	}
}
