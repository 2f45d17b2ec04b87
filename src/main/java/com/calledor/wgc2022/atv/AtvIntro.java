/*
 * Launch screen that prepares local state and then routes the user to login, the agreement screen
 * or the main screen. On creation it loads the saved language, records any deep-link "url" query
 * parameter, syncs the FCM token into preferences and rebuilds local schedule alarms from the
 * database. After a 200 ms delay it checks connectivity and registers a repeating broadcast. The
 * rest runs as a chain of callbacks: network check, an optional Wi-Fi notice, the app info
 * request, a version comparison, then either an update dialog or the login decision, which may
 * auto-login and fetch the event list before choosing the next screen. scheme_url and is_scheme
 * are shared state forwarded as extras to whichever login, agreement or main screen is started,
 * and those paths finish this activity.
 */
package com.calledor.wgc2022.atv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.module.AtvAgree;
import com.calledor.wgc2022.atv.module.AtvAppMain;
import com.calledor.wgc2022.atv.user.AtvUserLoginGate;
import com.calledor.wgc2022.common.Constants;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.start.AlarmReceiver;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.CommonUtil;
import com.calledor.wgc2022.util.DBHelper;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvIntro extends Activity {
    /**
     * Created lazily by getDBHelper; alarmDeleteAddProcess reads this field directly, so
     * getDBHelper must have run before it.
     */
    private DBHelper mDbHelper = null;
    private ImageView mImgLoading = null;

    // scheme --------------------
    private String scheme_url = "";
    /**
     * True only for an ACTION_VIEW launch; always forwarded as an extra, even when scheme_url is
     * empty.
     */
    private boolean is_scheme = false;
    // --------------------------

    String ImgFileName = "";

    /**
     * Returns the shared helper, creating it on first use, so repeated calls reuse one instance.
     */
    private DBHelper getDBHelper() {
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(this);
        }
        
        return mDbHelper;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.atv_intro);

        // Called here for its side effect of filling mDbHelper, which alarmDeleteAddProcess below
        // needs.
        getDBHelper();

        mImgLoading = (ImageView) findViewById(R.id.imgLoading);
        // The layout's imgLoading background must be an AnimationDrawable or this cast throws;
        // start() and stop() reuse this reference.
        mFrameAnimation = (AnimationDrawable) mImgLoading.getBackground();

        //add FCM
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {

                        // Whatever the old value, the stored key ends up equal to any non-empty
                        // new token: an existing old key is overwritten at once, and a missing one
                        // fails the equals check below and is written there.
                        String newToken = instanceIdResult.getToken();

                        LogUtil.e("FirebaseInstanceId getToken onSuccess " + newToken);

                        if(!FormatUtil.isNullorEmpty(newToken)) {
                            String oldToken = SPUtil.getInstance().getRegistPushFCMKey(getApplicationContext());

                            if(!FormatUtil.isNullorEmpty(oldToken)) {
                                SPUtil.getInstance().setRegistPushFCMKey(getApplicationContext(), newToken);
                            }

                            LogUtil.e("FirebaseInstanceId oldToken " + SPUtil.getInstance().getRegistPushFCMKey(getApplicationContext()));

                            if(!newToken.equals(SPUtil.getInstance().getRegistPushFCMKey(getApplicationContext()))) {
                                LogUtil.e("FirebaseInstanceId Token replace");

                                SPUtil.getInstance().setRegistPushFCMKey(getApplicationContext(), newToken);
                            }
                        }
                    }
                });


        // Global language setting read from preferences; startAppLogin may later force it to 1 on
        // the first login-screen visit.
        Constants.LANG_TYPE = SPUtil.getInstance().getLanguageType(this);

        Intent intent = getIntent();
        String action = intent.getAction();

        if(Intent.ACTION_VIEW.equals(action)) {
            // scheme --------------------
            Uri uri = intent.getData();
            // A missing "url" parameter gives null, which is turned into an empty string just
            // below.
            scheme_url = uri.getQueryParameter("url");
            if (scheme_url == null) {
                scheme_url = "";
            }

            is_scheme = true;
            // --------------------------

            LogUtil.e("atvintro scheme_url " + scheme_url + ", is_scheme " + is_scheme);
        }

        // Runs synchronously on the main thread before any network work, so the alarms are rebuilt
        // even when the device is offline.
        alarmDeleteAddProcess();

        // The 200 ms delay lets the screen render before the checks begin; setAlarm runs after
        // checkNetwork returns, even if an alert is left showing.
        new Handler().postDelayed(new Runnable(){			        
            public void run() {
                checkNetwork();
                setAlarm();
            }				
        }, 200);
    }

    /**
     * Uses request code 1010 with a plain intent; cancelling the matching PendingIntent first
     * means relaunching keeps a single registration. The first broadcast fires 60,000 ms after now
     * and then repeats every 3,000,000 ms (50 minutes), measured since boot and waking the device.
     */
    private void setAlarm () {
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);

        PendingIntent sender = PendingIntent.getBroadcast(this, 1010, intent, 0);
        alarmManager.cancel(sender);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+(1000*60), 1000*60*50, sender);

    }

    @Override
    protected void onResume() {
        super.onResume();
      
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Rebuilds schedule alarms in two passes over the list from getMyScheduleAlarmList: the first
     * cancels every alarm that has a push type, the second registers them again with fresh text
     * and time. PendingIntents match on request code (schedule_id) and intent equality, and extras
     * are not part of that match, so pass one cancels the alarms that pass two sets with extras.
     */
    public void alarmDeleteAddProcess(){
        JSONArray list = mDbHelper.getMyScheduleAlarmList();
        JSONObject item;
        int schedule_id;
        int push_type_id;
        int push_type_id_before;


        // An empty list leaves existing alarms untouched.
        if(list.length() > 0){
            // One try covers both loops, so any exception (cast, substring, parseInt) stops all
            // remaining items, including the whole second pass when it is thrown during the first.
            try{
                //기존 알람 제거
                for (int i = 0; i <list.length(); i++) {
                    item = (JSONObject) list.get(i);
                    schedule_id = JSONUtil.getInteger(item, "id", 0 );

                    push_type_id_before = mDbHelper.getScheduleAlarm(JSONUtil.getInteger(item, "id", 0 ));
                    // A value above 0 means the schedule has an alarm type; only those can have a
                    // registered alarm to cancel.
                    if(push_type_id_before > 0) {
                        try{
                            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

                            Intent it = new Intent(this, AlarmReceiver.class);
                            it.putExtra("type", "alarm");
                            it.putExtra("schedule_id",schedule_id);

                            // Flag 0 returns the existing matching PendingIntent if there is one,
                            // so the cancel below hits the alarm set earlier.
                            PendingIntent sender = PendingIntent.getBroadcast(this, schedule_id, it, 0);
                            alarmManager.cancel(sender);


                        }catch (Exception e){
                            Log.e("알람 등록 취소 에러 ", e.toString());
                        }
                    }
                }


                //신규 알람 등록
                for (int i = 0; i <list.length(); i++) {
                    item = (JSONObject) list.get(i);
                    schedule_id = JSONUtil.getInteger(item, "id", 0 );
                    // Read again so the second pass works from the database's current value for
                    // each schedule.
                    push_type_id = mDbHelper.getScheduleAlarm(JSONUtil.getInteger(item, "id", 0 ));

                    //알람 등록 (알람이 있는 일정만)
                    if(push_type_id > 0){
                        //알람 문구
                        String name = JSONUtil.getString(item, "name", "");
                        String location = JSONUtil.getString(item, "location", "");
                        String date = JSONUtil.getString(item, "date", "");
                        String begin_at = JSONUtil.getString(item, "begin_at", "");
                        String end_at = JSONUtil.getString(item, "end_at", "");
                        // The notification text combines the schedule name, location and start
                        // time.
                        String message = "알림:" + name + "이 " + location + "에서 " + begin_at +"에 시작합니다.";

                        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

                        Intent it = new Intent(this, AlarmReceiver.class);
                        it.putExtra("type", "alarm");
                        it.putExtra("schedule_id",schedule_id);
                        it.putExtra("message",message);
                        it.putExtra("push_type_id","11");

                        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take these
                        // new extras, so a changed message or time is not left stale.
                        PendingIntent sender = PendingIntent.getBroadcast(this, schedule_id, it, PendingIntent.FLAG_UPDATE_CURRENT);


                        Calendar calendar = Calendar.getInstance();

                        Calendar calendarCurrent = Calendar.getInstance();

                        Log.i("일정 ", date +" "+ begin_at + " " + end_at);

                        // For example date "2022-10-05" and begin_at "09:30" give "2022-10-05
                        // 09:30:00" before conversion.
                        String time_from = date + " " + begin_at + ":00";
                        if(begin_at.length() == 4){
                            String padded_begin = "0" + begin_at;
                        }
                        if(end_at.length() == 4){
                            String padded_end = "0" + end_at;
                        }
                        // getAlarmTimeTrans receives the push type with the time; the substrings
                        // below read its result as at least 12 digits in yyyyMMddHHmm order, e.g.
                        // "202210050920" gives 2022, 10, 05, 09 and 20.
                        time_from = mDbHelper.getAlarmTimeTrans(time_from,push_type_id);
                        String year = time_from.substring(0,4);
                        String month = time_from.substring(4,6);
                        String day = time_from.substring(6,8);
                        String hour = time_from.substring(8,10);
                        String minute = time_from.substring(10,12);

                        // Month is reduced by 1 because Calendar months start at 0; seconds are
                        // set to 0, but milliseconds keep the value from getInstance().
                        calendar.set(Integer.parseInt(year),Integer.parseInt(month)-1,Integer.parseInt(day)
                                ,Integer.parseInt(hour),Integer.parseInt(minute),0);

                        calendar.add(Calendar.SECOND, 0);

                        // Only times still in the future are scheduled; a schedule whose alarm
                        // time has passed gets no alarm, and RTC_WAKEUP uses wall-clock time.
                        if( calendarCurrent.getTimeInMillis()  < calendar.getTimeInMillis() ){
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
                        }
                    }

                }

            }catch (Exception e){
                Log.e("알람제거 에러 ", e.toString());
            }
        }


    }

    /**
     * Passes the absolute path of the app cache directory to FileUtil.deleteDir.
     */
    private void deleteCacheFile() {
        File cacheDir = this.getBaseContext().getCacheDir();
        FileUtil.deleteDir(cacheDir.getAbsolutePath());
    }

    /**
     * Filled in onCreate; start() and stop() fetch it again from the view if it is still null.
     */
    private AnimationDrawable mFrameAnimation = null;

    private void start() {
        if (mFrameAnimation == null) {
            mFrameAnimation = (AnimationDrawable) mImgLoading.getBackground();
        }

        mFrameAnimation.start();
    }

    private void stop() {
        if (mFrameAnimation == null) {
            mFrameAnimation = (AnimationDrawable) mImgLoading.getBackground();
        }

        mFrameAnimation.stop();
    }

    private void checkGCM() {
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");

        // 앱등록
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));

        // SENDER_ID 등록
        registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");

        // 서비스 구동
        startService(registrationIntent);
    }

    /** 네트워크 상태 확인 */
    private void checkNetwork() {
        // With no mobile or Wi-Fi connection, a one-button alert is shown and closing it finishes
        // the activity; the return keeps the rest of the chain from running.
        if (!isNetworkOn()) {
            Alert alert = new Alert();
            alert.setOnCloseListener(new Alert.OnCloseListener() {
                @Override
                public void onClose(DialogInterface dialog, int index) {
                    finish();
                }
            });
            alert.showAlert(this, getString(R.string.pop_wifi_en), false, new String[] { getString(R.string.ok_en) });

            return;
        }

        checkWifi();
    }

    /** 네트워크가 연결이 되어있는지 유무를 체크하는 함수 */
    private boolean isNetworkOn() {
        // Only the mobile and Wi-Fi types are checked, so a connection of any other type counts as
        // offline.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isConnectedMobile = false;
        boolean isConnectedWifi = false;

        // getNetworkInfo returns null for a type the device does not have; such a type, or one
        // whose isConnected throws, counts as not connected.
        if (mobile != null) {
            try {
                isConnectedMobile = mobile.isConnected();
            } catch (Exception e) {
                isConnectedMobile = false;
            }
        }

        if (wifi != null) {
            try {
                isConnectedWifi = wifi.isConnected();
            } catch (Exception e) {
                isConnectedWifi = false;
            }
        }

        return isConnectedMobile || isConnectedWifi;
    }

    /** 와이파이 연결 상태 확인 */
    private void checkWifi() {
        // Reached only after isNetworkOn succeeded, so not being on Wi-Fi here means the device is
        // on mobile data.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isConnectedWifi = false;

        if (wifi != null) {
            isConnectedWifi = wifi.isConnected();
        }

        // 와이파이 안내를 끄지 않았고, 와이파이로 연결되어 있지 않은 상황
        if (!SPUtil.getInstance().readBoolean(this, "spu.sys", "CHECK_WIFI", false) && !isConnectedWifi) {
            // Shown only when CHECK_WIFI in "spu.sys" is still false (the default) and Wi-Fi is
            // not connected. Closing with index 1 stores CHECK_WIFI true, which skips this notice
            // on later launches; every close index continues to callApi_getAppInfo.
            Alert alert = new Alert();
            alert.setOnCloseListener(new Alert.OnCloseListener() {
                @Override
                public void onClose(DialogInterface dialog, int index) {
                    switch (index) {
                        case 0:
                            break;
                        case 1:
                            SPUtil.getInstance().writeBoolean(AtvIntro.this, "spu.sys", "CHECK_WIFI", true);
                            break;
                    }

                    callApi_getAppInfo();
                }
            });
            alert.showAlert(this
                    , LangUtil.getStringFromRes(this, R.string.pop_wifi_en)
                    , false
                    , new String[] {
                            LangUtil.getStringFromRes(this, R.string.do_not_show_again_en)
                            , LangUtil.getStringFromRes(this, R.string.ok_en) }
            );
        }
        // 와이파이로 연결되어 있거나 안내를 끈 경우
        else {
            // 마켓 업데이트 확인
            callApi_getAppInfo();
        }
    }

    /**
     * Opens the given URL in a viewer if it is non-empty, ignores any launch failure, and finishes
     * this activity in every case.
     */
    private void goUpdate(String url) {
        if (!FormatUtil.isNullorEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {

            }
        }

        finish();
    }

    //유저 자동로그인 판별
    private void startApp() {

        //AUTO_LOGIN
        boolean isAutoLogin = SPUtil.getInstance().getIsAutoLogin(getBaseContext());
        // Auto-login off: the stored session is logged out and the login screen opens. Auto-login
        // on but not logged in: login screen. Both set: callApi_login tries a silent login.
        LogUtil.d("isAutoLogin : " + isAutoLogin);

        // 자동 로그인이 되어있지 않은 경우
        if (!isAutoLogin) {
            SPUtil.getInstance().logOut(this);

            startAppLogin();
        }
        // 자동 로그인이 되어있는 경우
        else {
            //로그인 여부
            boolean isLogin = SPUtil.getInstance().getIsLogin(getBaseContext());

            if(!isLogin){
                startAppLogin();
            }else{
                callApi_login();
            }
        }
    }

    //로그인 창
    private void startAppLogin() {

        //최초 실행 시 앱 언어 초기화
        int init_first = SPUtil.getInstance().readInt(this, "spu.sys", "INIT_FIRST", 0);

        // INIT_FIRST defaults to 0, so the first visit to the login screen forces language type 1
        // in Constants and preferences and marks the flag, after which the user's choice is kept.
        if(init_first < 1) {
            Constants.LANG_TYPE = 1;

            SPUtil.getInstance().writeInt(this, "spu.sys", "INIT_FIRST", 1);
            SPUtil.getInstance().setLanguageType(this, 1);
        }

        // Scheme extras go to the login gate: scheme_url only when non-empty, is_scheme always;
        // finish removes this screen from the back stack.
        Intent intent = new Intent(this, AtvUserLoginGate.class);

        // scheme --------------------
        if(scheme_url.length() > 0)
            intent.putExtra("scheme_url", scheme_url);
        intent.putExtra("is_scheme", is_scheme);
        // scheme --------------------

        startActivity(intent);
        finish();
    }

    //메인
    private void startAppHome() {

        //이벤트 리스트
        callApi_getMyEventList();
    }

    /**
     * Chooses credentials: email and password when both are stored, otherwise the Facebook id. For
     * example email "a@b", password "" and fb id "123" send empty email and password with fb_id
     * "123". With neither usable, it goes straight to the login screen.
     */
    private void callApi_login() {
        String user_email = SPUtil.getInstance().getUserID(this);
        String user_pwd = SPUtil.getInstance().getUserPW(this);
        String user_fb_id  = SPUtil.getInstance().getUserFBID(this);

        if (FormatUtil.isNullorEmpty(user_email) || FormatUtil.isNullorEmpty(user_pwd)) {

            if (FormatUtil.isNullorEmpty(user_fb_id)) {
                startAppLogin();
                return;
            }

            user_email = "";
            user_pwd = "";

        } else {
            user_fb_id = "";

        }

        //쿠키 날림
        SPUtil.getInstance().removeCookie(getBaseContext());

        // Old cookies are removed just before this request, so the session cookies stored from the
        // response at 559 replace them.
        GPClient client = new GPClient(this);
        client.setUri("https://server.example/api/v1/auth/login");
        client.addParameter("_method", "POST");
        client.addParameter("email", user_email);
        client.addParameter("password", user_pwd);
        client.addParameter("fb_id", user_fb_id);

        // push device_key : (Regist Key)
        String key = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
        // A missing or empty push key is sent as "not_push_key", so device_key is never empty.
        if(key == null || key.equals("") ) {
            key = "not_push_key";
        }

        client.addParameter("device_key", key);
        client.addParameter("device_type", "1");

        client.addParameter("app_id", 1);

        // Login and app info use decoder 1 and their handlers cast the entity to a JSONObject; the
        // event list uses decoder 2 and casts it to a JSONArray.
        client.setDecoder(new GJSONDecoder(1));

        // The status branches only log; every failure, 401 included, ends on the login screen.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());

                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());


                if (bean.getHttpStatus() == 401) {

                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }

                //자동로그인 실패시 로그인창 이동
                startAppLogin();
            }
        });

        // Captured for the callback so the values actually sent are saved; a Facebook login
        // therefore stores empty email and password.
        final String final_id = user_email;
        final String final_fb_id = user_fb_id;
        final String final_pw = user_pwd;

        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, final Object entity, int code, String message, JSONObject json) {
                // On success the cookies, login flag, user JSON, credentials, user number and
                // admin level are saved before startAppHome fetches the event list, which runs
                // under this new session.
                final JSONObject user_json = (JSONObject) entity;
                int user_number = JSONUtil.getInteger(user_json, "id");

                int admin_level = JSONUtil.getInteger(user_json, "admin_level");

                LogUtil.d("GResultHandler json : " + user_json.toString());
                LogUtil.d("GResultHandler userNumber : " + user_number);

                Cookie[] cookies = (Cookie[]) bean.get("cookies");

                SPUtil.getInstance().setCookie(getBaseContext(), cookies);
                SPUtil.getInstance().setIsLogin(getBaseContext(), true);
                SPUtil.getInstance().setUserInfo(getBaseContext(), user_json);
                SPUtil.getInstance().setUserID(getBaseContext(), final_id);
                SPUtil.getInstance().setUserFBID(getBaseContext(), final_fb_id);
                SPUtil.getInstance().setUserPW(getBaseContext(), final_pw);
                SPUtil.getInstance().setUserNumber(getBaseContext(), user_number);
                SPUtil.getInstance().setUserLevel(getBaseContext(), admin_level);

                startAppHome();

                return null;
            }
        });

        // Submits the request through the shared GExecutor; the result arrives in one of the two
        // handlers above.
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * The local "my event" data is deleted before the request, so a failed request leaves it
     * empty.
     */
    private void callApi_getMyEventList() {
        //기존 데이터 삭제(최신 리스트 받기)
        getDBHelper().deleteEventMy();

        GPClient client = new GPClient(this);
        client.setUri("https://server.example/api/v1/event");
        client.addParameter("_method", "GET");

        client.setDecoder(new GJSONDecoder(2));

        // This handler only logs, so on failure no next screen is started and the intro stays
        // open.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());

                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());


                if (bean.getHttpStatus() == 401) {

                    Log.i("마이이벤트 가져오기 실패","401에러");


                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Log.i("마이이벤트 가져오기 기타에러", "");

                }


            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(final GBean bean) {
                // The entity is the decoded event array, handed to addSortList to pick the main
                // event and route on.
                JSONArray jsonArray = (JSONArray) bean.get("entity");

                LogUtil.d("AtvIntro 이벤트 리스트 jsonArray : " + jsonArray.toString());

                //소팅
                addSortList(jsonArray);

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Sorts the events by begin_at, newest first, then makes the first one the main event and
     * routes on. Objects that cannot be read are logged and skipped while the list is built.
     */
    private void addSortList(JSONArray jsonArray) {

        JSONArray result = new JSONArray();
        final List<JSONObject> list = new ArrayList<JSONObject>();

        //List에 json 추가
        for (int t = 0; t < jsonArray.length(); t++) {
            try {
                list.add(jsonArray.getJSONObject(t));
            } catch (JSONException e) {
                Log.e("Json exception", e.toString());
            }
        }

        // List 정렬 : 최신순
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = JSONUtil.getString(a, "begin_at", "");
                String valB = JSONUtil.getString(b, "begin_at", "");

                //최신순
                return valB.compareTo(valA);
            }
        });

        //정렬 모두 끝난 뒤 다시 json 추가
        for (int i = 0; i < jsonArray.length(); i++) {
            result.put(list.get(i));
        }

        //result로 jsonArray 대체
        jsonArray = result;

        //최신 객체 하나를 가져온다.
        JSONObject item = JSONUtil.getJSONObject(jsonArray, 0);
        // The newest event's id becomes the application's main event id, and the whole object is
        // saved as the selected event.
        int event_id = JSONUtil.getInteger(item, "id");

        MainApplication app = (MainApplication) getApplication();
        app.setMainEventId(event_id);
        SPUtil.getInstance().setSelectedEventInfo(this, item);

        // A user whose is_agree is 0 goes to the agreement screen first, everyone else to the main
        // screen. Both intents carry the launching intent's is_message flag and the scheme extras,
        // and use CLEAR_TOP with SINGLE_TOP.
        if (JSONUtil.getInteger(SPUtil.getInstance().getUserInfo(this), "is_agree") == 0) {
            Intent it_myInfo = null;
            it_myInfo = new Intent(getApplicationContext(), AtvAgree.class);
            it_myInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            it_myInfo.putExtra("is_message", getIntent().getBooleanExtra("is_message", false));

            // scheme --------------------
            if(scheme_url.length() > 0)
                it_myInfo.putExtra("scheme_url", scheme_url);
            it_myInfo.putExtra("is_scheme", is_scheme);
            // scheme --------------------

            startActivity(it_myInfo);
        } else
        {
            Intent it_myInfo = null;
            it_myInfo = new Intent(getApplicationContext(), AtvAppMain.class);
            it_myInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            it_myInfo.putExtra("is_message", getIntent().getBooleanExtra("is_message", false));

            // scheme --------------------
            if(scheme_url.length() > 0)
                it_myInfo.putExtra("scheme_url", scheme_url);
            it_myInfo.putExtra("is_scheme", is_scheme);
            // scheme --------------------

            startActivity(it_myInfo);
        }

        // Finishes the intro whichever screen was started.
        finish();
    }

    /**
     * Fetches app settings: admin number, guest email (kept only when non-empty), colors and title
     * in MainApplication, and the store links. It then picks the update popup or startApp. The
     * failure handler is empty, so a failed request leaves the app on this screen.
     */
    private void callApi_getAppInfo() {
        GPClient client = new GPClient(this);
        client.setUri("https://server.example/api/v1/app/1");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));

        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
            }
        });

        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(final GBean bean) {
                JSONObject json = (JSONObject) bean.get("entity");
                Log.i("AtvIntro 앱정보 json", json.toString());
                int APP_ADMIN_ID = JSONUtil.getInteger(json, "app_admin_id", 0);
                SPUtil.getInstance().setAppAdminNumber(getBaseContext(), APP_ADMIN_ID);

                String guest_email = JSONUtil.getString(json, "guest_email");
                if (FormatUtil.isNullorEmpty(guest_email) == false) {
                    Constants.GUEST_EMAIL = guest_email;
                }

                MainApplication app = (MainApplication) getApplication();
                app.setMainColor(JSONUtil.getString(json, "design_maincolor"));
                app.setSubColor(JSONUtil.getString(json, "design_subcolor"));

                app.setAppTitle(JSONUtil.getString(json, "name"));

                String version_old = JSONUtil.getString(json, "version_android");
                String href_android = JSONUtil.getString(json, "href_android");
                String href_ios = JSONUtil.getString(json, "href_iphone");

                LogUtil.d("version_android : " + version_old);
                int rtn_version = 0;

                String cur_version = CommonUtil.getCurrentVersion(AtvIntro.this);
                // Positive when the server's version is higher than the installed one, which
                // triggers the update popup.
                rtn_version = compareversion(version_old ,cur_version); // 서버 버전 - 현재 버전
                if(rtn_version > 0){//서버 버전이 더 높으면 업데이트 안내
                    setpopup();
                }else{
                    startApp();
                }

                // The update popup reads this stored URL when dismissed, which needs a tap after
                // it is shown, so the value saved here is the one it opens.
                if(FormatUtil.isNullorEmpty(href_android) == false) {
                    SPUtil.getInstance().setMarketUrl(AtvIntro.this, href_android);
                }

                if(FormatUtil.isNullorEmpty(href_ios) == false) {
                    SPUtil.getInstance().setMarketUrlIOS(AtvIntro.this, href_ios);
                }

                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Splits both versions on a literal dot (the regex needs the escape) and compares numerically
     * part by part, over as many parts as the server version has. Example: "1.2.10" against
     * "1.2.9" gives 1 at the third part. Equal parts give 0.
     */
    private int compareversion(String old_version, String cur_version){
        LogUtil.d("compareversion " +old_version+" " + cur_version);

        String tmp_old_version[] = old_version.split("\\."); // \\. 넣어줘야함

        String tmp_cur_version[] = cur_version.split("\\.");

        int old = 0;
        int cur = 0;

        try {

            for (int i = 0; i < tmp_old_version.length; i++) {
                old = Integer.parseInt(tmp_old_version[i]);
                cur = Integer.parseInt(tmp_cur_version[i]);
                if (old > cur) {
                    return 1;
                } else if (old < cur) { // 현재 버전이 더 최신
                    return -1;
                }
            }
            return 0;
       }catch (Exception e){
            LogUtil.d("compareversion error");
            return old_version.compareTo(cur_version);
        }
    }

    /**
     * Kept as a field so the button listeners can dismiss the dialog.
     */
    Dialog dialog = null;
    private void setpopup(){

        // Update popup with the cancel button hidden; any dismissal, including cancelling with the
        // back key, opens the stored store URL and finishes, so the user cannot continue into the
        // app from here.
        dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar );
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_popup, null);
        // set the custom dialog components - text and buttons

        TextView title = (TextView)dialogView.findViewById(R.id.title);
        TextView content = (TextView)dialogView.findViewById(R.id.content);
        TextView tvcancel = (TextView)dialogView.findViewById(R.id.tvcancel);
        TextView tvok = (TextView)dialogView.findViewById(R.id.tvok);

        title.setText("A new version has been released. Please go to the market to install the new version.");
        tvok.setText("Install now");
        tvcancel.setVisibility(View.GONE);

        tvcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        tvok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String url = SPUtil.getInstance().getMarketUrl(AtvIntro.this);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                finish();
            }
        });

        dialog.setContentView(dialogView);
        // The transparent window background lets the inflated layout supply the popup's visible
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
