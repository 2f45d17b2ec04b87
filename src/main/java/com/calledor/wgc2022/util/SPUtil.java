/*
 * Keeps the app's saved settings and session data behind one shared instance, using the read,
 * write and delete helpers inherited from SPUtilBase. Each getter and setter pairs one fixed key
 * with one of two stores, NAME_SYS or NAME_USER, and gives a default for when nothing is saved.
 * Cookies are the one value that also lives in memory: setCookie saves them as JSON text and
 * caches the array, getCookie rebuilds them from storage only when the cache is empty, and
 * removeCookie clears both. logOut removes the user info, the cookies and the login flag together.
 */
package com.calledor.wgc2022.util;

import android.content.Context;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPUtil extends SPUtilBase {

	private static final String TAG = "APPG_SPU";

	/**
	 * The two store names split the keys. NAME_SYS holds login, push, language and app settings.
	 * NAME_USER holds user info, code lists, refund numbers, email and the selected event.
	 */
	public static final String NAME_SYS = "spu.sys";
	public static final String NAME_USER = "spu.user";
	
	private static final String SPU_K_COOKIE = "SPU_K_COOKIE";

	/**
	 * Created when the class loads, so getInstance's null check only matters if this field is ever
	 * set to null.
	 */
	private static SPUtil helper = new SPUtil();
	
	private static final String SPU_K_REGISTKEY = "SPU_K_REGISTKEY";
	private static final String SPU_K_REGISTFCM = "SPU_K_REGISTFCM";

	private static final String SPU_K_USER_ID = "SPU_K_USER_ID";
	private static final String SPU_K_USER_PW = "SPU_K_USER_PW";
	private static final String SPU_K_USER_NUMBER = "SPU_K_USER_NUMBER";
	private static final String SPU_K_USER_LEVEL = "SPU_K_USER_LEVEL";
	private static final String SPU_K_USER_CATEGORY_ID = "SPU_K_USER_CATEGORY_ID";
	private static final String SPU_K_USER_FBID = "SPU_K_USER_FBID";

	private static final String SPU_K_APP_CHECK_DIALOG = "SPU_K_APP_CHECK_DIALOG";
	private static final String SPU_K_APP_ADMIN_NUMBER = "SPU_K_APP_ADMIN_NUMBER";

	private static final String SPU_K_IS_LOGIN = "SPU_K_IS_LOGIN";
	private static final String SPU_K_IS_PUSH_ON = "SPU_K_IS_PUSH_ON";
	private static final String SPU_K_IS_SOUND = "SPU_K_IS_SOUND";
	private static final String SPU_K_IS_LOGIN_AUTO = "SPU_K_IS_LOGIN_AUTO";
	private static final String SPU_K_IS_INFORMATION = "SPU_K_IS_INFORMATION";

	private static final String SPU_K_USER_INFO = "SPU_K_USER_INFO";

	private static final String SPU_K_LANGUAGE = "SPU_K_LANGUAGE";
	private static final String SPU_K_SAM_MEMBER_ID = "SPU_K_SAM_MEMBER_ID";

	private static final String SPU_K_MARKET_URL = "SPU_K_MARKET_URL";
	private static final String SPU_K_MARKET_URL_IOS = "SPU_K_MARKET_URL_IOS";
	private static final String SPU_K_PUSH_TYPE = "SPU_K_PUSH_TYPE";

	private static final String SPU_K_IS_LOCATION = "SPU_K_IS_LOCATION";
	private static final String SPU_K_EMAIL = "SPU_K_EMAIL";

	private static final String SPU_K_REFUND_NO = "SPU_K_REFUND_NO";
	
	private static final String SPU_K_SELECTED_EVENT_INFO = "SPU_K_SELECTED_EVENT_INFO";

	private static final String SPU_K_EVENT_SCHEDULE_ID = "SPU_K_EVENT_SCHEDULE_ID";

	/**
	 * 멤버 쿠키 저장하는 리스트
	 */
	private Cookie[] cookies = null;

	/**
	 * SPUtil 인스턴스를 얻는다.
	 * 
	 * @return SPUtil 인스턴스.
	 */
	public static SPUtil getInstance() {
		if (helper == null) {
			helper = new SPUtil();
		}
		return helper;
	}

	/**
	 * 쿠키 설정
	 * 
	 * @param cookies cookie목록
	 */
	public void setCookie(Context ct, Cookie[] cookies) {
		LogUtil.d(TAG, "COOKE SAVE============================================================================");
		// Stores the caller's array reference, so later changes to that array show up in getCookie
		// without a reread. The array must be non-null, since the loop reads its length.
		this.cookies = cookies;

		// Each cookie becomes one JSON object with only domain, name, path and value, and the
		// objects are joined with "///". For example, two cookies give "{...}///{...}", and an
		// empty array saves "".
		String sCook = "";
		for (int i = 0; i < cookies.length; i++) {
			JSONObject job = new JSONObject();
			try {
				job.put("cookieDomain", cookies[i].getDomain());
				job.put("cookieName", cookies[i].getName());
				job.put("cookiePath", cookies[i].getPath());
				job.put("cookieValue", cookies[i].getValue());

				LogUtil.d(TAG, "i : " + i);
				LogUtil.d(TAG, "cookieName : " + cookies[i].getName());

				if (FormatUtil.isNullorEmpty(sCook)) {
					sCook = job.toString( );
				} else {
					sCook = sCook + "///" + job.toString( );
				}
			} catch (JSONException e) {
				e.printStackTrace( );
			}
		}

		writeString(ct, NAME_SYS, SPU_K_COOKIE, sCook);
		LogUtil.d(TAG, "COOKE SAVE============================================================================");
	}

	public Cookie[] getCookie(Context context) {
		LogUtil.d(TAG, "COOKE READ============================================================================");
		// Storage is parsed only on a cache miss. Once loaded or set, the cookies come from memory
		// until removeCookie clears them.
		if (cookies == null) {
			String s = readString(context, NAME_SYS, SPU_K_COOKIE, "");

			// With nothing saved it returns null and leaves the cache null, so the next call
			// checks storage again.
			if (FormatUtil.isNullorEmpty(s)) {
				LogUtil.d(TAG,
						"COOKE READ 없음=======================================================================");
				return null;
			}
			// Splitting on "///" reverses the join in setCookie. Each segment becomes one Cookie
			// in the same order, so three saved objects give an array of length 3.
			String s1[] = s.split("///");

			Cookie[] aCookie = new Cookie[s1.length];

			for (int i = 0; i < s1.length; i++) {
				JSONObject sCook = JSONUtil.createObject(s1[i]);
				LogUtil.d(TAG, "i : " + i);
				LogUtil.d(TAG, "cookieName : " + JSONUtil.getString(sCook, "cookieName"));
				Cookie cook = new Cookie( );
				cook.setDomain(JSONUtil.getString(sCook, "cookieDomain"));
				cook.setName(JSONUtil.getString(sCook, "cookieName"));
				cook.setPath(JSONUtil.getString(sCook, "cookiePath"));
				cook.setValue(JSONUtil.getString(sCook, "cookieValue"));
				aCookie[i] = cook;
			}

			LogUtil.d(TAG, "COOKE READ FILE ======================================================================");
			cookies = aCookie;
		} else {
			LogUtil.d(TAG, "COOKE READ MEMORY ====================================================================");
		}

		return cookies;
	}

	/**
	 * 쿠키 모두 삭제
	 * 
	 */
	public void removeCookie(Context context) {
		LogUtil.d(TAG, "COOKE REMOVE==========================================================================");
		// The cache is cleared before the saved value is deleted, so getCookie cannot return the
		// old cookies from memory.
		cookies = null;
		deleteData(context, NAME_SYS, SPU_K_COOKIE);
	}
	
	/***
	 * GCM 등록한 id정보
	 *
	 * @return
	 */
	public String getRegistPushKey(Context context) {
		return readString(context, NAME_SYS, SPU_K_REGISTKEY, "");
	}

	/***
	 * GCM 등록한 id저장
	 *
	 * @param key
	 */
	public void setRegistPushKey(Context context, String key) {
		writeString(context, NAME_SYS, SPU_K_REGISTKEY, key);
	}
	
	/***
	 * GCM 등록한 id정보(FCM)
	 *
	 * @return
	 */
	public String getRegistPushFCMKey(Context context) {
		return readString(context, NAME_SYS, SPU_K_REGISTFCM, "");
	}

	/***
	 * GCM 등록한 id저장(FCM)
	 *
	 * @param key
	 */
	public void setRegistPushFCMKey(Context context, String key) {
		writeString(context, NAME_SYS, SPU_K_REGISTFCM, key);
	}

	/***
	 * 유저 아이디 정보
	 *
	 * @return
	 */
	public String getUserID(Context context) {
		return readString(context, NAME_SYS, SPU_K_USER_ID, "");
	}

	/***
	 * 유저 아이디 저장
	 *
	 * @param id
	 */
	public void setUserID(Context context, String id) {
		writeString(context, NAME_SYS, SPU_K_USER_ID, id);
	}

	/***
	 * 유저 패스워드 정보
	 *
	 * @return
	 */
	public String getUserPW(Context context) {
		return readString(context, NAME_SYS, SPU_K_USER_PW, "");
	}

	/***
	 * 유저 패스워드 저장
	 *
	 * @param id
	 */
	public void setUserPW(Context context, String id) {
		writeString(context, NAME_SYS, SPU_K_USER_PW, id);
	}

	/***
	 * 유저 페북 아이디 정보
	 *
	 * @return
	 */
	public String getUserFBID(Context context) {
		return readString(context, NAME_SYS, SPU_K_USER_FBID, "");
	}

	/***
	 * 유저 페북 아이디 저장
	 *
	 * @param fbid
	 */
	public void setUserFBID(Context context, String fbid) {
		writeString(context, NAME_SYS, SPU_K_USER_FBID, fbid);
	}

	/****
	 * 로그인 유저 번호 정보
	 *
	 * @return
	 */
	public int getUserNumber(Context context) {
		return readInt(context, NAME_SYS, SPU_K_USER_NUMBER, 0);
	}

	public void setUserNumber(Context context, int number) {
		writeInt(context, NAME_SYS, SPU_K_USER_NUMBER, number);
	}

	/****
	 * 로그인 유저 레벨 정보
	 *
	 * @return
	 */
	public int getUserLevel(Context context) {
		return readInt(context, NAME_SYS, SPU_K_USER_LEVEL, 0);
	}

	public void setUserLevel(Context context, int level) {
		writeInt(context, NAME_SYS, SPU_K_USER_LEVEL, level);
	}
	
	/****
	 * 로그인 유저 카테고리 번호 정보
	 *
	 * @return
	 */
	public int getUserCategoryId(Context context) {
		return readInt(context, NAME_SYS, SPU_K_USER_CATEGORY_ID, 0);
	}

	public void setUserCategoryId(Context context, int categoryId) {
		writeInt(context, NAME_SYS, SPU_K_USER_CATEGORY_ID, categoryId);
	}

	/***
	 * 로그인 정보
	 *
	 * @param isLogin
	 */
	public void setIsLogin(Context context, boolean isLogin) {
		writeBoolean(context, NAME_SYS, SPU_K_IS_LOGIN, isLogin);
	}

	public boolean getIsLogin(Context context) {
		return readBoolean(context, NAME_SYS, SPU_K_IS_LOGIN, false);
	}

	/***
	 * 자동로그인 여부
	 *
	 * @param isLogin
	 */
	public void setIsAutoLogin(Context context, boolean isLogin) {
		writeBoolean(context, NAME_SYS, SPU_K_IS_LOGIN_AUTO, isLogin);
	}

	public boolean getIsAutoLogin(Context context) {
		// Auto-login, like sound and push below, reads as on when nothing has been saved. The
		// login, information and location flags read as off.
		return readBoolean(context, NAME_SYS, SPU_K_IS_LOGIN_AUTO, true);
	}

	/***
	 * 정보여부
	 *
	 * @param isInformation
	 */
	public void setIsInformation(Context context, boolean isInformation) {
		writeBoolean(context, NAME_SYS, SPU_K_IS_INFORMATION, isInformation);
	}

	public boolean getIsInformation(Context context) {
		return readBoolean(context, NAME_SYS, SPU_K_IS_INFORMATION, false);
	}

	/***
	 * 소리 사용 여부
	 *
	 * @param isOn
	 */
	public void setIsOnSound(Context context, boolean isOn) {
		writeBoolean(context, NAME_SYS, SPU_K_IS_SOUND, isOn);
	}

	public boolean getIsOnSound(Context context) {
		return readBoolean(context, NAME_SYS, SPU_K_IS_SOUND, true);
	}

	/***
	 * 푸쉬 여부
	 *
	 * @param isOn
	 */
	public void setIsOnPush(Context context, boolean isOn) {
		writeBoolean(context, NAME_SYS, SPU_K_IS_PUSH_ON, isOn);
	}

	public boolean getIsOnPush(Context context) {
		return readBoolean(context, NAME_SYS, SPU_K_IS_PUSH_ON, true);
	}

	/**
	 * 사용자 정보
	 *
	 * @return
	 */
	public JSONObject getUserInfo(Context context) {
		return readJSONObject(context, NAME_USER, SPU_K_USER_INFO);
	}

	/**
	 * 사용자 정보 저장
	 */
	public void setUserInfo(Context context, JSONObject jsonUserInfo) {
		// A null argument writes nothing, so the user info saved before stays in place.
		if (jsonUserInfo != null)
			writeString(context, NAME_USER, SPU_K_USER_INFO, jsonUserInfo.toString( ));
	}

	/**
	 * 사용자 정보 지워주기
	 */
	public void removeUserInfo(Context context) {
		deleteData(context, NAME_USER, SPU_K_USER_INFO);
	}

	public int getUserSAMID(Context context) {
		// Uses the readInt overload without an explicit default, unlike the other int getters
		// here.
		return readInt(context, NAME_USER, SPU_K_SAM_MEMBER_ID);
	}

	public void setUserSAMID(Context context, int value) {
		writeInt(context, NAME_USER, SPU_K_SAM_MEMBER_ID, value);
	}

	/**
	 * app관리자 번호
	 *
	 * @return
	 */
	public int getAppAdminNumber(Context context) {
		return readInt(context, NAME_SYS, SPU_K_APP_ADMIN_NUMBER, 0);
	}

	public void setAppAdminNumber(Context context, int adminNumber) {
		writeInt(context, NAME_SYS, SPU_K_APP_ADMIN_NUMBER, adminNumber);
	}

	/***
	 * 로그아웃
	 */
	public void logOut(Context context) {
		// Removes the user info, the cookies (from memory and from storage) and the login flag, so
		// getIsLogin then returns its default of false. User ID, password, auto-login and the
		// numeric user fields are left saved.
		deleteData(context, NAME_USER, SPU_K_USER_INFO);

		removeCookie(context);
		deleteData(context, NAME_SYS, SPU_K_IS_LOGIN);
	}

	/**
	 * 저장된 언어 타입 읽기
	 * 
	 * @return 언어 타입
	 */
	public int getLanguageType(Context context) {
		// Returns 1 when no language has been saved. getPushType uses the same fallback.
		return readInt(context,NAME_SYS, SPU_K_LANGUAGE, 1);
	}

	/**
	 * 언어 타입 저장
	 * 
	 * @param type 타입
	 */
	public void setLanguageType(Context context, int type) {
		writeInt(context, NAME_SYS, SPU_K_LANGUAGE, type);
	}

	/**
	 * 마켓 URL 읽기
	 * 
	 * @return url
	 */
	public String getMarketUrl(Context context) {
		return readString(context, NAME_SYS, SPU_K_MARKET_URL, "market://details?id=com.calledor.wgc2022");
	}

	/**
	 * 마켓 URL 저장
	 * 
	 * @param url url
	 */
	public void setMarketUrl(Context context, String url) {
		writeString(context, NAME_SYS, SPU_K_MARKET_URL, url);
	}
	
	/**
	 * iOS 마켓 URL 읽기
	 * 
	 * @return url
	 */
	public String getMarketUrlIOS(Context context) {
		return readString(context, NAME_SYS, SPU_K_MARKET_URL_IOS, "market://details?id=com.calledor.wgc2022");
	}

	/**
	 * iOS 마켓 URL 저장
	 * 
	 * @param url url
	 */
	public void setMarketUrlIOS(Context context, String url) {
		writeString(context, NAME_SYS, SPU_K_MARKET_URL_IOS, url);
	}

	/**
	 * 푸시 타입 읽기
	 * 
	 * @return 타입
	 */
	public int getPushType(Context context) {
		return readInt(context, NAME_SYS, SPU_K_PUSH_TYPE, 1);
	}

	/**
	 * 푸쉬 타입
	 * 
	 * @param type
	 */
	public void setPushType(Context context, int type) {
		writeInt(context, NAME_SYS, SPU_K_PUSH_TYPE, type);
	}

	/**
	 * 즐겨찾기, 자주사용 등 리스트 읽어오기
	 * 
	 * @param Code 코드
	 * @return
	 */
	public JSONArray getCodeList(Context context, String Code) {
		// The caller's code string is used directly as the key in NAME_USER, so it must not match
		// any of the SPU_K_ keys kept in that store.
		return readJSONArray(context, NAME_USER, Code);
	}

	/**
	 * 즐겨찾기, 자주사용 등 리스트 저장하기
	 * 
	 * @param Code 코드
	 * @param jarr
	 */
	public void setCodeList(Context context, JSONArray jarr, String Code) {
		writeJSONArray(context, NAME_USER, Code, jarr);
	}

	/**
	 * 위치 정보 동의 여부
	 * 
	 * @return
	 */
	public boolean getAgreeLocation(Context context) {
		return readBoolean(context, NAME_SYS, SPU_K_IS_LOCATION, false);
	}

	/**
	 * 위치 정보 동의 여부
	 * 
	 * @param b 동의 여부
	 */
	public void setAgreeLocation(Context context, boolean b) {
		writeBoolean(context, NAME_SYS, SPU_K_IS_LOCATION, b);
	}

	public void setReFundNo(Context context, String array1, String array2) {
		// Both parts are saved as one string joined by "/". For example, "12" and "34" are stored
		// as "12/34".
		writeString(context, NAME_USER, SPU_K_REFUND_NO, array1 + "/" + array2);
	}

	public String[] getReFundNo(Context context) {
		String str = readString(context, NAME_USER, SPU_K_REFUND_NO, "");
		// With nothing saved it returns two empty strings, so callers can read index 0 and 1.
		if(FormatUtil.isNullorEmpty(str)) {
			return new String[] { "", "" };
		}else {
			// The array holds one entry per "/"-separated part. "12/34" gives ["12","34"], but
			// Java's split drops trailing empty strings, so "12/" gives only ["12"].
			return str.split("/");
		}

	}

	public void removeReFundNo(Context context) {
		deleteData(context, NAME_USER, SPU_K_REFUND_NO);
	}

	/**
	 * 이메일 아이디 저장
	 *
	 * @param email
	 */
	public void setEmailID(Context context, String email) {
		writeString(context, NAME_USER, SPU_K_EMAIL, email);
	}

	/**
	 * 이메일 아이디 정보
	 *
	 * @return
	 */
	public String getEmailID(Context context) {
		return readString(context, NAME_USER, SPU_K_EMAIL, "");
	}
	
	/**
	 * 선택한 이벤트 정보
	 *
	 * @return
	 */
	public JSONObject getSelectedEventInfo(Context context) {
		return readJSONObject(context, NAME_USER, SPU_K_SELECTED_EVENT_INFO);
	}

	/**
	 * 선택한 이벤트 정보 저장
	 */
	public void setSelectedEventInfo(Context context, JSONObject jsonSelectedEventInfo) {
		// A null argument writes nothing and keeps the event info saved before.
		if (jsonSelectedEventInfo != null)
			writeString(context, NAME_USER, SPU_K_SELECTED_EVENT_INFO, jsonSelectedEventInfo.toString( ));
	}
	
	public int getEventScheduleID(Context context){
		// Returns 0 when no schedule ID has been saved. The value is kept in NAME_SYS, and logOut
		// does not remove it.
		return readInt(context, NAME_SYS, SPU_K_EVENT_SCHEDULE_ID, 0);
	}
	
	public void setEventScheduleID(Context context, int scheduleID){
		writeInt(context, NAME_SYS, SPU_K_EVENT_SCHEDULE_ID, scheduleID);
	}
	
	/**
	 * 팝업창 뛰운 날짜
	 * @return
	 */
	public String getPopupDate(Context context){
		// Returns the date string exactly as setPopupDate saved it, or an empty string if none was
		// saved.
		return readString(context, NAME_SYS, SPU_K_APP_CHECK_DIALOG, "");
	}
	
	/**
	 * 팝업창 뛰운 날짜 저장
	 * @param date
	 */
	public void setPopupDate(Context context, String date){
		writeString(context, NAME_SYS, SPU_K_APP_CHECK_DIALOG, date);
	}

}
