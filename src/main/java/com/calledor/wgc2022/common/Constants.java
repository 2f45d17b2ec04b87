package com.calledor.wgc2022.common;

/**
 * 앱 전역 값. AtvIntro가 시작할 때와 앱 정보를 받았을 때 채운다.
 */
public class Constants {
	// 언어 타입: 1 한국어, 2 English (SPUtil에 저장된 값을 AtvIntro가 옮겨 둔다)
	public static int LANG_TYPE = 1;

	// 서버 앱 정보의 guest_email
	public static String GUEST_EMAIL = "";
}
