/*
 * Login screen. The OK button stays disabled until both the id and password fields hold text. A
 * tap posts both to the login API together with the device push key. On success it saves the
 * session cookies, the login flag, the user info, id, password, user number and level in SPUtil,
 * then finishes with RESULT_OK. On a failed status it shows the error text. Sign-up is started for
 * a result, and a completed sign-up also ends this screen with RESULT_OK. The find-id and
 * find-password screens are started without a result.
 */
package com.calledor.wgc2022.atv.user;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

/**
 * 방문자 로그인 (로그인 게이트의 visitor 버튼, requestCode 100)
 * 게이트와 같이 로그인하고 같은 정보를 저장한 뒤 RESULT_OK 로 돌아간다.
 */
public class AtvUserLogin extends AtvBase {

    ImageView ivback = null;
    EditText edtid = null;
    EditText edtpass = null;
    TextView tverror = null;
    Button btnok = null;
    Button btnjoin = null;
    Button btnFindId = null;
    Button btnFindPw = null;

    /* 뷰 세팅 */
    @Override
    protected void setView() {
        setView(R.layout.atv_user_login);
    }

    /* 뷰 위젯 찾기 */
    @Override
    protected void findView() {
        ivback = (ImageView) findViewById(R.id.ivback);
        edtid = (EditText) findViewById(R.id.edtid);
        edtpass = (EditText) findViewById(R.id.edtpass);
        tverror = (TextView) findViewById(R.id.tverror);
        btnok = (Button) findViewById(R.id.btnok);
        btnjoin = (Button) findViewById(R.id.btnjoin);
        btnFindId = (Button) findViewById(R.id.button1);
        btnFindPw = (Button) findViewById(R.id.button2);
    }

    /* 초기화 */
    @Override
    protected void init() {
        mBaseTopTitle.setVisibility(View.GONE);

        // OK starts disabled because the watcher only reacts to edits; without this line an empty
        // form could be submitted before the first keystroke.
        btnok.setEnabled(false);
    }

    /* 리스너 설정 */
    @Override
    protected void configureListener() {
        // One watcher serves both fields and rechecks both lengths on every change. For example,
        // id "a" with an empty password keeps OK disabled until a password character is typed.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnok.setEnabled(edtid.getText().length() > 0 && edtpass.getText().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        edtid.addTextChangedListener(watcher);
        edtpass.addTextChangedListener(watcher);

        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callApi_login(edtid.getText().toString(), edtpass.getText().toString());
            }
        });

        btnjoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that onActivityResult can pass a completed sign-up back
                // as this screen's own RESULT_OK.
                startActivityForResult(new Intent(getContext(), AtvUserJoin1.class), AtvUserJoin1.REQ_CODE);
            }
        });

        btnFindId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), AtvUserFindID.class));
            }
        });

        btnFindPw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), AtvUserPWFind.class));
            }
        });
    }

    /* 회원가입 후 로그인까지 끝나면 게이트로 돌아간다 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other outcome from sign-up, such as the user backing out, leaves the login form
        // open.
        if (requestCode == AtvUserJoin1.REQ_CODE && resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /* 로그인 */
    private void callApi_login(final String id, final String pw) {
        // Hides the error shown by a previous attempt before the new request starts.
        tverror.setVisibility(View.GONE);

        /* login cookie 초기화 */
        SPUtil.getInstance().removeCookie(getBaseContext());

        // Built with the default success status of 200, so any other status, or 0 when there is no
        // response, goes to the failed handler.
        GPClient c = new GPClient(this);
        c.setUri("https://service.example/api/v1/auth/login");
        // Sent as a plain form field. GPClient sends every request without a "_method" of GET as a
        // POST form.
        c.addParameter("_method", "POST");
        c.addParameter("email", id);
        c.addParameter("password", pw);
        String deviceFCMkey = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
        // A missing or empty push key is replaced by "not_push_key", so device_key is never sent
        // blank.
        if (deviceFCMkey == null || deviceFCMkey.equals("")) {
            deviceFCMkey = "not_push_key";
        }
        c.addParameter("device_key", deviceFCMkey);
        c.addParameter("device_type", "1");
        c.addParameter("app_id", 1);

        c.addProgress();
        // Decoder type 1 puts the body's "entity" object into the bean, and that is what result
        // casts to JSONObject.
        c.setDecoder(new GJSONDecoder(1));
        // The failed handler is added first and returns null on a non-success status, which ends
        // the chain. So the result handler only sees successful responses.
        c.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                tverror.setVisibility(View.VISIBLE);
            }
        });

        c.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object entity, int code, String message, JSONObject json) {
                JSONObject result = (JSONObject) entity;

                // These are the cookies that GPClient.connect later joins into the Cookie header
                // of every request.
                SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[]) bean.get("cookies"));
                SPUtil.getInstance().setIsLogin(getBaseContext(), true);
                SPUtil.getInstance().setUserInfo(getBaseContext(), result);
                SPUtil.getInstance().setUserID(getBaseContext(), id);
                SPUtil.getInstance().setUserPW(getBaseContext(), pw);
                SPUtil.getInstance().setUserNumber(getBaseContext(), JSONUtil.getInteger(result, "id"));
                // Both numbers come from the entity's "id" and "admin_level" fields.
                SPUtil.getInstance().setUserLevel(getBaseContext(), JSONUtil.getInteger(result, "admin_level"));

                setResult(RESULT_OK);
                finish();

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(c);
    }
}
