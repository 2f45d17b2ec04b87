/*
 * Base activity for every screen. onCreate reads the application object, the stored language and
 * the display size, then lets a subclass refuse to open through getBundle. After that it runs the
 * four setup hooks in a fixed order. setView(int) wraps the subclass layout in the shared atv_base
 * frame and fills the protected top-bar fields, so subclasses can rely on those fields only from
 * findView onward.
 */
package com.calledor.wgc2022.atv;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.util.SPUtil;

/**
 * 모든 화면의 기본 Activity.
 * onCreate 에서 getBundle → setView → findView → init → configureListener 순으로 호출한다.
 * getBundle 이 false 를 돌려주면 화면을 닫는다.
 */
public abstract class AtvBase extends Activity {

	protected MainApplication main_app = null;

	/** 1 한국어, 2 영어 */
	protected int mLanguageType = 1;

	/** 화면 크기 (가로, 세로 px) */
	protected int[] mDeviceSize = new int[2];

	protected LinearLayout mBaseAll = null;
	protected LinearLayout mBaseTop = null;
	protected LinearLayout mBaseBottom = null;
	protected LinearLayout mBaseTopTitle = null;
	protected TextView mTxtTopTitle = null;
	protected ImageView mImgTopTitle = null;
	protected ImageView mBtnTopLeftImg = null;
	protected ImageView mBtnTopRightImg = null;
	protected ImageView mBtnTopRightImg2 = null;
	protected ImageView mBtnTopRightImg3 = null;
	protected TextView mBtnTopRightTxt2 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast holds only if the app's Application class is MainApplication; any other class
		// throws ClassCastException on every screen.
		main_app = (MainApplication) getApplication();
		mLanguageType = SPUtil.getInstance().getLanguageType(this);
		getDisplaySize();

		// Language and size are read before getBundle so a subclass can already use them there. A
		// false result finishes the activity and skips all four hooks, so no view field is set.
		if (!getBundle()) {
			finish();
			return;
		}

		setView();
		findView();
		init();
		configureListener();
	}

	protected boolean getBundle() {
		return true;
	}

	protected abstract void setView();

	protected abstract void findView();

	protected abstract void init();

	protected abstract void configureListener();

	/** 공통 틀(atv_base)의 본문에 화면 레이아웃을 넣는다. */
	protected void setView(int layoutResID) {
		// The top-bar fields stay null until this method runs. A subclass whose setView() does not
		// call it must not touch them.
		setContentView(R.layout.atv_base);

		mBaseAll = (LinearLayout) findViewById(R.id.baseAll);
		mBaseTop = (LinearLayout) findViewById(R.id.baseTop);
		mBaseBottom = (LinearLayout) findViewById(R.id.baseBottom);
		mBaseTopTitle = (LinearLayout) findViewById(R.id.baseTopTitle);
		mTxtTopTitle = (TextView) findViewById(R.id.txtTopTitle);
		mImgTopTitle = (ImageView) findViewById(R.id.imgTopTitle);
		mBtnTopLeftImg = (ImageView) findViewById(R.id.btnTopLeftImg);
		mBtnTopRightImg = (ImageView) findViewById(R.id.btnTopRightImg);
		mBtnTopRightImg2 = (ImageView) findViewById(R.id.btnTopRightImg2);
		mBtnTopRightImg3 = (ImageView) findViewById(R.id.btnTopRightImg3);
		mBtnTopRightTxt2 = (TextView) findViewById(R.id.btnTopRightTxt2);

		LinearLayout body = (LinearLayout) findViewById(R.id.baseBody);
		// With attachToRoot true the subclass layout goes straight into baseBody, so the
		// findViewById calls in findView reach its views through the activity.
		LayoutInflater.from(this).inflate(layoutResID, body, true);
	}

	public Activity getContext() {
		return this;
	}

	public void getDisplaySize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mDeviceSize[0] = dm.widthPixels;
		mDeviceSize[1] = dm.heightPixels;
	}
}
