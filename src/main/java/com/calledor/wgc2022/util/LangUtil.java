package com.calledor.wgc2022.util;

import android.content.Context;
import android.content.res.Resources;

import com.calledor.wgc2022.common.Constants;

/**
 * 현재 언어(Constants.LANG_TYPE: 1 한국어, 2 English)의 문자열.
 * 대부분의 문자열은 이름 뒤에 "_en" 이 붙은 영어 짝이 있어, 어느 쪽 id 를 받아도 이름으로 짝을 찾는다.
 */
public class LangUtil {

	public static String getStringFromRes(Context context, int resId) {
		Resources res = context.getResources();
		String name = res.getResourceEntryName(resId);
		// Strip the suffix first so an English id finds its pair too: title_en becomes title, then
		// title_en again in English.
		if (name.endsWith("_en")) {
			name = name.substring(0, name.length() - 3);
		}
		// Any LANG_TYPE other than 2 looks up the name without the suffix.
		if (Constants.LANG_TYPE == 2) {
			name += "_en";
		}
		int id = res.getIdentifier(name, "string", res.getResourcePackageName(resId));
		// 짝이 없으면 받은 id 의 문자열
		return res.getString(id != 0 ? id : resId);
	}
}
