/*
 * Validates text from Android input views for email, password, phone number and required fields,
 * leaving emptiness and pattern tests to FormatUtil. Each check runs its conditions in a fixed
 * order and stops at the first one that fails, picking the matching message constant. On failure
 * it shows that message through Alert, using the view's context, and moves focus to the field that
 * failed. Each method returns true only when every one of its conditions passes, and shows nothing
 * in that case.
 */
package com.calledor.wgc2022.util;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

///////////////////////////////////////////////////////////////////////////////////////////////
// 유효성 검사 Util
///////////////////////////////////////////////////////////////////////////////////////////////
public class ValidateUtil {
	// 아이디 문자자리수
	public static final int LENGTH_ID = 1;
	
	// 비밀번호 문자자리수
	public static final int LENGTH_PWD = 4;

	// 핸드폰 문자자리수
	public static final int LENGTH_PHONE = 10;
	
	// 이메일 체크 메시지
    public static final String MSG_EMIL_1 ="이메일을 입력해주세요.";
    public static final String MSG_EMIL_2 ="이메일을 정확히 입력해주세요.";
            
    // 아이디 체크 메시지
    public static final String MSG_ID_1 ="아이디를 입력해주세요.";
    /**
     * Holds a %d placeholder that String.format fills with a length.
     */
    public static final String MSG_ID_2 ="아이디를 %d자이상 입력해주세요.";
    public static final String MSG_ID_3 ="아이디를 정확히 입력해주세요.";
    
    // 비밀번호 체크 메시지
    public static final String MSG_PWD_1 ="비밀번호를 입력해주세요.";
    /**
     * String.format fills this with LENGTH_PWD, so the message names a minimum of 4.
     */
    public static final String MSG_PWD_2 ="비밀번호를 %d자리 이상 입력해주세요.";
    public static final String MSG_PWD_3 ="비밀번호가 일치하지 않습니다.";
    
    // 핸드폰 체크 메시지
    public static final String MSG_PHONE_1 ="휴대전화번호를 입력해주세요.";
    public static final String MSG_PHONE_2 ="휴대전화번호를 정확히 입력해주세요.";
    
    public static boolean checkEmail(EditText targetEdit) {
		// Empty text yields the "enter email" message; non-empty text that fails
		// FormatUtil.isEmailPattern yields the "enter correctly" message.
		String targetText = targetEdit.getText().toString();
		boolean isValid = false;
		String msg = "";
		if(FormatUtil.isNullorEmpty(targetText)){
			isValid = false;
			msg = MSG_EMIL_1;
		}else if(!FormatUtil.isEmailPattern(targetText)) {
			isValid = false;
			msg = MSG_EMIL_2;
		}else {
			isValid = true;
		}
		if(!isValid){
			// Only on failure: the chosen message is shown and focus returns to the field.
			new Alert().showAlert(targetEdit.getContext(), msg);
			targetEdit.requestFocus();
		}
		return isValid;
	}
    
    /**
	 * 비밀번호 체크.
	 *
	 * @param editPwd the edit pwd
	 * @param editPwdVerify the edit pwd verify
	 * @return true, if successful
	 */
	public static boolean checkPassword(EditText editPwd, EditText editPwdVerify) {
		String pwd = editPwd.getText().toString();
		String pwdVerify = editPwdVerify.getText().toString();
		// Lengths are counted in EUC-KR bytes by FormatUtil.getByteLength, and a negative result
		// falls back to the character count. For example, "abc" is 3 bytes, below LENGTH_PWD 4, so
		// it gets MSG_PWD_2 formatted with 4.
		int pwdVerifyLen = FormatUtil.getByteLength(pwdVerify, "EUC-KR");
		int pwdLen = FormatUtil.getByteLength(pwd, "EUC-KR");
		if(pwdLen < 0) pwdLen = pwd.length();
		if(pwdVerifyLen < 0) pwdVerifyLen = pwdVerify.length();
		boolean isValid = false; String msg = "";
		// Steps run in order: each field must be non-empty, then each must meet the minimum
		// length, then both must match. The first step that fails sets the message and focuses
		// that field. A mismatch focuses neither field.
		if(FormatUtil.isNullorEmpty(pwd)){
			isValid = false; msg = MSG_PWD_1;
			editPwd.requestFocus();
		}else if(FormatUtil.isNullorEmpty(pwdVerify)){
			isValid = false; msg = MSG_PWD_1;
			editPwdVerify.requestFocus();
		}else if( pwdLen < LENGTH_PWD ){
			isValid = false; msg = String.format(MSG_PWD_2, LENGTH_PWD);
			editPwd.requestFocus();
		}else if( pwdVerifyLen < LENGTH_PWD ){
			isValid = false; msg = String.format(MSG_PWD_2, LENGTH_PWD);
			editPwdVerify.requestFocus();
		}else if(!pwd.equals(pwdVerify)) {
			isValid = false; msg = MSG_PWD_3;
		}else {
			isValid = true;
		}
		if(!isValid){
			// Focus was already moved in the branch that failed, so only the alert is left to
			// show. It uses the first field's context even when the second field failed.
			new Alert().showAlert(editPwd.getContext(), msg);
		}
		return isValid;
	}
    
