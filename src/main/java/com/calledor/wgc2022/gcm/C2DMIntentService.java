/*
 * Handles C2DM registration and message intents on the IntentService worker thread.
 * runIntentInService acquires one shared partial wake lock before it starts the service, and
 * onHandleIntent releases that lock in a finally block after each intent. A registration intent
 * stores the returned id as the push key. A message intent that carries a message extra becomes a
 * notification that opens AtvC2DM. Each acquire must pair with exactly one release, because every
 * call shares the static lock.
 */
package com.calledor.wgc2022.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;

public class C2DMIntentService extends IntentService {
	
	private static final String TAG = "GCM";
	
	/**
	 * The class object is used as the monitor, so the static wake lock is created only once across
	 * threads.
	 */
	private static final Object LOCK = C2DMIntentService.class;
	/**
	 * Used both as the PendingIntent request code and as the notification id, so each message gets
	 * its own notification and intent instead of replacing the previous one.
	 */
	private static int mSeq;
	private static PowerManager.WakeLock sWakeLock;

	private Handler handler;
	
	public C2DMIntentService() {
		super(TAG);
    }
	
	/**
	 * Method called on device to handle intents from the C2DM App.
	 */
	static void runIntentInService(Context context, Intent intent) {
		LogUtil.e(TAG, "runIntentInService");
		
		synchronized (LOCK) {
			if(sWakeLock == null) {
				//this is wake lock that ensures that the device does not go to sleep during the processing
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
			}
		}
		
		sWakeLock.acquire();
		
		//start the service
		intent.setClassName(context, C2DMIntentService.class.getName());
		// setClassName redirects the broadcast intent, with its action and extras, to this
		// service.
		context.startService(intent);
	}
	
	@Override
	public final void onHandleIntent(Intent intent) {
		LogUtil.e(TAG, "온핸들 인텐트");
		
		LogUtil.intent(TAG, intent);
		
		try {
			String action = intent.getAction();
			
			// Any other action is ignored, but the finally block below still releases the wake
			// lock for it.
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(intent);
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				handleMessage(intent);
			}

		} finally {
			synchronized (LOCK) {
				sWakeLock.release();
			}
		}
	}
	
	/**
	 *	C2DMReceiveer가 수신한 intet를 처리 :	레지스트레이션
	 */
	private void handleRegistration(Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		if (error != null) LogUtil.e(TAG, "registration error : " + error);
		
		if (registrationId != null) {
			LogUtil.d("registrationId : " + registrationId);
			SPUtil.getInstance().setRegistPushKey(this, registrationId);
		}
	}
	
	/**
	 *	C2DMReceiveer가 수신한 intet를 처리 :	메시지
	 */
	private void handleMessage(Intent intent) {
		doNotification(this, intent);
	}
	
	private void doNotification(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String photo_url = intent.getStringExtra("photo_1");
		LogUtil.e("photo_1: "+photo_url);
		
		// With no message extra, no notification is posted and mSeq is not advanced.
		if (message == null) {
			LogUtil.i("메세지 없음");
			return;
		}
		mSeq++;

		// Clears the C2DM action before the intent is reused to start the activity.
		intent.setAction("");
		intent.setClass(context, AtvC2DM.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		NotificationManager notiManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// FLAG_UPDATE_CURRENT writes this intent's extras into the pending intent, and
		// FLAG_ONE_SHOT lets it fire only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, mSeq, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification.Builder builder = new Notification.Builder(context)	//
									.setContentIntent(contentIntent)	//
									.setSmallIcon(R.drawable.ic_launcher)	//
									.setContentTitle( context.getString(R.string.app_name) )	//
									.setContentText(message)
									.setVibrate(new long[] {0, 500, 200, 800, 100} )
									.setTicker( context.getString(R.string.app_name) + "\n" + message );
		
		Notification noti = builder.build();
		
		notiManager.notify(mSeq, noti);	//푸시 날린다!
		
	}
}
