/*
 * Shows one notice passed in from the list as a JSON string. The title goes to the top bar and the
 * body, along with the summary, the contents, an optional photo and a list of link rows that each
 * open AtvNormalWebView. getBundle parses the extra before the base class builds the view, and
 * init fills the views from that object. configureListener makes the top-left arrow close the
 * screen.
 */
package com.calledor.wgc2022.atv.module.notice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.InflateUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.view.GImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 공지 상세 화면 (제목, 요약, 내용, 사진, 링크)
 * 목록에서 EXTRAS_JSON_STRING 으로 공지 하나를 받는다.
 */
public class AtvNoticeDetail extends AtvBase {
	private JSONObject mJsonNotice = null;

	private TextView mTxtTitle = null;
	private TextView mTxtDesc = null;
	private TextView mTxtContent = null;
	private GImageView mImgContent = null;
	private LinearLayout mBaseScroll = null;

	@Override
	protected boolean getBundle() {
		String jsonData = getIntent().getStringExtra("EXTRAS_JSON_STRING");

		// A missing or empty extra makes getBundle return false, and AtvBase then finishes the
		// screen before any view is built.
		if (FormatUtil.isNullorEmpty(jsonData)) {
			return false;
		}
		mJsonNotice = JSONUtil.createObject(jsonData);

		return true;
	}

	@Override
	protected void setView() {
		setView(R.layout.atv_board_info);
	}

	@Override
	protected void findView() {
		mTxtTitle = findViewById(R.id.txtTitle);
		mTxtDesc = findViewById(R.id.txtDesc);
		mTxtContent = findViewById(R.id.txtContent);
		mImgContent = findViewById(R.id.imgContent);
		mBaseScroll = findViewById(R.id.baseScroll);
	}

	@Override
	protected void init() {
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText(JSONUtil.getString(mJsonNotice, "title"));

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		// Clearing the background leaves only the arrow drawable on the shared top-left button.
		mBtnTopLeftImg.setBackground(null);

		mTxtTitle.setText(JSONUtil.getString(mJsonNotice, "title"));
		mTxtDesc.setText(JSONUtil.getString(mJsonNotice, "summary"));
		mTxtContent.setText(JSONUtil.getString(mJsonNotice, "contents"));

		String photo = JSONUtil.getString(mJsonNotice, "photo_1");
		// With no photo_1 value the image view is set to GONE, so it takes no space in the layout.
		if (FormatUtil.isNullorEmpty(photo)) {
			mImgContent.setVisibility(View.GONE);
		} else {
			// GImageView 는 받은 이미지를 콜백으로만 넘기므로 여기서 보여준다
			mImgContent.setCallback(new GImageView.Callback() {
				@Override
				public void callback(int status, Object tag, Bitmap bitmap) {
					if (bitmap != null) {
						mImgContent.setImageBitmap(bitmap);
					}
				}
			});
			// photo_1 is treated as a path on the server, so a value like "/img/a.jpg" is appended
			// to the fixed host prefix. The empty second argument is passed as it stands.
			mImgContent.setImageURL("https://server.example" + photo, "");
		}

		addLinks(JSONUtil.getJSONArray(mJsonNotice, "links"));
	}

	/** 링크를 누르면 AtvNormalWebView 로 연다 */
	private void addLinks(JSONArray jsonArr) {
		// A null or empty array adds nothing, not even the empty container.
		if (jsonArr == null || jsonArr.length() <= 0) {
			return;
		}

		// One container holds every link row and is appended once, at the end of baseScroll, below
		// the notice content.
		View container = InflateUtil.inflate(this, R.layout.item_add_base, null);
		// The same params object serves the container and each row: full width, height of its own
		// content.
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mBaseScroll.addView(container, rp);

		for (int n = 0; n < jsonArr.length(); n++) {
			JSONObject jsonLink = JSONUtil.getJSONObject(jsonArr, n);

			View row = InflateUtil.inflate(this, R.layout.item_add_link, null);
			((LinearLayout) container).addView(row, rp);

			TextView txtHomePageTitle = row.findViewById(R.id.txtHomePageTitle);
			TextView txtHomePage = row.findViewById(R.id.txtHomePage);

			// The href is copied into a final local so that each row's click listener captures its
			// own row's address, not the last one in the loop.
			final String link_url = JSONUtil.getString(jsonLink, "href", "");
			txtHomePageTitle.setText(JSONUtil.getString(jsonLink, "name", ""));
			txtHomePage.setText(link_url);

			row.findViewById(R.id.baseRow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), AtvNormalWebView.class);
					// AtvNormalWebView receives the address under the extra key "link_url".
					intent.putExtra("link_url", link_url);
					startActivity(intent);
				}
			});
		}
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
}
