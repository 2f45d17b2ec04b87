/*
 * Reads and writes single values in private SharedPreferences files. The caller passes the file
 * name and key on every call, and the object holds no state of its own. Each write opens its own
 * editor and commits at once, so the value is stored before the call returns. JSON is kept as its
 * text form and parsed again on each read.
 */
package com.calledor.wgc2022.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharedPreferences 저장소. file 은 저장 파일 이름 (SPUtil.NAME_SYS, NAME_USER).
 */
public class SPUtilBase {

	private SharedPreferences pref(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public String readString(Context context, String file, String key, String defValue) {
		return pref(context, file).getString(key, defValue);
	}

	public void writeString(Context context, String file, String key, String value) {
		pref(context, file).edit().putString(key, value).commit();
	}

	public int readInt(Context context, String file, String key) {
		return readInt(context, file, key, 0);
	}

	public int readInt(Context context, String file, String key, int defValue) {
		return pref(context, file).getInt(key, defValue);
	}

	public void writeInt(Context context, String file, String key, int value) {
		pref(context, file).edit().putInt(key, value).commit();
	}

	public boolean readBoolean(Context context, String file, String key, boolean defValue) {
		return pref(context, file).getBoolean(key, defValue);
	}

	public void writeBoolean(Context context, String file, String key, boolean value) {
		pref(context, file).edit().putBoolean(key, value).commit();
	}

	// 저장된 글자를 JSON 으로 읽는다. 없거나 읽을 수 없으면 null.
	public JSONObject readJSONObject(Context context, String file, String key) {
		return JSONUtil.createObject(readString(context, file, key, ""));
	}

	public JSONArray readJSONArray(Context context, String file, String key) {
		return JSONUtil.createArray(readString(context, file, key, ""));
	}

	public void writeJSONArray(Context context, String file, String key, JSONArray value) {
		// value must not be null; its compact toString text is what readJSONArray parses back.
		writeString(context, file, key, value.toString());
	}

	public void deleteData(Context context, String file, String key) {
		// Once the key is removed, each read method falls back to its default again.
		pref(context, file).edit().remove(key).commit();
	}
}
