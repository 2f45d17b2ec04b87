/*
 * Shows message conversations grouped per sender, read from a local database that is filled from
 * the server. init starts a server fetch, schedules a refresh every 10 seconds and binds the
 * cached rows at once; each successful fetch writes the entries into the database and binds the
 * list again. A keyword search filters the bound array by sender name, and deletion queues every
 * message id of one conversation in mIDList and removes them one request at a time. The isStop
 * flag, set on pause and back press and cleared on resume, decides whether the refresh chain
 * continues.
 */
package com.calledor.wgc2022.atv.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.user.AtvUserProfile;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.DBHelper;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.InflateUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.view.GImageView;
import com.calledor.wgc2022.view.GListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Acts as its own row builder through IMakeView, so makeView fills every row the list shows.
 */
public class AtvMessage extends AtvBase implements GListView.IMakeView{
	
	private LinearLayout mTab1 = null;
	
	private ImageView mImgSearch = null;
	private EditText mEdtSearch = null;
	private ImageView mBtnSearch = null;
	private GListView mList = null;
	private LinearLayout mBaseNodata = null;
	
	/**
	 * Queue of message ids still to delete; callApi_deleteMessage takes one from the front per
	 * request until it is empty.
	 */
	private ArrayList<String> mIDList = new ArrayList<String>();
	/**
	 * Last array read from the database; search filters this array, not fresh server data.
	 */
	private JSONArray mJonArrayMsg = null;
	private DBHelper mDbHelper = null;
	/**
	 * Created on first use and reused for every later query.
	 */
	private DBHelper getDBHelper() {
		if(mDbHelper == null)
		mDbHelper = new DBHelper(this);
		
		return mDbHelper;
	}
	
	@Override
	protected void setView() {
		setView( R.layout.atv_message );
	}
	
	@Override
	protected void findView() {
		
		View view = InflateUtil.inflate(getContext(), R.layout.item_search_category, null);
		mBaseTop.addView(view);
		mBaseTop.setBackgroundColor(Color.WHITE);
		
		mList = (GListView)findViewById( R.id.list );
		mBaseNodata = (LinearLayout)findViewById( R.id.baseNodata );
		
		mTab1 = (LinearLayout)findViewById(R.id.tab1);
		mImgSearch = (ImageView)findViewById(R.id.imgSearch);
		mEdtSearch = (EditText)findViewById(R.id.edtSearch);
		mBtnSearch = (ImageView)findViewById(R.id.btnSearch);
	}
	
	@Override
	protected void init() {
		mEdtSearch.setHint(LangUtil.getStringFromRes(this, R.string.user_search));
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText( LangUtil.getStringFromRes(this, R.string.title_message));
		
		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mBtnTopLeftImg.setBackground(null);
		
		mBtnTopRightImg3.setVisibility(View.VISIBLE);
		mBtnTopRightImg3.setImageResource(R.drawable.btn_top_refresh);
		
		// Rows are inflated from row_message and filled by makeView on this activity.
		mList.setViewMaker(R.layout.row_message, this);
		mList.setNoData(mBaseNodata);
		mList.setNoDataVisibility(false);
		
		// The fetch only starts here, so initDataBinding runs right after to show cached rows
		// before the response arrives.
		callApi_getMessageInfo();
		autoRefresh();
		initDataBinding();
	}
	
	private Handler mHandler = new Handler();
	// Re-fetch messages every 10 seconds while the screen is active
	private void autoRefresh() {
		
		// Removing first keeps a single pending runnable, so calls from init, onResume and the
		// runnable itself never stack two timers.
		mHandler.removeCallbacks(mAutoRefreshRunnable);
		mHandler.postDelayed(mAutoRefreshRunnable, 10000);
	}
	
	private Runnable mAutoRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			
			// When isStop is true the runnable neither fetches nor reschedules, ending the chain
			// until onResume calls autoRefresh again.
			if(!isStop) {
				Log.i("autoRefresh", "실행");
				callApi_getMessageInfo();
				autoRefresh();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		this.isStop = false;
		autoRefresh();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.isStop = true;
	}
	
