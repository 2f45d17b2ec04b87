/*
 * Receives C2DM broadcasts and hands each intent to C2DMIntentService, which holds a wake lock
 * while it works. Afterwards it marks the broadcast result as OK.
 */
package com.calledor.wgc2022.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calledor.wgc2022.util.LogUtil;

public class C2DMBroadCastReceiver extends BroadcastReceiver {
	
	private static final String TAG = "GCM";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		LogUtil.intent(TAG, intent);
		
		//GCM intent service 로 파라메터 전달
		C2DMIntentService.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null, null);
		
	}
}
