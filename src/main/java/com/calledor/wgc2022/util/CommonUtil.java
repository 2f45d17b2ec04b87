package com.calledor.wgc2022.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

public class CommonUtil {

	/**
	 * 앱 버전 (versionName). 읽지 못하면 "".
	 */
	public static String getCurrentVersion(Context context) {
		try {
			// Any failure yields "". versionName itself can be null if it is not set.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogUtil.w(e);
			return "";
		}
	}

	/**
	 * hide 가 true 면 키패드를 내리고, false 면 view 에 키패드를 올린다.
	 */
	public static void hideKeyPad(View view, boolean hide) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (hide) {
			// Needs an attached view; with no window token, nothing is hidden.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * component 가 맨 위에 있는 task 의 정보. 없으면 맨 앞 task, task 가 없으면 빈 정보.
	 */
	@SuppressWarnings("deprecation")
	public static ActivityManager.RunningTaskInfo getAtv(String tag, Context context, ComponentName component) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 10 tasks are checked. Since Android 5.0 this lists only the caller's own
		// tasks.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
		for (ActivityManager.RunningTaskInfo task : tasks) {
			LogUtil.d(tag, "task top : " + task.topActivity + ", base : " + task.baseActivity);
			if (component.equals(task.topActivity)) {
				return task;
			}
		}
		// The empty info returned here has a null topActivity.
		return tasks.isEmpty() ? new ActivityManager.RunningTaskInfo() : tasks.get(0);
	}
}
