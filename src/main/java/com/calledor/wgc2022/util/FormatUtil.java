/*
 * Static helpers for checking strings (empty, e-mail, mobile number, byte length) and for
 * formatting prices and the server's "yyyy-MM-dd HH:mm:ss" timestamps. Both date methods parse
 * through parseServerDate and return the input unchanged when it cannot be parsed.
 */
package com.calledor.wgc2022.util;

import android.util.Patterns;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 문자열 검사와 숫자/날짜 표시 형식.
 */
public class FormatUtil {
	// 서버가 보내는 일시 형식 (created_at, updated_at)
	private static final String SERVER_DATE = "yyyy-MM-dd HH:mm:ss";

	public static boolean isNullorEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmailPattern(String str) {
		return str != null && Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}

	// 휴대전화번호 (010-1234-5678, 01012345678)
	public static boolean isPhoneNumber(String str) {
		// Dashes are optional, so "010-123-4567" and "01012345678" both match. The prefix must be
		// 010, 011 or 016 to 019.
		return str != null && str.matches("^01[016789]-?\\d{3,4}-?\\d{4}$");
	}

	public static int getByteLength(String str, String charset) {
		if (str == null) {
			return 0;
		}
		try {
			return str.getBytes(charset).length;
		} catch (Exception e) {
			// An unknown charset name lands here and falls back to the character count.
			return str.length();
		}
	}

	// 1234 -> "1,234"
	public static String toPriceFormat(int value) {
		return new DecimalFormat("#,##0").format(value);
	}

	private static Date parseServerDate(String date) {
		try {
			return new SimpleDateFormat(SERVER_DATE, Locale.US).parse(date);
		} catch (Exception e) {
			// A null or malformed date ends up here, and callers then return their input as it
			// stands.
			return null;
		}
	}

	/**
	 * 서버 일시를 pattern 형식으로 바꾼다. 읽을 수 없으면 받은 글자 그대로.
	 */
	public static String FormatDateConvertString(String date, String pattern) {
		Date d = parseServerDate(date);
		return d == null ? date : new SimpleDateFormat(pattern, Locale.US).format(d);
	}

	/**
	 * 오늘이면 "HH:mm", 다른 날이면 "yyyy.MM.dd". 읽을 수 없으면 받은 글자 그대로.
	 */
	public static String convertTodayDisplyDate(String date) {
		Date d = parseServerDate(date);
		if (d == null) {
			return date;
		}
		String day = new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(d);
		// "Today" means the same yyyy.MM.dd string in the device's default time zone, so an entry
		// from earlier the same day shows only "HH:mm".
		if (day.equals(new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date()))) {
			return new SimpleDateFormat("HH:mm", Locale.US).format(d);
		}
		return day;
	}
}
