package com.calledor.wgc2022.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * null 에 안전한 JSON 읽기/쓰기. 없는 키, JSON null, null 객체는 모두 기본값을 돌려준다.
 */
public class JSONUtil {

	/**
	 * Returns null instead of throwing when str cannot be parsed as a JSON object.
	 */
	public static JSONObject createObject(String str) {
		try {
			return new JSONObject(str);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null instead of throwing when str cannot be parsed as a JSON array.
	 */
	public static JSONArray createArray(String str) {
		try {
			return new JSONArray(str);
		} catch (Exception e) {
			return null;
		}
	}

	private static Object get(JSONObject json, String key) {
		// isNull is true both for a missing key and for a JSON null, so callers see both as null.
		if (json == null || key == null || json.isNull(key)) {
			return null;
		}
		return json.opt(key);
	}

	public static String getString(JSONObject json, String key) {
		return getString(json, key, "", false);
	}

	public static String getString(JSONObject json, String key, String defValue) {
		return getString(json, key, defValue, false);
	}

	/**
	 * 숫자, boolean, 객체도 글자로 읽는다. trim 이 true 면 앞뒤 공백을 뗀다.
	 */
	public static String getString(JSONObject json, String key, String defValue, boolean trim) {
		Object value = get(json, key);
		if (value == null) {
			return defValue;
		}
		String str = value.toString();
		return trim ? str.trim() : str;
	}

	// 배열의 index 번째 값을 글자로. 없으면 "".
	public static String getString(JSONArray array, int index) {
		// A JSON null and an index outside the array both count as isNull and give "".
		return array == null || array.isNull(index) ? "" : array.opt(index).toString();
	}

	public static int getInteger(JSONObject json, String key) {
		return getInteger(json, key, 0);
	}

	/**
	 * 숫자와 숫자 글자("12")를 int 로 읽고, 그 밖의 값은 defValue.
	 */
	public static int getInteger(JSONObject json, String key, int defValue) {
		Object value = get(json, key);
		if (value instanceof Number) {
			// intValue truncates, so 2.9 reads as 2.
			return ((Number) value).intValue();
		}
		try {
			// A missing key leaves value null; toString then throws and the catch returns
			// defValue. Text such as "2.9" also fails parseInt and gives defValue.
			return Integer.parseInt(value.toString().trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * true/false, 0 이 아닌 숫자, "true"/"1" 글자를 읽는다. 없으면 false.
	 */
	public static boolean getBoolean(JSONObject json, String key) {
		Object value = get(json, key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// Only the integer part counts, so 0.5 reads as false.
			return ((Number) value).intValue() != 0;
		}
		// "true" matches in any letter case, "1" only exactly, so " 1" is false.
		return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static void put(JSONObject json, String key, Object value) {
		try {
			// A null json, a null key or a value JSONObject refuses, such as NaN, is logged as a
			// warning instead of thrown.
			json.put(key, value);
		} catch (Exception e) {
			LogUtil.w(e);
		}
	}
}
