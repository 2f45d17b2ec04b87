/*
 * Shows an update screen for the stored user: alarm and public toggles are preset from the saved
 * user info, and the saved photo is shown when there is one. The confirm button stays disabled
 * until the agree toggle is selected. On confirm, callApi_updateUser sends the toggles, plus the
 * cached photo when chosen, as an update request. On success it saves the returned user info and
 * opens AtvAppMain, forwarding the scheme values read in getBundle. init and configureListener use
 * the views bound in findView, so that must run before them.
 */
package com.calledor.wgc2022.atv.module;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.ImageUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.GImageView;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class AtvAgree extends AtvBase
{
	/**
	 * A selected toggle means the setting is on, while the server flags are "off"/"not" values, so
	 * every read and write below inverts them.
	 */
	ImageView ivalarm = null;
	ImageView ivpublic = null;
	ImageView ivagree = null;

	LinearLayout llphoto = null;
	LinearLayout llpublic = null;

	GImageView ivimage = null;
	ImageView ivusephoto = null;
	Button btnok = null;

	/**
	 * Stays "" unless the intent carries a non-empty value, so later length checks never see null.
	 */
	String scheme_url="";
	boolean is_scheme = false;

	@Override
	protected boolean getBundle()
	{
		String scheme = getIntent().getStringExtra("scheme_url");
		if(scheme != null && scheme.length() > 0)
		{
			scheme_url = scheme;
		}

		is_scheme = getIntent().getBooleanExtra("is_scheme", false);

		return super.getBundle();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setView()
	{
		setView(R.layout.atv_agree);
	}

	@Override
	protected void findView()
	{
		ivalarm = (ImageView) findViewById(R.id.ivalarm);
		ivpublic = (ImageView) findViewById(R.id.ivpublic);
		ivagree = (ImageView) findViewById(R.id.ivagree);
		ivimage = (GImageView) findViewById(R.id.ivimage);

		llphoto = (LinearLayout)findViewById(R.id.llphoto);
		llpublic = (LinearLayout)findViewById(R.id.llpublic);

		ivusephoto = (ImageView) findViewById(R.id.ivusephoto);
		btnok = (Button) findViewById(R.id.btnok);
	}

	@Override
	protected void init()
	{
		mBaseTopTitle.setVisibility(View.GONE);
		JSONObject oUserInfo = SPUtil.getInstance().getUserInfo(getContext());

		// A stored flag of 0 selects the toggle; for example is_alarm_off 1 leaves ivalarm
		// unselected.
		ivalarm.setSelected(JSONUtil.getInteger(oUserInfo, "is_alarm_off") == 0);
		ivpublic.setSelected(JSONUtil.getInteger(oUserInfo, "is_public") == 0);

		String user_photo = JSONUtil.getString(SPUtil.getInstance().getUserInfo(getContext()), "user_photo");
		// With no photo the row is hidden and ivimage's tag is never set, so no photo can be
		// uploaded.
		if(user_photo.length() == 0)
		{
			llphoto.setVisibility(View.GONE);
		}
		else
		{
			setImageViewServer(ivimage, user_photo);
		}

		// Only the row is hidden; ivpublic keeps the state set above and is still sent on confirm.
		if(JSONUtil.getInteger(oUserInfo, "admin_level") == 51)
		{
			llpublic.setVisibility(View.GONE);
		}

		// Run once here so the button starts disabled, because ivagree has not been selected yet.
		btn_check();
	}

	/**
	 * Loads the image asynchronously under a file name taken from the URL. The tag stays unset
	 * until a bitmap arrives, so confirming before the load finishes sends no photo.
	 */
	private void setImageViewServer(GImageView in_imageView, String in_url)
	{
		if(!FormatUtil.isNullorEmpty(in_url))
		{
			final String strFileName = FileUtil.getFileName(in_url);
			final GImageView oImageView = in_imageView;
			oImageView.setCallback(new GImageView.Callback()
			{
				@Override
				public void callback(int i, Object oTag, Bitmap oResult)
				{
					if (oResult != null)
					{
						// The tag keeps the cached file path, uploaded later when the photo is chosen
						String strSaveFileName = getContext().getCacheDir().getAbsolutePath() + "/" + strFileName;
						oImageView.setImageBitmap(oResult);
						oImageView.setTag(strSaveFileName);						}
				}
			});

			oImageView.setImageURLCache(in_url, strFileName);
		}
		else
		{
			// Only reached for a null or empty URL; init already skips that case.
			in_imageView.setImageResource(R.drawable.img_empty_user);
		}
	}

	@Override
	protected void configureListener()
	{
		ivalarm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ivalarm.setSelected(!ivalarm.isSelected());
			}
		});

		ivpublic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ivpublic.setSelected(!ivpublic.isSelected());
			}
		});

		// Only this toggle re-checks the button; the others do not gate confirmation.
		ivagree.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ivagree.setSelected(!ivagree.isSelected());
				btn_check();
			}
		});

		btnok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				callApi_updateUser();
			}
		});

		ivusephoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ivusephoto.setSelected(!ivusephoto.isSelected());
			}
		});
	}

	private void btn_check()
	{
		btnok.setEnabled(ivagree.isSelected());
	}

	/**
	 * Builds the request from the current toggle states, inverting the alarm and public ones; for
	 * example, a selected ivpublic sends is_public 0. is_agree is always 1 here, since the button
	 * is enabled only while ivagree is selected.
	 */
	private void callApi_updateUser()
	{
		GPClient oClient = new GPClient(this);
		oClient.setUri("https://api.example/api/v1/user/update_user_info");
		oClient.addParameter("_method", "PUT");
		oClient.addParameter("is_alarm_off", !ivalarm.isSelected() ? 1 : 0);
		oClient.addParameter("is_public", !ivpublic.isSelected() ? 1 : 0);
		oClient.addParameter("is_agree", ivagree.isSelected() ? 1 : 0);

		// Both conditions are needed: the user must opt in, and the image must have finished
		// loading so that the tag holds a cache path.
		if(ivusephoto.isSelected())
		{
			String path = (String)ivimage.getTag();
			if(!FormatUtil.isNullorEmpty(path))
			{
				oClient.addParameter("photo_1", ImageUtil.toFile(path));
			}
		}

		oClient.addProgress();
		oClient.setDecoder(new GJSONDecoder(1));
		// Whatever the status, every failure ends in the same system toast; a 400 is only logged
		// in addition.
		oClient.addHandler(new GFailedHandler()
		{
			@Override
			public void failedExecute(GBean i_oResult)
			{
				LogUtil.d("failedExecute bean : " + i_oResult.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + i_oResult.getHttpStatus());
				if(i_oResult.getHttpStatus() == 401)
				{
				}
				else
				{
					if(i_oResult.getHttpStatus() == 400)
					{
						LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
					}
					else
					{
						i_oResult.getHttpStatus();
					}
				}
				Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
			}
		});
		oClient.addHandler(new GResultHandler()
		{
			@Override
			public GBean result(GBean i_oBean, Object i_oParam, int i_iStatus, String i_strMessage, JSONObject i_oResult)
			{
				// The decoded user object replaces the stored one. The push and information
				// preferences are then derived from it with the same rule used when loading: a
				// flag of 0 means on.
				JSONObject oUserInfo = (JSONObject) i_oParam;
				SPUtil.getInstance().setUserInfo(getContext(), oUserInfo);
				SPUtil.getInstance().setIsOnPush(getContext(), JSONUtil.getInteger(oUserInfo, "is_alarm_off") == 0);
				SPUtil.getInstance().setIsInformation(getContext(), JSONUtil.getInteger(oUserInfo, "is_public") == 0);

				Intent iMain = new Intent(getApplicationContext(), AtvAppMain.class);
				// CLEAR_TOP with SINGLE_TOP reuses a main screen already in the task, and finish
				// removes this screen.
				iMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				iMain.putExtra("is_message", getIntent().getBooleanExtra("is_message", false));

				// scheme_url is forwarded only when non-empty, while is_scheme is always passed.
				if(scheme_url.length() > 0) iMain.putExtra("scheme_url", scheme_url);
				iMain.putExtra("is_scheme", is_scheme);
				startActivity(iMain);
				finish();
				return null;
			}
		});
		GExecutor.getInstance().cancelAndExecute(oClient);
	}

}
