/*
 * Lets a signed-in user change their password on a screen with three fields: the current password,
 * the new password and a repeat of it. Every edit re-runs checkInput. The submit button is enabled
 * only while the current password matches the stored one and both new entries agree. Alerts appear
 * when a field loses focus. Submitting sends a PUT-style request that resends the cached profile
 * fields from mUserInfo with the new password, saves that password locally on success, then closes
 * the screen after the user dismisses the confirmation.
 */
package com.calledor.wgc2022.atv.user;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class AtvUserPWEdit extends AtvBase {


    private EditText mEdtPW0    = null;
    private EditText mEdtPW1    = null;
    private EditText mEdtPW2    = null;

    private Button mBtnEdit     = null;

    /**
     * Profile snapshot read in init and used only to fill the unchanged fields of the update
     * request, so init must run before the button can be clicked.
     */
    private JSONObject mUserInfo = null;

    @Override
    protected void setView() {
        setView(R.layout.atv_user_pw_edit);
    }

    @Override
    protected void findView() {

        mEdtPW0  = (EditText) findViewById(R.id.edtPW0);
        mEdtPW1  = (EditText) findViewById(R.id.edtPW1);
        mEdtPW2  = (EditText) findViewById(R.id.edtPW2);

        mBtnEdit    = (Button) findViewById(R.id.btnEdit);


    }

    @Override
    protected void init() {


        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_change_pw));

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        mBtnTopLeftImg.setBackground(null);


        // The snapshot is taken once, so profile changes made elsewhere while this screen is open
        // are not reflected in the request.
        mUserInfo = SPUtil.getInstance().getUserInfo(getContext());

        mEdtPW0.setHint(LangUtil.getStringFromRes(this, R.string.hint_password));
        mEdtPW1.setHint(LangUtil.getStringFromRes(this, R.string.hint_password));
        mEdtPW2.setHint(LangUtil.getStringFromRes(this, R.string.hint_password));

        // Runs once with the fields still empty, so the submit button starts disabled.
        checkInput();



    }



    @Override
    protected void configureListener() {

        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    // Each of the three watchers recomputes the button state after every change, so the button
    // follows typing in any field.
    mEdtPW0.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkInput();
        }
    });

        mEdtPW1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkInput();
            }
        });

        mEdtPW2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkInput();
            }
        });


    // Focus-loss checks give feedback with alerts, while checkInput only gates the button; the two
    // run independently.
    mEdtPW0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                validatePW0();
            }
        }
    });

        mEdtPW1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePW1(mEdtPW1.getText().toString());
                }
            }
        });

        mEdtPW2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The match check against the repeat field runs only when the new password is
                    // non-empty, so an empty new password yields one alert instead of two.
                    if(validatePW1(mEdtPW1.getText().toString())) {
                        validatePW2();
                    }

                }
            }
        });

    mBtnEdit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            callApi_updateUser();
        }
    });

    }

    /**
     * Returns false and alerts if the field is empty or differs from the locally stored password;
     * on a mismatch it also clears the field, which in turn re-triggers checkInput through the
     * watcher.
     */
    private boolean validatePW0() {

        /* [ validate ] 기존 비밀번호 검증 */

        String userPW  = SPUtil.getInstance().getUserPW(getContext());
        if (FormatUtil.isNullorEmpty(mEdtPW0.getText().toString())) {
            new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.hint_password));
            return false;
        }
        if (!userPW.equals(mEdtPW0.getText().toString())) {
            new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.pw_wrong));
            mEdtPW0.setText("");


            return false;
        }

        return true;
    }

    /**
     * The check reads mEdtPW1 directly, so its result depends only on that field being non-empty;
     * length rules live in checkInput.
     */
    private boolean validatePW1(String pw) {

        /* [ validate ] 신규비밀번호 검증 */

        if (FormatUtil.isNullorEmpty(mEdtPW1.getText().toString())) {
            new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.pw_whole_input));

            return false;
        }


        return true;
    }

    /**
     * Compares the two new-password fields after trimming, so "abc123 " and "abc123" pass here
     * although checkInput, which does not trim, still keeps the button disabled; on a mismatch
     * both fields are cleared.
     */
    private boolean validatePW2() {

        /* [ validate ] 신규비밀번호확인 검증 */

        if (!mEdtPW1.getText().toString().trim().equals(mEdtPW2.getText().toString().trim())) {
            new Alert().showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_non_equals_pw));
            mEdtPW1.setText("");
            mEdtPW2.setText("");

            return false;
        }

        return true;
    }

    /**
     * The button is enabled only if all three fields have at least 6 characters and the current
     * password equals the stored one exactly, and the new password equals its repeat exactly.
     * Example: stored "pass99", fields "pass99", "newpw12", "newpw12" enables it; changing the
     * repeat to "newpw1" disables it.
     */
    private void checkInput() {

        String userPW  = SPUtil.getInstance().getUserPW(this);

        boolean result = true;
        int count0 = mEdtPW0.getText().toString().length();
        int count1 = mEdtPW1.getText().toString().length();
        int count2 = mEdtPW2.getText().toString().length();


        result &= !FormatUtil.isNullorEmpty(mEdtPW0.getText().toString());
        result &= !FormatUtil.isNullorEmpty(mEdtPW1.getText().toString());
        result &= !FormatUtil.isNullorEmpty(mEdtPW2.getText().toString());
        result &= !(count0 < 6);
        result &= !(count1 < 6);
        result &= !(count2 < 6);

        result &= userPW.equals(mEdtPW0.getText().toString());
        result &= mEdtPW1.getText().toString().equals(mEdtPW2.getText().toString());

        mBtnEdit.setEnabled(result);

    }

    private void callApi_updateUser() {

        GPClient client = new GPClient(this);

        // The target is built from the stored user number, so it addresses the account currently
        // saved in preferences.
        String uri = "https://service.example/api/v1/user/" + SPUtil.getInstance().getUserNumber(getContext());
        client.setUri(uri);
        // The update is sent with a "_method" value of PUT rather than as a separate HTTP verb,
        // and the profile fields are resent alongside the password, unchanged from the snapshot.
        client.addParameter("_method"           , "PUT");
        client.addParameter("name"              , JSONUtil.getString(mUserInfo,"name"));
        client.addParameter("name_en"           , JSONUtil.getString(mUserInfo,"name_en"));
        client.addParameter("country"           , JSONUtil.getString(mUserInfo,"country"));
        client.addParameter("institution"       , JSONUtil.getString(mUserInfo,"institution"));
        client.addParameter("institution_en"    , JSONUtil.getString(mUserInfo,"institution_en"));
        client.addParameter("position"          , JSONUtil.getString(mUserInfo,"position"));
        client.addParameter("position_en"       , JSONUtil.getString(mUserInfo,"position_en"));
        client.addParameter("greeting"          , JSONUtil.getString(mUserInfo,"greeting"));
        client.addParameter("greeting_en"       , JSONUtil.getString(mUserInfo,"greeting_en"));
        client.addParameter("introduction"      , JSONUtil.getString(mUserInfo,"introduction"));
        client.addParameter("introduction_en"   , JSONUtil.getString(mUserInfo,"introduction_en"));
        client.addParameter("password"          , mEdtPW1.getText().toString());

        client.addProgress();
        client.setDecoder(new GJSONDecoder(1));

        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean param) {
                LogUtil.d("failedExecute bean : " + param.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + param.getHttpStatus());
                // Each handled status (401, 400, 500) gets its own toast, and any other failure
                // falls back to the generic system alert.
                if(param.getHttpStatus()==401) {
                    Alert.toastLong(getContext(), "로그인 이후에 이용 바랍니다.");
                } else if(param.getHttpStatus()==400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                } else if(param.getHttpStatus()==500) {
                    Alert.toastLong(getContext(), "이메일이 중복됩니다. 다시 시도해 주십시오. ");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }

            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object entity, int code, String message, JSONObject json) {

                JSONObject jRes = (JSONObject) entity;
                LogUtil.d("GResultHandler userNumber : " + JSONUtil.getInteger(jRes, "id"));

                // The stored password is updated only after the server accepts the change, so
                // later current-password checks compare against the new value.
                SPUtil.getInstance().setUserPW(getContext(),  mEdtPW1.getText().toString());

                Alert mAlert = new Alert();
                // Closing the confirmation dialog finishes the activity, so the screen stays open
                // until the user acknowledges the success message.
                mAlert.setOnCloseListener(new Alert.OnCloseListener(){
                    @Override
                    public void onClose(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                mAlert.showAlert(getContext(), LangUtil.getStringFromRes(getContext(), R.string.edit_ok1));




                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);


    }


}
