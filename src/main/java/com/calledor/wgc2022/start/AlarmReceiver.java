package com.calledor.wgc2022.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calledor.wgc2022.gcm.AtvC2DM;
import com.calledor.wgc2022.util.LogUtil;

/**
 * 일정 알람 수신. 일정 알람(type "alarm")은 그 extras 그대로 AtvC2DM 으로 넘겨 알림창을 띄운다.
 * AtvIntro 의 반복 알람(extras 없음)은 넘길 내용이 없다.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d("AlarmReceiver type : " + intent.getStringExtra("type"));

		// Any other type, including none, is ignored.
		if (!"alarm".equals(intent.getStringExtra("type")))
			return;

		Intent it = new Intent(context, AtvC2DM.class);
		// All extras are copied unchanged.
		it.putExtras(intent);
		// Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}
}
