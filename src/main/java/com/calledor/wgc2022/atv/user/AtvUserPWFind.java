/*
 * Requests a password-reset email for an address the user types. The confirm button is enabled
 * only while the email field has at least one character. Tapping it posts the address to the reset
 * endpoint. The outcome is shown as a toast: a confirmation on success, a "does not exist" message
 * for status 411 and a generic system alert for other failures.
 */
package com.calledor.wgc2022.atv.user;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;

import org.json.JSONArray;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvUserPWFind extends AtvBase {


    ImageView ivback;
    EditText edtemail;
    TextView tverror;
    Button btnok;

    @Override
    protected void setView() {
        setView(R.layout.atv_user_pw_find);
    }

    @Override
    protected void findView() {
        ivback = (ImageView) findViewById(R.id.ivback);
        edtemail = (EditText) findViewById(R.id.edtemail);
        tverror = (TextView) findViewById(R.id.tverror);
        btnok = (Button) findViewById(R.id.btnok);
    }

    @Override
    protected void init() {

        // The shared top title is hidden; this layout supplies its own back image, wired to finish
        // the activity.
        mBaseTopTitle.setVisibility(View.GONE);

        // Starts disabled because the email field is empty and the watcher only fires on later
        // edits.
        btnok.setEnabled(false);


    }

    @Override
    protected void configureListener() {

        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = edtemail.getText().toString();
                callApi_findEmail(email);
            }
        });

        edtemail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any non-empty text enables the button; the address format is not checked before
                // sending.
                if (edtemail.getText().toString().length() > 0) {

                    btnok.setEnabled(true);

                } else {
                    btnok.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void callApi_findEmail(String email) {

        GPClient client = new GPClient(this);
        String uri = "https://service.example/api/v1/user/send_password_reset_email";
        client.setUri(uri);
        client.addProgress();

        // The request is marked as POST through the "_method" parameter, with the typed email as
        // its only other field.
        client.addParameter("_method", "POST");
        client.addParameter("email", email);

        client.setDecoder(new GJSONDecoder(2));

        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean param) {
                // The generic system toast is shown for every failure except 411, so a 400 or 500
                // still produces that toast; 500 is also logged.
                if (param.getHttpStatus() != 411) Toast.makeText(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system), Toast.LENGTH_SHORT).show();

                if (param.getHttpStatus() == 411) {
                    Toast.makeText(getContext(), "Registered ID does not exist.", Toast.LENGTH_SHORT).show();
                } else if (param.getHttpStatus() == 400) {


                } else if (param.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }

            }
        });

        client.addHandler(new IHttpHandler() {

            @Override
            public GBean handle(GBean param) {



                JSONArray resp = (JSONArray) param.get("entity");



                // Success is reported with a fixed toast; the returned entity does not affect what
                // the user sees.
                Toast.makeText(getContext(), "We have forwarded the content to that email.", Toast.LENGTH_SHORT).show();







                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);

    }


}
