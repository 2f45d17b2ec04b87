/*
 * Receives Firebase data messages and shows each one as a high-priority notification that opens
 * the intro screen. It then broadcasts a launcher badge count taken from the badge field.
 * onNewToken stores a new registration token in shared preferences. A static counter gives each
 * notification a new id, so earlier ones stay in the tray. callApi_login signs in again with the
 * stored email and password or Facebook id, sends the stored push token, and on success writes
 * cookies and user details back to preferences.
 */
package com.calledor.wgc2022.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvIntro;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class FCMMessagingService extends FirebaseMessagingService {
    /**
     * Shared across the process. It starts at 0 and is incremented before use, so the first
     * notification id is 1.
     */
    private static int mSeq;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        LogUtil.d("onNewToken : " + s);
        // Blank tokens are ignored. With no stored key, the token is saved. When logged in, it
        // also replaces a stored key that differs. When logged out and a key is already stored,
        // that key is kept.
        if (!FormatUtil.isNullorEmpty(s)) {
            if (FormatUtil.isNullorEmpty(SPUtil.getInstance().getRegistPushFCMKey(this.getApplicationContext()))) {
                SPUtil.getInstance().setRegistPushFCMKey(this.getApplicationContext(), s);
            }

            if (SPUtil.getInstance().getIsLogin(this.getApplicationContext())) {
                if (!s.equals(SPUtil.getInstance().getRegistPushFCMKey(this.getApplicationContext()))) {
                    SPUtil.getInstance().setRegistPushFCMKey(this.getApplicationContext(), s);
                }
            }
        }
    }

    /**
     * 시스템 트레이에 캐시된 메시지가 그 한도를 초과하면 실행된다.
     */
    @Override
    public void onDeletedMessages() {
        LogUtil.d("FCMMessagingService onDeletedMessages on");

        super.onDeletedMessages();
    }

    /**
     * Called when message is received
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtil.d("FCMMessagingService onMessageReceived on");

        // Only the data payload map is passed on, and it drives all of the notification content.
        sendNotification(remoteMessage.getData());

    }

    /**
     * @brief 안드로이드기기에서 outsideJSON(푸시 발송시 입력할수 있었던 JSON 형태 key,value 형태)를 받으면 노티 바를 만들어준다
     */
    private void sendNotification(Map<String, String> data) {

        //---------------유지시간은 3초임
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and the timeout passed
        // to acquire releases it without a separate release call.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire(3000);

        Intent intent = new Intent();
        PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        for(Map.Entry<String, String> entry : data.entrySet()) {
            LogUtil.d("FCMMessagingService " + entry.getKey() + " : " + entry.getValue());
        }
        String message = data.get("message");
        String from_user_id = data.get("from_user_id");
        String push_type_id = data.get("push_type_id");
        String document_id = data.get("document_id");
        String type = data.get("type");
        String badge = data.get("badge");

        // Stays 0 when badge is missing or not a number, because parseInt of null or "abc" throws
        // NumberFormatException. For example, "5" gives 5.
        int badgeCount = 0;
        try{
            badgeCount = Integer.parseInt(badge);
        }catch (NumberFormatException e){
            LogUtil.e("badgeCount parse error");
        }


        // Opens AtvIntro with is_message set to true. CLEAR_TOP with SINGLE_TOP reuses an intro
        // instance that is already running.
        intent.setClass(getBaseContext(), AtvIntro.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("is_message", true);

        NotificationManager notiManager = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and the latest message refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(getBaseContext());

        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setTicker(getBaseContext().getString(R.string.app_name));
        builder.setContentTitle(getBaseContext().getString(R.string.app_name));
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        // PRIORITY_MAX governs heads-up display before Android 8. From Android 8 on, the
        // importance of the channel below decides instead.
        builder.setPriority(Notification.PRIORITY_MAX);

        LogUtil.i("doNotification set Notification.Builder");

        // From API 26 a notification needs a channel. Creating a channel with an existing id does
        // not reset importance settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 고유 채널을 생성 하고 `NotificationChannel` 객체를 만든다.
            String channelId = "wgc2022";
            builder.setChannelId(channelId);

            String channelName = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            // VISIBILITY_PRIVATE hides the message text on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 500, 200, 800, 100});
            notiManager.createNotificationChannel(channel);

            LogUtil.i("doNotification set NotificationChannel");
        }

        Notification noti = builder.build();

        // Incremented just before notify, so each message posts under a new id instead of
        // replacing the previous notification.
        mSeq++;
        notiManager.notify(mSeq, noti); //푸시 날린다!

        // 뱃지
        String packageName = getPackageName();
        // The class name of the launcher activity tells receivers which icon the badge belongs to.
        String className = getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        // Sent as a plain broadcast. Launchers that listen for this action show badge_count on the
        // icon, and others ignore it.
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", badgeCount);
        badgeIntent.putExtra("badge_count_package_name", packageName);
        badgeIntent.putExtra("badge_count_class_name", className);
        sendBroadcast(badgeIntent);

        LogUtil.e("BADGE_COUNT_UPDATE " + badgeCount);
    }

    /**
     * Requires either an email and password or a Facebook id. An email and password take priority
     * and blank the Facebook id. A Facebook id alone blanks the credentials. With neither, no
     * request is sent.
     */
    private void callApi_login(){
        String user_id = SPUtil.getInstance().getUserID(getBaseContext());
        String user_pw = SPUtil.getInstance().getUserPW(getBaseContext());
        String user_fb_id = SPUtil.getInstance().getUserFBID(getBaseContext());

        if(!FormatUtil.isNullorEmpty(user_id) && !FormatUtil.isNullorEmpty(user_pw)){
            user_fb_id = "";
        }else if(!FormatUtil.isNullorEmpty(user_fb_id)){
            user_id = "";
            user_pw = "";
        }else{
            return;
        }

        // Stored cookies are removed before the login, so the cookies from the response take their
        // place.
        SPUtil.getInstance().removeCookie(getBaseContext());

        // ----------------------------------------------------
        GPClient client = new GPClient(getBaseContext());
        client.setUri("https://server.example/api/v1/auth/login");
        client.addParameter("_method", "POST");
        client.addParameter("email", user_id);
        client.addParameter("password", user_pw);
        client.addParameter("fb_id", user_fb_id);

        String user_token_id = SPUtil.getInstance().getRegistPushFCMKey(getBaseContext());
        // A missing token is sent as the literal not_push_key, so device_key is never empty.
        user_token_id = (user_token_id == null || user_token_id.equals("")) ? "not_push_key" : user_token_id;
        client.addParameter("device_key", user_token_id);

        client.addParameter("device_type", "1");
        client.addParameter("app_id", 1);
        client.setDecoder(new GJSONDecoder(1));

        // Copied into finals so the result handler can store the same credentials that were sent.
        final String final_id = user_id;
        final String final_fb_id = user_fb_id;
        final String final_pw = user_pw;

        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(GBean result) {

                LogUtil.d("failedExecute bean : " + result.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + result.getHttpStatus());

                int resultCode = result.getHttpStatus();
                // Only 400 and 500 are told apart, and only in the log text. No stored state
                // changes on failure.
                if (resultCode == 400) {

                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");

                } else if (resultCode == 500) {

                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");

                }
            }
        });
        client.addHandler(new GResultHandler() {

            @Override
            public GBean result(GBean bean, Object data, int success_code, String msg, JSONObject json) {

                // data is the decoded JSON object, and its id and admin_level fields become the
                // stored user number and level.
                JSONObject json_result = (JSONObject) data;
                int user_number = JSONUtil.getInteger(json_result, "id");
                int user_level = JSONUtil.getInteger(json_result, "admin_level");

                LogUtil.d("GResultHandler json : " + json_result.toString());
                LogUtil.d("GResultHandler userNumber : " + user_number);

                // Saves the session cookies and login flag first, then the user info, credentials,
                // number and level.
                SPUtil.getInstance().setCookie(getBaseContext(), (Cookie[]) bean.get("cookies"));
                SPUtil.getInstance().setIsLogin(getBaseContext(), true);
                SPUtil.getInstance().setUserInfo(getBaseContext(), json_result);
                SPUtil.getInstance().setUserID(getBaseContext(), final_id);
                SPUtil.getInstance().setUserFBID(getBaseContext(), final_fb_id);
                SPUtil.getInstance().setUserPW(getBaseContext(), final_pw);
                SPUtil.getInstance().setUserNumber(getBaseContext(), user_number);
                SPUtil.getInstance().setUserLevel(getBaseContext(), user_level);

                return null;
            }
        });

        // Hands the request to the shared executor, and the handlers above run when it completes.
        GExecutor.getInstance().execute(client);

    }

}