	private void initDataBinding() {
		
		this.mJonArrayMsg = getDBHelper().getMessageGroupByCount();
		
		mList.removeAll();
		mList.addItems(mJonArrayMsg);
		// The no-data view appears when the query returns null or an empty array.
		mList.setNoDataVisibility(mJonArrayMsg == null || mJonArrayMsg.length() < 1);
	}
	
	@Override
	protected void configureListener() {
		
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callApi_getMessageInfo();
			}
		});
		
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = mEdtSearch.getText().toString();
				// An empty keyword leaves the current list untouched.
				if(FormatUtil.isNullorEmpty(keyword)) {
					Alert.toastLong(getContext(), "검색어를 입력해 주세요.");
					return;
				}
				
				
				JSONArray array = new JSONArray();
				
				// Matching is a case-sensitive substring test, so "Kim" matches "Kim Lee" but not
				// "kim"; with no match the current rows stay.
				for(int i = 0; i < mJonArrayMsg.length(); i++) {
					JSONObject json = JSONUtil.getJSONObject(mJonArrayMsg, i);
					String name = JSONUtil.getString(json, "sender_name");
					if(name.contains(keyword)) {
						array.put(json);
					}
				}
				
				if(array.length() < 1) {
					Alert.toastLong(getContext(), "검색된 데이터가 없습니다.");
					return;
				}
				
				// The filtered rows last only until the next initDataBinding, which every refresh
				// triggers.
				mList.removeAll();
				mList.addItems(array);
			}
		});
	}

	private boolean isStop = false;
	
	@Override
	public View makeView(GListView.GListAdapter adapter, int position, View view, ViewGroup parent) {
		
		final JSONObject json = adapter.getItem(position);
		
		final GImageView imgProfile = (GImageView)view.findViewById(R.id.imgProfile);
		TextView txtMessageCount = (TextView)view.findViewById(R.id.txtMessageCount);
		TextView txtNickName = (TextView)view.findViewById(R.id.txtNickName);
		TextView txtDate = (TextView)view.findViewById(R.id.txtDate);
		TextView txtContent = (TextView)view.findViewById(R.id.txtContent);
		Button btnDelete = (Button)view.findViewById(R.id.btnDelete);
		LinearLayout baseBody = (LinearLayout)view.findViewById(R.id.baseBody);
		
		// Rows carry newCount, message_id, sender_name, contents and updated_at; the count badge
		// shows only when newCount is above zero.
		final int message_count = JSONUtil.getInteger(json, "newCount");
		final int message_id = JSONUtil.getInteger(json, "message_id");
		
		txtMessageCount.setText(FormatUtil.toPriceFormat(message_count));
		btnDelete.setText(LangUtil.getStringFromRes(getContext(), R.string.delete_en));
		btnDelete.setVisibility(View.GONE);
		
		// The thumbnail value is a path; setImageView prefixes the server host.
		String url = JSONUtil.getString(json, "sender_photo_1_thumb", "");
		if(!FormatUtil.isNullorEmpty(url)) {
			setImageView(imgProfile, url);
		} else {
			// With no thumbnail a recycled row drops any pending load and shows the empty user image.
			imgProfile.setCallback(null);
			imgProfile.setTag(null);
			imgProfile.setImageResource(R.drawable.img_empty_user);
		}
		
		if(message_count > 0) txtMessageCount.setVisibility(View.VISIBLE);
		else txtMessageCount.setVisibility(View.INVISIBLE);
		
		txtNickName.setText(JSONUtil.getString(json, "sender_name"));
		txtContent.setText(JSONUtil.getString(json, "contents"));
			
		String convertregist = JSONUtil.getString(json, "updated_at");
		
		String convert = FormatUtil.convertTodayDisplyDate(convertregist);
		txtDate.setText(convert);
		
		baseBody.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The whole row JSON is passed as a string so the talk screen gets every field of
				// the conversation.
				Intent intent = new Intent(AtvMessage.this, AtvMessageTalk.class);
				intent.putExtra("EXTRAS_JSON_STRING", json.toString());
				startActivity(intent);
			}
		});
		
		imgProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AtvUserProfile.class);
				// The profile screen receives message_id as EXTRAS_ID.
				intent.putExtra("EXTRAS_ID", message_id);
				startActivity(intent);
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Alert alert = new Alert();
				alert.setOnCloseListener(new Alert.OnCloseListener() {
					@Override
					public void onClose(DialogInterface dialog, int which) {
						if(which == Alert.BUTTON1) {
							// On confirm every message id of the conversation is queued and the
							// delete chain starts; deleted rows disappear from the list as the
							// chain rebinds when its queue empties.
							JSONArray list = getDBHelper().getMessageList(message_id);

							LogUtil.d("list : " + list.length());
							for (int i = 0; i < list.length(); i++) {
								JSONObject jsonObject = JSONUtil.getJSONObject(list, i);
								String message_id = JSONUtil.getString(jsonObject, "id");
								mIDList.add(message_id);
							}
							
							callApi_deleteMessage();
							initDataBinding();
						}
					}
				});
				alert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.message_delete), true, new String[] { LangUtil.getStringFromRes(getContext(), R.string.confirm), LangUtil.getStringFromRes(getContext(), R.string.cancel) });
			}
		});
		
		return view;
	}
	
	private void setImageView(final GImageView imageView, final String url) {
		
		// Clearing the old callback stops a load started for the row this recycled view showed
		// before from setting its bitmap here.
		imageView.setCallback(null);
		
		// The tag holds the URL of the bitmap already shown, so the same URL skips a reload; the
		// tag is set only after a bitmap arrives.
		if(!url.equals((String)imageView.getTag())) {
			final String FILE_NAME = FileUtil.getFileName(url);
			imageView.setCallback(new GImageView.Callback() {
				@Override
				public void callback(int status, Object tag, Bitmap bitmap) {
					if(bitmap != null) {
						imageView.setImageBitmap(bitmap);
						imageView.setTag(url);
					}
				}
			});
			
			imageView.setImageURLCache("https://app-server.example" + url, FILE_NAME);
		}
	}
	
	private void callApi_deleteMessage() {
		Alert.toastLong(getContext(), "삭제 중입니다.");
		
		// Each success or failure handler calls this method again, so ids are sent in order; for
		// queue [5, 7] it deletes 5, then 7, and the third call finds the queue empty, rebinds
		// from the database and stops.
		String messageId = "";
		if(mIDList.size() > 0) {
			messageId = mIDList.get(0);
			mIDList.remove(0);
		}
		
		if(FormatUtil.isNullorEmpty(messageId)) {
			initDataBinding();
			return;
		}
		
		// Ids come from the database's id field and must parse as integers.
		final int delete_id = Integer.parseInt(messageId);	
		
		GPClient client = new GPClient(this);
		client.setUri("https://app-server.example/api/v1/message/" + messageId);
		client.addProgress();
		// The HTTP verb is sent as a _method parameter.
		client.addParameter("_method", "DELETE");
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean result) {
				// A failed id is not queued again; the chain moves to the next id and that message
				// stays in the local database.
				callApi_deleteMessage();
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean result) {
				// The local row is removed only after the server accepts the delete.
				getDBHelper().deleteMessage(delete_id);
				callApi_deleteMessage();
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	private void callApi_getMessageInfo() {
		GPClient client = new GPClient(this, 200);
		client.setUri("https://app-server.example/api/v1/message");
		client.addParameter("_method", "GET");
		client.setDecoder(new GJSONDecoder(2));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean result) {
				// On failure the list is rebuilt from whatever the database already holds.
				initDataBinding();
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean result) {
				// The entity array of the response is written into the database before the list is
				// rebound from it.
				JSONArray listArray = (JSONArray)result.get("entity");
				
				int count = getDBHelper().insertMessageList(listArray);
				LogUtil.d("counts : " + count);
				getDBHelper().getMessageUnreadCount();
				
				initDataBinding();
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}
	
	@Override
	public void onBackPressed() {
		// Setting the flag before leaving stops the next scheduled refresh from fetching.
		this.isStop = true;
		super.onBackPressed();
	}
	
}
