/*
 * Shows the user profile stored in SPUtil (photo, name line, job title and organization) and adds
 * a bottom tab bar that is chosen by user level. The settings button and the photo open other
 * screens for a result. onActivityResult then either passes the settings screen's 99990 code on
 * and closes, or reloads the profile when the profile screen returns RESULT_OK. callApi_getAppInfo
 * fetches the app record and saves its market URL and admin number into SPUtil.
 */
package com.calledor.wgc2022.atv.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.event.AtvEventSettingMain;
import com.calledor.wgc2022.atv.user.AtvUserProfile;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.CommonUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.InflateUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.bumptech.glide.Glide;
import com.ssomai.android.scalablelayout.ScalableLayout;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvMyPage extends AtvBase {

	ImageView ivphoto = null;
	TextView tvname = null;
	TextView tvtitle = null;
	TextView tvorganization = null;
	LinearLayout llbottom = null;
	TextView tabhome = null;
	TextView tabmessage = null;
	TextView tabpeople = null;
	TextView tabnote = null;
	TextView tabpage = null;

	/**
	 * These request codes let onActivityResult tell the settings screen (1) apart from the profile
	 * screen (2).
	 */
	private final int MAIN_REQUEST = 1;
	private final int UPDATE_REQUEST = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	protected boolean getBundle() {
		// The screen needs no intent extras, so it always reports success.
		return true;
	}


	@Override
	protected void setView() {

		setView(R.layout.atv_my_page);

	}


	@Override
	protected void findView() {
		ivphoto = (ImageView) findViewById(R.id.ivphoto);
		tvname = (TextView) findViewById(R.id.tvname);
		tvtitle = (TextView) findViewById(R.id.tvtitle);
		tvorganization = (TextView) findViewById(R.id.tvorganization);
		llbottom = (LinearLayout) findViewById(R.id.llbottom);

		final View v;
		// Users below level 50 get item_bottom_tab, while level 50 and above get
		// item_bottom_tab_50; for example, level 49 gets the first and level 50 the second.
		if (SPUtil.getInstance().getUserLevel(getContext()) < 50) {
			v = InflateUtil.inflate(getContext(), R.layout.item_bottom_tab, null);
		} else {
			v = InflateUtil.inflate(getContext(), R.layout.item_bottom_tab_50, null);
		}
		final ScalableLayout tab = (ScalableLayout) v.findViewById(R.id.tab);
		// The tab bar is inflated and added but hidden; its text views are still kept, and
		// configureListener attaches listeners to them, so findView must have run first.
		tab.setVisibility(View.GONE);
		tabhome = (TextView) v.findViewById(R.id.tabhome);
		tabmessage = (TextView) v.findViewById(R.id.tabmessage);
		tabpeople = (TextView) v.findViewById(R.id.tabpeople);
		tabnote = (TextView) v.findViewById(R.id.tabnote);
		tabpage = (TextView) v.findViewById(R.id.tabpage);

		llbottom.addView(v);
	}


	@Override
	protected void init() {

		mTxtTopTitle.setVisibility(View.VISIBLE);
		mTxtTopTitle.setText("My Page");

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.ic_arrow_back_white);
		mBtnTopLeftImg.setBackground(null);

		mBtnTopRightImg.setVisibility(View.VISIBLE);
		mBtnTopRightImg.setImageResource(R.drawable.ic_message);
		mBtnTopRightImg.setBackground(null);

		mBtnTopRightImg2.setVisibility(View.VISIBLE);
		mBtnTopRightImg2.setImageResource(R.drawable.ic_setting);
		mBtnTopRightImg2.setBackground(null);

		setinfo();
	}

	/**
	 * The stored user info is read again on each call, which lets onActivityResult refresh the
	 * profile after an update.
	 */
	private void setinfo() {
		JSONObject jsonObject = SPUtil.getInstance().getUserInfo(getContext());
		// The photo URL is the server base followed by the photo_1 path.
		Glide.with(this).load("https://api.example" + JSONUtil.getString(jsonObject, "photo_1")).into(ivphoto);
		// The name line joins position, first name and last name with single spaces; for example,
		// "Dr.", "Ann" and "Lee" give "Dr. Ann Lee".
		tvname.setText(JSONUtil.getString(jsonObject, "position") + " " + JSONUtil.getString(jsonObject, "f_name") + " " + JSONUtil.getString(jsonObject, "l_name"));
		tvtitle.setText(JSONUtil.getString(jsonObject, "job_title"));
		tvorganization.setText(JSONUtil.getString(jsonObject, "organization"));
	}


	@Override
	protected void configureListener() {

		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		mBtnTopRightImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});


		mBtnTopRightImg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AtvEventSettingMain.class);
				// CLEAR_TOP with SINGLE_TOP reuses a settings screen already in the task and
				// clears the screens above it, instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, MAIN_REQUEST);
			}
		});


		ivphoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AtvUserProfile.class);
				startActivityForResult(intent, UPDATE_REQUEST);
				}
		});


		tabhome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});


		tabmessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});


		tabpeople.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});


		tabnote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});


		tabpage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

	}


	/**
	 * Fetches app record 1 and reads its version, market URL, admin ID and contact fields.
	 */
	private void callApi_getAppInfo() {

        GPClient ga = new GPClient(this);
        ga.setUri("https://api.example/api/v1/app/1");
        ga.addParameter("_method", "GET");
        ga.setDecoder(new GJSONDecoder(1));

        ga.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean in) {

            }
        });

        ga.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean in) {
                JSONObject jsonEntity = (JSONObject) in.get("entity");

                String version_android = JSONUtil.getString(jsonEntity, "version_android");
                String href_android = JSONUtil.getString(jsonEntity, "href_android");
                LogUtil.d("version_android : " + version_android);
                String version = CommonUtil.getCurrentVersion(getContext());
                // Dots are removed and the digits are parsed as one integer, so "2.1.4" becomes
                // 214; Integer.parseInt throws NumberFormatException if anything other than digits
                // is left, such as an empty string.
                version_android = version_android.replace(".", "");
                LogUtil.d("version_android : " + version_android);
                LogUtil.d("version : " + version);

                Integer version_new = null;
                Integer version_current = null;
                version_new = Integer.parseInt(version_android);
                version = version.replace(".", "");
                version_current = Integer.parseInt(version);

                // The market URL is stored only when the server sends a non-empty value, so
                // otherwise any value stored earlier is kept.
                if (!FormatUtil.isNullorEmpty(href_android)) {
                    SPUtil.getInstance().setMarketUrl(getContext(), href_android);
                }
                // A missing app_admin_id stores 0.
                int admin = JSONUtil.getInteger(jsonEntity, "app_admin_id", 0);
                SPUtil.getInstance().setAppAdminNumber(getBaseContext(), admin);

                String app_phone = JSONUtil.getString(jsonEntity, "contact_phone");
                String app_email = JSONUtil.getString(jsonEntity, "contact_email");
                String app_site = JSONUtil.getString(jsonEntity, "contact_website");
                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(ga);
    }


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The two request codes are handled separately; results for any other request code are
		// ignored.
		if (requestCode == MAIN_REQUEST) {
			// A 99990 result from settings is passed on to this screen's caller with setResult,
			// and this screen closes as well.
			if (resultCode == 99990) {
				setResult(99990);
				finish();
			}
		} else if (requestCode == UPDATE_REQUEST) {
			// Any result other than RESULT_OK leaves the profile on screen unchanged.
			if (resultCode == RESULT_OK) {
				setinfo();
			}
		}

	}

}
