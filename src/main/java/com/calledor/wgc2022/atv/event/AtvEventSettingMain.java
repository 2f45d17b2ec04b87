/*
 * Settings screen with two toggles (contact-info visibility and push alarms), a server-reported
 * app version, and a confirmed logout. On start, init copies the stored flags from SPUtil into the
 * selected state of the two ImageViews and requests app info. A toggle tap flips its view first,
 * then callApi_updateUser sends both current selections. A successful response writes the server's
 * values back to SPUtil. Logout clears stored credentials, cancels scheduled alarms through
 * alarmDeleteProcess, then finishes with a result code for the caller.
 */
package com.calledor.wgc2022.atv.event;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.user.AtvUserLoginGate;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.start.AlarmReceiver;
import com.calledor.wgc2022.util.CommonUtil;
import com.calledor.wgc2022.util.DBHelper;
import com.calledor.wgc2022.util.ImageUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * init and every listener dereference the views assigned in findView, so findView has to run
 * before them; the ImageViews' selected state is the only in-memory copy of the two settings.
 */
public class AtvEventSettingMain extends AtvBase {

    LinearLayout llinformation = null;
    ImageView ivinformation = null;

    ImageView ivalarm = null;

    LinearLayout lllogout = null;
    TextView tvversion = null;

    /**
     * Shared by setpopup and setAlert; each call replaces it, and every button listener dismisses
     * whatever dialog the field holds when the button is clicked.
     */
    Dialog dialog = null;

    private DBHelper mDbHelper = null;