	 /**
	    * 비밀번호 체크.
	    *
	    * @param editPwd the edit pwd
	    * @param editPwdVerify the edit pwd verify
	    * @return true, if successful
	    */
	   public static boolean checkPasswordIsNotNull(EditText editPwd, EditText editPwdVerify) {
	      String pwd = editPwd.getText().toString();
	      String pwdVerify = editPwdVerify.getText().toString();
	      int pwdVerifyLen = FormatUtil.getByteLength(pwdVerify, "EUC-KR");
	      int pwdLen = FormatUtil.getByteLength(pwd, "EUC-KR");
	      if(pwdLen < 0) pwdLen = pwd.length();
	      if(pwdVerifyLen < 0) pwdVerifyLen = pwdVerify.length();
	      boolean isValid = false; String msg = "";
	      // Unlike checkPassword, leaving both fields empty counts as valid and shows no alert. If
	      // only one field is empty, or both are filled, the same steps as checkPassword apply.
	      if(FormatUtil.isNullorEmpty(pwd) && FormatUtil.isNullorEmpty(pwdVerify)){
	         isValid = true; msg = "";
	      }else if(FormatUtil.isNullorEmpty(pwd)){
	         isValid = false; msg = MSG_PWD_1;
	         editPwd.requestFocus();
	      }else if(FormatUtil.isNullorEmpty(pwdVerify)){
	         isValid = false; msg = MSG_PWD_1;
	         editPwdVerify.requestFocus();
	      }else if( pwdLen < LENGTH_PWD ){
	         isValid = false; msg = String.format(MSG_PWD_2, LENGTH_PWD);
	         editPwd.requestFocus();
	      }else if( pwdVerifyLen < LENGTH_PWD ){
	         isValid = false; msg = String.format(MSG_PWD_2, LENGTH_PWD);
	         editPwdVerify.requestFocus();
	      }else if(!pwd.equals(pwdVerify)) {
	         isValid = false; msg = MSG_PWD_3;
	      }else {
	         isValid = true;
	      }
	      if(!isValid){
	         new Alert().showAlert(editPwd.getContext(), msg);
	      }
	      return isValid;
	   }	

	/**
	 * 휴대폰 번호 체크.
	 *
	 * @param targetText the target text
	 * @return true, if successful
	 */
	public static boolean checkPhone(TextView targetText) {
		String phone = targetText.getText().toString();
		boolean isValid = false; String msg = "";
		// Only emptiness is checked here; the EditText overload adds the FormatUtil.isPhoneNumber
		// test and MSG_PHONE_2.
		if(FormatUtil.isNullorEmpty(phone)){
			isValid = false; msg = MSG_PHONE_1;
		}else {
			isValid = true;
		}
		if(!isValid){
			new Alert().showAlert(targetText.getContext(), msg);
			targetText.requestFocus();
		}
		return isValid;
	}

	/**
	 * 휴대폰 번호 체크.
	 *
	 * @param targetEdit the target edit
	 * @return true, if successful
	 */
	public static boolean checkPhone(EditText targetEdit) {
		String targetText = targetEdit.getText().toString();
		boolean isValid = false;
		String msg = "";
		if(FormatUtil.isNullorEmpty(targetText)){
			isValid = false;
			msg = MSG_PHONE_1;
		}else if(!FormatUtil.isPhoneNumber(targetText)) {
			isValid = false;
			msg = MSG_PHONE_2;
		}else {
			isValid = true;
		}
		if(!isValid){
			new Alert().showAlert(targetEdit.getContext(), msg);
			targetEdit.requestFocus();
		}
		return isValid;
	}

	/**
	 * 값이 입력되었는지 체크.
	 *
	 * @param targetTxt the target txt
	 * @param msg the msg
	 */
	public static boolean checkNull(TextView targetTxt, String msg){
		// The caller supplies the message, so this one routine serves any required field.
		boolean isValid = !FormatUtil.isNullorEmpty(targetTxt.getText().toString());
		if(!isValid){
			new Alert().showAlert(targetTxt.getContext(), msg);
			targetTxt.requestFocus();
		}
		return isValid;
	}

	/**
	 * 값이 입력되었는지 체크.
	 *
	 * @param targetTxt the target txt
	 * @param msg the msg
	 */
	public static boolean checkNull(Button targetTxt, String msg){
		// Same logic as the TextView overload. Because Button and EditText both extend TextView,
		// Java picks the most specific overload at compile time from the argument's declared type.
		boolean isValid = !FormatUtil.isNullorEmpty(targetTxt.getText().toString());
		if(!isValid){
			new Alert().showAlert(targetTxt.getContext(), msg);
			targetTxt.requestFocus();
		}
		return isValid;
	}
	
	/**
	 * 값이 입력되었는지 체크.
	 *
	 * @param targetTxt the target txt
	 * @param msg the msg
	 */
	public static boolean checkNull(EditText targetTxt, String msg){
		boolean isValid = !FormatUtil.isNullorEmpty(targetTxt.getText().toString());
		if(!isValid){
			new Alert().showAlert(targetTxt.getContext(), msg);
			targetTxt.requestFocus();
		}
		return isValid;
	}
}
