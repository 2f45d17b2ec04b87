/*
 * Sign-up screen that collects an ID, a password entered twice, name, organization, job title and
 * a contact email, registers the user, then logs straight in with the same credentials. Tapping
 * btnjoin checks the fields locally, then calls callApi_join; its success handler calls
 * callApi_login, whose success handler saves the session in SPUtil, sets RESULT_OK and finishes. A
 * failure shows a toast, or for a taken ID or a mismatched password reveals an error label and
 * scrolls to the top. The static userJoin1Activity points at the live instance from setView until
 * onDestroy.
 */
package com.calledor.wgc2022.atv.user;

import android.content.Intent;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.AtvWebView;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvUserJoin1 extends AtvBase {

	public static final int REQ_CODE = 1;
	/**
	 * Set in setView and cleared in onDestroy, so while this screen exists other code can reach it
	 * through this static field.
	 */
	public static AtvUserJoin1 userJoin1Activity;

	ScrollView svmain = null;

	ImageView ivback = null;

	EditText edtid = null;
	TextView tviderror = null;
	EditText edtpass = null;
	EditText edtpasscheck = null;
	TextView tvpasserror = null;

	EditText edtname = null;
	EditText edtorganization = null;
	EditText edtjobtitle = null;
	EditText edtemail = null;

	Button btnjoin = null;
	TextView tvconditions = null;

	@Override
	protected void setView() {
		setView(R.layout.atv_user_join1);
		userJoin1Activity = this;
	}

	@Override
	protected void findView() {
		svmain = (ScrollView)findViewById(R.id.svmain);
		ivback = (ImageView)findViewById(R.id.ivback);
		edtid = (EditText)findViewById(R.id.edtid);
		tviderror = (TextView)findViewById(R.id.tviderror);
		edtpass = (EditText)findViewById(R.id.edtpass);
		edtpasscheck = (EditText)findViewById(R.id.edtpasscheck);
		tvpasserror = (TextView)findViewById(R.id.tvpasserror);
		edtname = (EditText)findViewById(R.id.edtname);
		edtorganization = (EditText)findViewById(R.id.edtorganization);
		edtjobtitle = (EditText)findViewById(R.id.edtjobtitle);
		edtemail = (EditText)findViewById(R.id.edtemail);
		btnjoin = (Button)findViewById(R.id.btnjoin);
		tvconditions = (TextView)findViewById(R.id.tvconditions);
	}

	@Override
	protected void init() {
		mBaseTopTitle.setVisibility(View.GONE);

		// An UnderlineSpan covering the whole label text, from 0 to its length, gives the
		// conditions label a link-like look.
		SpannableString underlineStr = new SpannableString(tvconditions.getText().toString());
		underlineStr.setSpan(new UnderlineSpan(), 0, underlineStr.length(), 0);
		tvconditions.setText(underlineStr);
	}

	@Override
	protected void configureListener() {
		ivback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnjoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = edtid.getText().toString();
				String pass = edtpass.getText().toString();
				String passCheck = edtpasscheck.getText().toString();

				// Checks run in order: empty ID, then either password empty, then mismatch. For
				// example, ID "a" with passwords "x" and "y" reveals the password error and makes
				// no request; only input that passes all three reaches callApi_join.
				if(id.length() == 0){
					Toast.makeText(getContext(),"need input id", Toast.LENGTH_SHORT).show();
				}else if(pass.length() == 0 || passCheck.length() == 0){
					Toast.makeText(getContext(),"need input password", Toast.LENGTH_SHORT).show();
				}else if(!pass.equals(passCheck)){
					tvpasserror.setVisibility(View.VISIBLE);
					// The scroll is posted so that it runs after layout has made room for the
					// newly shown error label.
					svmain.post(new Runnable() {
						@Override
						public void run() {
							svmain.fullScroll(View.FOCUS_UP);
						}
					});
				}else{
					callApi_join();
				}
			}
		});

		tvconditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 홈페이지로 이동
				Intent i = new Intent(getContext(), AtvWebView.class);
				// Opens the in-app web view at the conditions page, with a title for its header.
				i.putExtra("link_url", "https://app-server.example/privacy.html");
				i.putExtra("EXTRAS_TITLE", "Conditions of Use");
				startActivity(i);
			}
		});
	}

	private void callApi_join() {
		// Both error labels are hidden before each attempt so that an error from a previous try
		// does not stay on screen.
		tviderror.setVisibility(View.GONE);
		tvpasserror.setVisibility(View.GONE);

		GPClient client = new GPClient(getContext());
		client.setUri("https://app-server.example/api/v1/user");
		client.addParameter("_method", "POST");
		client.addParameter("app_id", 1);

		// The ID field is sent as "email", the login name, while edtemail goes separately as
		// "user_email"; the last name is sent empty and app_id and admin_level are fixed values.
		client.addParameter("email", edtid.getText().toString());
		client.addParameter("password", edtpass.getText().toString());
		client.addParameter("f_name", edtname.getText().toString());
		client.addParameter("l_name", "");
		client.addParameter("organization", edtorganization.getText().toString());
		client.addParameter("job_title", edtjobtitle.getText().toString());
		client.addParameter("user_email", edtemail.getText().toString());
		client.addParameter("admin_level", 51);

		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean response) {
				LogUtil.d("failedExecute bean : " + response.toString());
				LogUtil.d("failedExecute bean.getHttpStatus() : " + response.getHttpStatus());
				// Status 401 skips the generic toast and instead shows the ID error label,
				// scrolling up so it is visible; any other status shows the system alert, and 400
				// and 500 are also logged under their own messages.
				if(response.getHttpStatus() != 401) Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system), Toast.LENGTH_SHORT).show();
				if(response.getHttpStatus() == 401){
					tviderror.setVisibility(View.VISIBLE);
					svmain.post(new Runnable() {
						@Override
						public void run() {
							svmain.fullScroll(View.FOCUS_UP);
						}
					});
				}else if(response.getHttpStatus() == 400){
					LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
				}else if(response.getHttpStatus() == 500){
					// 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시
					LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
				}else {
					LogUtil.i("마이이벤트 가져오기 기타에러 ");
				}
			}
		});

		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean response) {
				JSONObject ent = (JSONObject) response.get("entity");
				// Logs in right after registration, using the current text of the ID and password
				// fields.
				callApi_login(edtid.getText().toString(), edtpass.getText().toString());
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	private void callApi_login(final String id, final String pw) {
		// Any stored cookie is removed first so that the cookie from this login replaces it.
		SPUtil.getInstance().removeCookie(getContext());

		GPClient client = new GPClient(this);
		client.setUri("https://app-server.example/api/v1/auth/login");
		client.addProgress();
		client.addParameter("_method", "POST");
		client.addParameter("email", id);
		client.addParameter("password", pw);
		client.addParameter("fb_id", "");

		String deviceKey = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
		// A null or empty FCM key is sent as "no_device_key", so device_key is never blank.
		if("".equals(deviceKey) || deviceKey == null) {
			client.addParameter("device_key", "no_device_key");
		} else {
			client.addParameter("device_key", deviceKey);
		}
		client.addParameter("device_type", "1");
		client.addParameter("app_id", 1);

		client.addProgress();
		client.setDecoder(new GJSONDecoder(1));
		client.addHandler(new GFailedHandler() {
			@Override
			public void failedExecute(GBean response) {
				LogUtil.d("failedExecute bean.getHttpStatus() : " + response.getHttpStatus());
				if(response.getHttpStatus() == 401){
					// HttpStatus : 401
					// UserId와 패스워드가 맞지 않는경우
					Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_login_fail), Toast.LENGTH_SHORT).show();
				}else if(response.getHttpStatus() == 410){
					// HttpStatus : 410
					// Email 인증 요청한 유저가 인증처리 안한 경우
					Toast.makeText(getContext(), "Please confirm your e-mail, then log in.", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system), Toast.LENGTH_SHORT).show();
				}
			}
		});
		client.addHandler(new IHttpHandler() {
			@Override
			public GBean handle(GBean response) {
				JSONObject ent = (JSONObject) response.get("entity");
				LogUtil.json(ent);
				// Only a non-empty entity leads to saving the session and closing the screen; a
				// null or empty entity leaves the screen open with no message.
				if (ent != null && ent.length() > 0) {
					// ent에서 데이터를 취득한다.
					int userNumber = JSONUtil.getInteger(ent, "id");
					int level = JSONUtil.getInteger(ent, "admin_level");
					int cate = JSONUtil.getInteger(ent, "category_id");

					// Saves the response cookies, the login flag, the whole entity, the
					// credentials, the user number and the admin level for later use in the app.
					SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[]) response.get("cookies"));
					SPUtil.getInstance().setIsLogin(getBaseContext(), true);
					SPUtil.getInstance().setUserInfo(getBaseContext(), ent);
					SPUtil.getInstance().setUserID(getBaseContext(), id);
					SPUtil.getInstance().setUserPW(getBaseContext(), pw);
					SPUtil.getInstance().setUserNumber(getBaseContext(), userNumber);
					SPUtil.getInstance().setUserLevel(getBaseContext(), level);

					// RESULT_OK tells the launching screen that the user is now registered and
					// signed in.
					setResult(RESULT_OK);
					finish();
				}
				return null;
			}
		});

		GExecutor.getInstance().cancelAndExecute(client);
	}

	/**
	 * Results from any screen started from here are ignored, since this override is empty.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing only when the field still points at this instance means an older instance being
		// destroyed cannot wipe a newer one's reference.
		if (userJoin1Activity == this) userJoin1Activity = null;
	}

}