    /**
     * Creates the helper on first use and reuses it, so both queries in alarmDeleteProcess go
     * through one instance.
     */
    private DBHelper getDBHelper() {
        if(mDbHelper == null)
            mDbHelper = new DBHelper(AtvEventSettingMain.this);
        return mDbHelper;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_event_setting_main);
    }

    @Override
    protected void findView() {

        llinformation = (LinearLayout)findViewById(R.id.llinformation);
        ivinformation = (ImageView)findViewById(R.id.ivinformation);

        ivalarm = (ImageView)findViewById(R.id.ivalarm);

        lllogout = (LinearLayout)findViewById(R.id.lllogout);

        tvversion = (TextView)findViewById(R.id.tvversion);
    }

    @Override
    protected void init() {

        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText("Setting");

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.ic_arrow_back_white);
        mBtnTopLeftImg.setBackground(null);

        // Users whose stored level is exactly 51 get no visibility row, but ivinformation still
        // receives its stored state below and is still sent by callApi_updateUser.
        if(SPUtil.getInstance().getUserLevel(getContext()) == 51) {
            llinformation.setVisibility(View.GONE);
        }

        boolean is_information = SPUtil.getInstance().getIsInformation(getContext());
        boolean is_on_push = SPUtil.getInstance().getIsOnPush(getContext());
        // Selected means on: information is public and push is enabled. callApi_updateUser later
        // reads these states directly.
        ivinformation.setSelected(is_information);
        ivalarm.setSelected(is_on_push);

        // Fills tvversion when the response arrives; until then the label keeps its layout text.
        callApi_getAppInfo();
    }

    @Override
    protected void configureListener() {

        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        ivalarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean is_on_push_before = ivalarm.isSelected();
                // The flip must happen before the request, because callApi_updateUser reads
                // isSelected() to build its parameters; if the request fails, the view stays
                // flipped while SPUtil keeps the old value.
                ivalarm.setSelected(!is_on_push_before);

                callApi_updateUser();
            }
        });

        ivinformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean is_information_before = ivinformation.isSelected();
                ivinformation.setSelected(!is_information_before);

                // The message depends on the state before the tap: was selected (public) means it
                // is now hidden.
                if(is_information_before)
                    setAlert("Your e-mail, Mobile, contact and SNS information will NOT be shown to others");
                else
                    setAlert("Your e-mail, Mobile, contact and SNS information will be shown to others");

                callApi_updateUser();
            }
        });

        lllogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setpopup();
            }
        });

    }
    /**
     * Builds the logout confirmation; cancel only closes it, and ok starts the logout call and
     * then closes it whatever the outcome.
     */
    private void setpopup() {
        dialog = new Dialog(getContext(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        View view = getLayoutInflater().inflate(R.layout.dialog_popup, null);
        // Fills mDeviceSize, which the width on the next line reads. Example: 1080 px wide at
        // density 3 gives 1080 - 30 = 1050 px.
        getDisplaySize();
        view.setLayoutParams(new LinearLayout.LayoutParams((int)(mDeviceSize[0] - ImageUtil.dipToPixel(getContext(),10)),LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView content = (TextView) view.findViewById(R.id.content);
        TextView cancel = (TextView) view.findViewById(R.id.tvcancel);
        TextView ok = (TextView) view.findViewById(R.id.tvok);

        title.setText("Do you want to logout?");

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 로그아웃
                callApi_logout();
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);

        // A transparent window background lets the layout's own background and the width set above
        // define the visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }


    /**
     * One-button notice that reuses dialog_popup: the message goes into the title view, the
     * content view is left as inflated, and cancel is hidden so only ok remains.
     */
    private void setAlert(String content) {
        dialog = new Dialog(getContext(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        View view = getLayoutInflater().inflate(R.layout.dialog_popup, null);
        getDisplaySize();
        view.setLayoutParams(new LinearLayout.LayoutParams((int)(mDeviceSize[0] - ImageUtil.dipToPixel(getContext(),10)),LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView content2 = (TextView) view.findViewById(R.id.content);
        TextView cancel = (TextView) view.findViewById(R.id.tvcancel);
        TextView ok = (TextView) view.findViewById(R.id.tvok);

        title.setText(content);

        cancel.setVisibility(View.GONE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }


    /**
     * Sends the logout request with a progress indicator. On failure it only logs, with 401
     * treated as already logged out, and stored login data is left untouched.
     */
    private void callApi_logout() {
        GPClient client = new GPClient(this);
        client.setUri("https://event-api.example/api/v1/auth/logout");
        client.addParameter("_method", "GET");

        client.addProgress();

        client.setDecoder(new GJSONDecoder(3));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());	// Http Response Body

                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());	// Http Response Status

                if(bean.getHttpStatus() == 401) {	// Unauthorize exception
                    Log.i("이미 로그아웃처리", "");
                } else if(bean.getHttpStatus() == 400) {	// Http Bad Request
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if(bean.getHttpStatus() == 500) {	// Http Internal Server Error
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean data) {
                // The cleanup order is: clear the session, blank ID and password, set user number
                // to -1, reset INIT_ACCESS_CODE to 0, then cancel alarms. alarmDeleteProcess runs
                // before finish so it can still use this activity as context.
                SPUtil.getInstance().logOut(getContext());
                SPUtil.getInstance().setUserID(getContext(), "");
                SPUtil.getInstance().setUserPW(getContext(), "");
                SPUtil.getInstance().setUserNumber(getContext(), -1);

                SPUtil.getInstance().writeInt(getContext(), "spu.sys", "INIT_ACCESS_CODE", 0);
                alarmDeleteProcess();

                // The caller can recognize logout by this code, which differs from the RESULT_OK
                // set by callApi_updateUser.
                setResult(99990);

                finish();

                LogUtil.d("IHttpHandler bean : " + data.toString());
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }
    /**
     * Deletes the account at the user path built from the stored user number. On success it
     * performs the same cleanup as logout, but it opens AtvUserLoginGate instead of setting a
     * result code.
     */
    private void callApi_withdraw() {
        GPClient client = new GPClient(this);
        client.setUri("https://event-api.example/api/v1/user/"+SPUtil.getInstance().getUserNumber(getContext()));
        client.addParameter("_method", "DELETE");

        client.addProgress();

        client.setDecoder(new GJSONDecoder(3));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());	// Http Response Body

                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());	// Http Response Status

                if(bean.getHttpStatus() == 401) {	// Unauthorize exception
                    Log.i("이미 탈퇴", "");
                } else if(bean.getHttpStatus() == 400) {	// Http Bad Request
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if(bean.getHttpStatus() == 500) {	// Http Internal Server Error
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean data) {

                SPUtil.getInstance().logOut(getContext());
                SPUtil.getInstance().setUserID(getContext(), "");
                SPUtil.getInstance().setUserPW(getContext(), "");
                SPUtil.getInstance().setUserNumber(getContext(), -1);

                SPUtil.getInstance().writeInt(getContext(), "spu.sys", "INIT_ACCESS_CODE", 0);
                alarmDeleteProcess();

                Intent mainIntent = new Intent(getContext(), AtvUserLoginGate.class);
                startActivity(mainIntent);

                finish();

                LogUtil.d("IHttpHandler bean : " + data.toString());
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Fetches app record 1 without a progress indicator. Failures are ignored, so tvversion keeps
     * its previous text.
     */
    private void callApi_getAppInfo() {
        GPClient client = new GPClient(this);
        client.setUri("https://event-api.example/api/v1/app/" + "1");
        client.addParameter("_method", "GET");

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {

            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean data) {
                // Reads version_android from the response entity and shows it as returned by the
                // server.
                JSONObject entity = (JSONObject)data.get("entity");
                String version = JSONUtil.getString(entity, "version_android");
                String url = JSONUtil.getString(entity, "href_android");
                LogUtil.d("version_android : " + version);
                String curversion = CommonUtil.getCurrentVersion(getContext());
                tvversion.setText(version);
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }


    /**
     * Sends both flags on every tap, not only the one that changed, so the server always gets the
     * full current state of the two views.
     */
    private void callApi_updateUser() {
        GPClient client = new GPClient(this);
        client.setUri("https://event-api.example/api/v1/user/" + "update_user_info");
        client.addParameter("_method", "PUT");
        // The server fields are inverted relative to the views: selected sends 0 and unselected
        // sends 1. Example: alarm on and info off send is_alarm_off=0 and is_public=1.
        client.addParameter("is_alarm_off", ivalarm.isSelected() ? 0 : 1);	// 알림센터, 1 uncheck, 0 check
        client.addParameter("is_public", ivinformation.isSelected() ? 0 : 1);	// 정보공개, 1 uncheck, 0 check

        client.addProgress();

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());

                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

                if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object entity, int code, String message, JSONObject body) {
                // Stores the returned user entity, then re-derives both local flags from it: a
                // value of 0 means on, so the server's reply, not the view, becomes the stored
                // state.
                JSONObject json = (JSONObject) entity;
                SPUtil.getInstance().setUserInfo(getContext(), json);
                // 알림센터, 1 uncheck, 0 check
                SPUtil.getInstance().setIsOnPush(getContext(), JSONUtil.getInteger(json, "is_alarm_off") == 0);
                SPUtil.getInstance().setIsInformation(getContext(), JSONUtil.getInteger(json, "is_public") == 0);
                // Tells the caller the settings changed; a later logout in the same session
                // replaces this with 99990.
                setResult(RESULT_OK);
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Cancels the system alarm for each schedule the database reports as having an active alarm
     * (status above 0). It does not change the database rows.
     */
    public void alarmDeleteProcess() {
        JSONArray alarmList = getDBHelper().getMyScheduleAlarmList();
        if(alarmList.length() > 0) {
            try {
                for(int i = 0; i < alarmList.length(); i++) {
                    JSONObject alarm = (JSONObject) alarmList.get(i);
                    // A row without an id yields 0, which is then used as both the lookup key and
                    // the request code.
                    int schedule_id = JSONUtil.getInteger(alarm, "id", 0);

                    int alarm_status = getDBHelper().getScheduleAlarm(JSONUtil.getInteger(alarm, "id", 0));
                    if(alarm_status > 0) {
                        try {
                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                            Intent intent = new Intent(AtvEventSettingMain.this, AlarmReceiver.class);
                            intent.putExtra("type", "alarm");
                            intent.putExtra("schedule_id", schedule_id);

                            // Android matches PendingIntents by component and request code and
                            // ignores extras, so schedule_id as the request code is what selects
                            // this schedule's alarm. It has to equal the code used when the alarm
                            // was set.
                            PendingIntent sender = PendingIntent.getBroadcast(AtvEventSettingMain.this, schedule_id, intent, 0);
                            alarmManager.cancel(sender);

                        } catch (Exception e) {
                            android.util.Log.e("알람 등록 취소 에러 ", e.toString());
                        }

                    }

                }
            } catch (Exception e) {
                Log.e("알람제거 에러 ", e.toString());
            }
        }
    }
}
