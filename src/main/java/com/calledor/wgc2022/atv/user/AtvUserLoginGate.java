/*
 * Runs a login screen that sends an id and password to the service login endpoint and, on success,
 * saves the response, cookies and credentials through SPUtil. It then opens the agreement screen
 * or the main screen depending on is_agree, and closes itself. callApi_login_sysforu is a second
 * entry into the same flow: it checks the credentials against the conference user API and keeps
 * the returned profile in sys_user_info. If the service login that follows fails with status 411
 * while that profile is set, callApi_create_sysforu creates the account from it and logs in again.
 * The visitor button starts AtvUserLogin for a result, and onActivityResult routes from the stored
 * user info the same way.
 */
package com.calledor.wgc2022.atv.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.AtvWebView;
import com.calledor.wgc2022.atv.module.AtvAgree;
import com.calledor.wgc2022.atv.module.AtvAppMain;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.DBHelper;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;

import java.net.HttpURLConnection;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvUserLoginGate extends AtvBase {
    /**
     * Points at the running instance; set in onCreate and cleared in onDestroy.
     */
    public static AtvUserLoginGate userLoginGateActivity;

    Button btnok = null;
    EditText edtid = null;
    EditText edtpass = null;
    TextView tvfind = null;
    ImageView ivcheckbox = null;
    Button btnvisitor = null;
    TextView tvconditions = null;
    TextView tverror = null;

    /**
     * Profile JSON from the conference user API, set only when its return_msg is "OK". While it is
     * set, a 411 from the service login creates an account instead of showing the error label.
     */
    private JSONObject sys_user_info = null;
    private boolean mIsInit = true;

    private DBHelper mDbHelper = null;
    /**
     * Creates the DBHelper on the first call and returns the same instance afterwards.
     */
    private DBHelper getDBHelper() {
        if (mDbHelper == null)
            mDbHelper = new DBHelper(this);
        return mDbHelper;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userLoginGateActivity = AtvUserLoginGate.this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if the field still points at this instance, so destroying an older instance
        // does not wipe a newer one's reference.
        if (userLoginGateActivity == this) userLoginGateActivity = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /* 뷰 세팅 */
    @Override
    protected void setView() {
        setView(R.layout.atv_user_login_gate);
    }

    /* 뷰 위젯 찾기 */
    @Override
    protected void findView() {
        btnok = (Button) findViewById(R.id.btnok);
        edtid = (EditText) findViewById(R.id.edtid);
        edtpass = (EditText) findViewById(R.id.edtpass);
        tvfind = (TextView) findViewById(R.id.tvfind);
        ivcheckbox = (ImageView) findViewById(R.id.ivcheckbox);
        btnvisitor = (Button) findViewById(R.id.btnvisitor);
        tvconditions = (TextView) findViewById(R.id.tvconditions);
        tverror = (TextView) findViewById(R.id.tverror);
    }

    /* 초기화 */
    @Override
    protected void init() {
        // Hides the title bar supplied by AtvBase for this screen.
        mBaseTopTitle.setVisibility(View.GONE);

        // Starts disabled because both fields start empty; the text watchers in configureListener
        // turn it on once both have text.
        btnok.setEnabled(false);

        // Copies the conditions text into a SpannableString so an underline can cover its full
        // length; the click on this view is set in configureListener.
        SpannableString spanned = new SpannableString( tvconditions.getText().toString() );
        spanned.setSpan(new UnderlineSpan(), 0, spanned.length(), 0);
        tvconditions.setText(spanned);

        // Two ranges of the find-account text become black clickable links that both open the
        // account page. Span ends are exclusive, so 12 to 14 covers two characters and 18 to 26
        // covers eight. The text must be at least 26 characters long, or setSpan throws
        // IndexOutOfBoundsException.
        SpannableStringBuilder sp = new SpannableStringBuilder(tvfind.getText().toString());
        sp.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View tv) {
                webview_Account();
            }

        }, 12, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.BLACK), 12, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        sp.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View tv) {
                webview_Account();
            }

        }, 18, 26, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.BLACK), 18, 26, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        tvfind.setText(sp);
        // Without LinkMovementMethod the ClickableSpans are drawn but taps on them are never
        // delivered.
        tvfind.setMovementMethod(new LinkMovementMethod());
    }

    /* 리스너 설정 */
    @Override
    protected void configureListener() {

        // Both watchers run the same check on every edit to either field. Example: id "a" and an
        // empty password keep the button disabled, and typing one password character enables it.
        // The lengths are not trimmed, so a single space counts as filled.
        edtid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after){

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count){

                String edtid2 = edtid.getText().toString();
                String edtpass2 = edtpass.getText().toString();

                if (edtid2.length() > 0 && edtpass2.length() > 0) {
                    btnok.setEnabled(true);
                } else {
                    btnok.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged (Editable s){

            }
        });

        edtpass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after){

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count){

                String edtid2 = edtid.getText().toString();
                String edtpass2 = edtpass.getText().toString();

                if (edtid2.length() > 0 && edtpass2.length() > 0) {
                    btnok.setEnabled(true);
                } else {
                    btnok.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged (Editable s){

            }
        });

        btnok.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads both fields again at click time and passes them untrimmed to the
                        // login request.
                        String edtid2 = edtid.getText().toString();
                        String edtpass2 = edtpass.getText().toString();

                        callApi_login( edtid2, edtpass2 );

                    }
                }
        );

        btnvisitor.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(getContext(), AtvUserLogin.class);
                        // Request code 100 is matched in onActivityResult; any other code goes to
                        // the superclass.
                        startActivityForResult(it, 100);
                    }
                }
        );

        ivcheckbox.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the selected state like a checkbox; the login success handler
                        // reads it and stores it with setIsLogin.
                        ivcheckbox.setSelected( !ivcheckbox.isSelected() );
                    }
                }
        );

        tvconditions.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), AtvWebView.class);
                        intent.putExtra("link_url", "https://service.example/privacy.html");
                        intent.putExtra("EXTRAS_TITLE", "Conditions of Use");
                        startActivity(intent);
                    }
                }
        );
    }

    /**
     * Called from both clickable spans set up in init.
     */
    private void webview_Account(){
        Intent intent = new Intent(getContext(), AtvWebView.class);
        intent.putExtra("link_url", "https://www.conference.example/portal/mypage/password_forget.php");
        intent.putExtra("EXTRAS_TITLE", "Find Your Account");
        startActivity(intent);
    }


    /* 로그인 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK for request 100 moves on; any other result code for 100 leaves this
        // screen open.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                LogUtil.i("onActivityResult, 로그인 성공후");

                // Reads is_agree from the user info JSON held by SPUtil. A value of 0 opens
                // AtvAgree, any other value opens AtvAppMain, and finish then removes this screen
                // from the back stack.
                int isagree = JSONUtil.getInteger(SPUtil.getInstance().getUserInfo(getContext()), "is_agree");

                if(isagree == 0) {
                    /* 약관동의 페이지로 이동 */
                    Intent intent = new Intent(getContext(), AtvAgree.class);
                    startActivity(intent);

                } else {
                    /* 메인페이지로 이동 */
                    Intent intent = new Intent(getContext(), AtvAppMain.class);
                    startActivity(intent);
                }
                finish();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            LogUtil.i("onActivityResult else" + data);
        }
    }


    private void callApi_login_sysforu(final String id, final String pw) {
        // Hides any earlier error before the new request; the failure handler and a return_msg
        // other than "OK" show it again.
        tverror.setVisibility(View.GONE);

        GPClient c = new GPClient(this);
        // The id and password are URL-encoded so characters such as "&" or "=" do not split the
        // query string.
        c.setUri("https://conference.example/api/user/user.php?user_id="+Uri.encode(id)+"&user_pw="+Uri.encode(pw));

        c.addParameter("_method", "GET");

        c.addProgress();
        /* API 요청 데이터 형식 지정 */
        c.setDecoder(new GJSONDecoder(1));
        /* API 요청 실패시 핸들러 */
        c.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                // The label is shown for every failure; the status branches below only log.
                tverror.setVisibility(View.VISIBLE);

                if (bean.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    LogUtil.i("마이이벤트 가져오기 실패 401에러");


                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을시 : 400");

                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을시 : 500");

                } else {
                    LogUtil.i("마이이벤트 가져오기 기타에러 ");

                }
            }
        });

        /* API 결과 핸들러 */
        c.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(final GBean bean) {
                // The entity is the JSON object decoded by GJSONDecoder; success requires
                // return_msg to equal "OK" exactly, case-sensitive.
                JSONObject result = (JSONObject) bean.get("entity");

                LogUtil.d("result : " + result.toString() );

                String return_msg = JSONUtil.getString(result, "return_msg");
                if( return_msg.equals("OK") ) {

                    /* login cookie */
                    SPUtil.getInstance().setCookie(getBaseContext(),
                            (Cookie[]) bean.get("cookies"));

                    // Kept so that a 411 from the following service login can create the account
                    // from this profile.
                    sys_user_info = result;

                    // Logs in to the service with the fixed password string rather than pw;
                    // callApi_create_sysforu registers the same string, so the retry after account
                    // creation uses matching credentials.
                    callApi_login(id, "PASSWORD_PLACEHOLDER");

                } else {
                    // 로그인 실패
                    tverror.setVisibility(View.VISIBLE);
                }

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(c);
    }



    private void callApi_login(final String id, final String pw) {

        /* login cookie 초기화 */;
        // Removes stored cookies first; the success handler then stores the cookies from this
        // response.
        SPUtil.getInstance().removeCookie(getBaseContext());

        GPClient c = new GPClient(this);
        c.setUri("https://service.example/api/v1/auth/login");
        /* 강제로 POST 방식으로 요청 */
        c.addParameter("_method", "POST");
        c.addParameter("email", id);
        c.addParameter("password", pw);
        String deviceFCMkey = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
        // A null or empty push key is sent as "not_push_key", so device_key is never empty.
        if( deviceFCMkey == null || deviceFCMkey.equals("") ) {
            deviceFCMkey = "not_push_key";
        }
        c.addParameter("device_key", deviceFCMkey);
        c.addParameter("device_type", "1");
        c.addParameter("app_id", 1); // app 구분자

        c.addProgress();
        /* API 요청 데이터 형식 지정 */
        c.setDecoder(new GJSONDecoder(1));
        /* API 요청 실패시 핸들러 */
        c.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                // Shows the error for every failure except a 411 while sys_user_info is set.
                // Example: a 411 with no profile shows the error and does nothing else, while a
                // 411 with a profile hides nothing and starts account creation.
                if (bean.getHttpStatus() != 411 || sys_user_info == null) tverror.setVisibility(View.VISIBLE);

                if (bean.getHttpStatus() == 411) {
                    if( sys_user_info != null) {
                        callApi_create_sysforu();

                    }
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을시 : 400");

                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을시 : 500");

                }
            }
        });

        /*API 결과 핸들러 */
        c.addHandler(new GResultHandler() {
            @Override
            public GBean result(final GBean bean, Object entity, int code, String message, JSONObject json) {

                JSONObject result = (JSONObject) entity;
                // The id and admin_level fields are read as integers and stored below as the user
                // number and user level.
                int pno = JSONUtil.getInteger(result, "id");
                int lv = JSONUtil.getInteger(result, "admin_level");
                LogUtil.d("GResultHandler json : " + result.toString() );
                LogUtil.d("login success : " + ivcheckbox.isSelected() );

                /* login cookie */
                SPUtil.getInstance().setCookie(getBaseContext(),
                        (Cookie[]) bean.get("cookies"));

                // Saves the checkbox state as the login flag, then the response JSON, the id, the
                // password as passed to this method, the user number and the level.
                SPUtil.getInstance().setIsLogin(getBaseContext(), ivcheckbox.isSelected());
                SPUtil.getInstance().setUserInfo(getBaseContext(), result );
                SPUtil.getInstance().setUserID(getBaseContext(), id);
                SPUtil.getInstance().setUserPW(getBaseContext(), pw);
                SPUtil.getInstance().setUserNumber(getBaseContext(), pno);
                SPUtil.getInstance().setUserLevel(getBaseContext(), lv);

                // Routes the same way as onActivityResult: is_agree 0 opens the agreement screen,
                // anything else opens the main screen. finish then closes this gate.
                int isargee = JSONUtil.getInteger(result, "is_agree");

                if(isargee == 0) {
                    /* 약관동의 페이지로 이동 */
                    Intent intent = new Intent(getContext(), AtvAgree.class);
                    startActivity(intent);

                } else {
                    /* 메인페이지로 이동 */
                    Intent intent = new Intent(getContext(), AtvAppMain.class);
                    startActivity(intent);
                }

                finish();

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(c);
    }


    private void callApi_create_sysforu() {
        // Read before the result handler clears sys_user_info; the handler captures it for the
        // retry login.
        final String id = JSONUtil.getString(sys_user_info, "user_id");

        /* login cookie 초기화 */;
        SPUtil.getInstance().removeCookie(getBaseContext());

        GPClient c = new GPClient(this);
        c.setUri("https://service.example/api/v1/user/insert_user");
        /* 강제로 POST 방식으로 요청 */
        c.addParameter("_method", "POST");
        c.addParameter("user_id", id);
        // Uses the same fixed password string that callApi_login_sysforu passes to callApi_login,
        // so the retry after creation can match.
        c.addParameter("password", "PASSWORD_PLACEHOLDER");
        c.addParameter("user_group", JSONUtil.getString(sys_user_info, "user_group") );
        c.addParameter("position", JSONUtil.getString(sys_user_info, "position") );
        c.addParameter("f_name", JSONUtil.getString(sys_user_info, "f_name") );
        c.addParameter("l_name", JSONUtil.getString(sys_user_info, "l_name") );
        c.addParameter("user_email", JSONUtil.getString(sys_user_info, "user_email") );
        c.addParameter("phone", JSONUtil.getString(sys_user_info, "phone") );
        c.addParameter("organization", JSONUtil.getString(sys_user_info, "organization") );
        c.addParameter("job_title", JSONUtil.getString(sys_user_info, "job_title") );
        c.addParameter("country", JSONUtil.getString(sys_user_info, "country") );
        c.addParameter("user_photo", JSONUtil.getString(sys_user_info, "user_photo") );
        c.addParameter("is_delete", 0);

        /* API 요청 데이터 형식 지정 */
        c.setDecoder(new GJSONDecoder(1));
        /* API 요청 실패시 핸들러 */
        c.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                // Failures here only log. The error label stays as the 411 path left it, hidden,
                // and sys_user_info remains set.
                if (bean.getHttpStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {

                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을시 : 400");

                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을시 : 500");

                }
            }
        });

        /*API 결과 핸들러 */
        c.addHandler(new GResultHandler() {
            @Override
            public GBean result(final GBean bean, Object entity, int code, String message, JSONObject json) {

                JSONObject result = (JSONObject) entity;

                // Clearing the profile before the retry means that a second 411 shows the error
                // instead of creating the account again, so the create-and-retry cycle runs at
                // most once per profile.
                sys_user_info = null;

                // Retries the service login with the id from the profile and the password just
                // registered, which leads to the usual success routing.
                callApi_login(id, "PASSWORD_PLACEHOLDER");

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(c);
    }
}
