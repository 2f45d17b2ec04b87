/*
 * Sends all of the app's log lines to android.util.Log under one fixed tag, so they can be
 * filtered together. The two-argument forms put the head and " : " in front of the message. json
 * and intent build their text and send it through the same debug channel: json as two-space
 * indented text, and intent as one line for action and data plus one line per extra.
 */
package com.calledor.wgc2022.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

/**
 * android.util.Log 를 한 태그로 감싼다. 두 인자 형태는 앞의 값을 메시지 머리로 붙인다.
 */
public class LogUtil {
	private static final String TAG = "WGC2022";

	public static void d(String msg) {
		// String.valueOf turns a null message into the text null rather than handing Log a null.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String head, String msg) {
		Log.d(TAG, head + " : " + msg);
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String head, String msg) {
		Log.i(TAG, head + " : " + msg);
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String head, String msg) {
		Log.e(TAG, head + " : " + msg);
	}

	public static void e(int value) {
		Log.e(TAG, String.valueOf(value));
	}

	public static void w(Throwable e) {
		Log.w(TAG, e);
	}

	public static void json(JSONObject json) {
		try {
			Log.d(TAG, json == null ? "null" : json.toString(2));
		} catch (Exception e) {
			w(e);
		}
	}

	public static void intent(Intent intent) {
		intent(TAG, intent);
	}

	// action, data 와 extras 를 한 줄씩 남긴다.
	public static void intent(String head, Intent intent) {
		// A null intent logs one line and returns before any getter is called on it.
		if (intent == null) {
			d(head, "intent null");
			return;
		}
		d(head, "action : " + intent.getAction() + ", data : " + intent.getDataString());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				d(head, key + " = " + extras.get(key));
			}
		}
	}
}
