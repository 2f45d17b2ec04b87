/*
 * Main screen that hosts a WebView of the app server's pages and turns special "app:" links into
 * native screens or actions. init chooses the first page from the launch flags that getBundle
 * reads from the intent. It also starts an app-info request whose response opens a splash dialog
 * showing a random event image for three seconds. When the splash closes, an optional notice popup
 * follows, and the user can hide it for the rest of the day through a stored date. Screens started
 * from the page report back through request codes, and onActivityResult reloads, redirects or logs
 * out.
 */
package com.calledor.wgc2022.atv.module;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.adapter.ImageViewPagerAdapter;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.event.AtvEventSettingMain;
import com.calledor.wgc2022.atv.module.talk.AtvTalkList;
import com.calledor.wgc2022.atv.user.AtvUserLoginGate;
import com.calledor.wgc2022.atv.user.AtvUserProfile;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.DBHelper;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.ImageUtil;
import com.calledor.wgc2022.util.InflateUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.GImageView;
import com.calledor.wgc2022.view.GListView;
import com.ssomai.android.scalablelayout.ScalableLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/*
 * class desc : 메인 화면 웹뷰
 */
public class AtvAppMain extends AtvBase 
{
	/**
	 * The five tab labels are looked up in findView from the tab view inflated there. Which layout
	 * they come from depends on the user level.
	 */
	TextView tabhome = null;
	TextView tabmessage = null;
	TextView tabpeople = null;
	TextView tabnote = null;
	TextView tabpage = null;
	
	/**
	 * Holds the splash dialog so the delayed dismiss posted in setSplashPopup can reach it.
	 */
	Dialog dialog = null;
	
	/**
	 * Holds the notice popup so its close icon can dismiss it.
	 */
	Dialog dialog2 = null;
	
	LinearLayout llbottom = null;
	
	/* Top */
	private SwipeRefreshLayout swipe_refresh = null;

	/* View */
	private WebView	webview = null;
	private GListView list = null;

	/* Internal */
	private int	mEventID = 0;

	private JSONObject mJson = null;
	
	private ImageView ivmainimage = null;
	
	
	/**
	 * These request codes are passed to startActivityForResult and matched in onActivityResult.
	 * MAIN_REQUEST is shared by the settings screen and My Page, so both can trigger the logout
	 * path.
	 */
	final private int	MAIN_REQUEST		= 1;
	final private int	PROFILE_REQUEST		= 2;
	final private int	TALK_REQUEST		= 3;	//live feed 세팅 변경시 웹뷰url변경 위해
	
	
	/**
	 * is_message, scheme_url and is_scheme are filled in getBundle. scheme_url stays "" unless a
	 * non-empty extra arrives, so init can test its length without a null check.
	 */
	private boolean is_message = false;
	private String scheme_url = "";
	private boolean is_scheme = false;
	
	private DBHelper	mDbHelper = null;
	private DBHelper getDBHelper() {
		if (mDbHelper == null) {
			mDbHelper = new DBHelper(this);
		}
		return mDbHelper;
	}

	
	@Override
	protected boolean getBundle() 
	{
		// Missing extras fall back to false, and scheme_url keeps "", which sends init to the
		// default start page.
		is_message = getIntent().getBooleanExtra("is_message", false);
		String murl = getIntent().getStringExtra("scheme_url");
		if(murl != null && murl.length() > 0){
			scheme_url = murl;
		}
		is_scheme = getIntent().getBooleanExtra("is_scheme",false);
		LogUtil.e("AtvAppMain scheme_url "+scheme_url+", is_scheme "+is_scheme);
		return super.getBundle();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * @see com.calledor.wgc2022.atv.AtvBase#setView()
	 */
	@Override
	protected void setView() 
	{
		setView(R.layout.atv_app_main);
	}

	/**
	 * @see com.calledor.wgc2022.atv.AtvBase#findView()
	 */
	@Override
	protected void findView() 
	{
		llbottom = (LinearLayout) findViewById(R.id.llbottom);
		
		View tab = null;
		
		// The tab layout is chosen by user level. A level up to 40 gets item_bottom_tab, 41 to 50
		// gets the _50 layout, and anything above 50 gets the _51 layout. For example, level 45
		// gets item_bottom_tab_50.
		int LEVEL_IMPORTANT = 40;
		int LEVEL_ALL = 50;
		if(SPUtil.getInstance().getUserLevel(getContext())<=LEVEL_IMPORTANT){
			tab = InflateUtil.inflate(getContext(), R.layout.item_bottom_tab, null);
		}else if(SPUtil.getInstance().getUserLevel(getContext())<=LEVEL_ALL){
			tab = InflateUtil.inflate(getContext(), R.layout.item_bottom_tab_50, null);
		}else{
			tab = InflateUtil.inflate(getContext(), R.layout.item_bottom_tab_51, null);
		}
		
		
		ScalableLayout sltab = (ScalableLayout) tab.findViewById(R.id.tab);
    	// The tab row is hidden, but the inflated view is still added to llbottom and its labels
    	// are still looked up and wired.
    	sltab.setVisibility(View.GONE);
    	
    	tabhome = (TextView) tab.findViewById(R.id.tabhome);
    	tabmessage = (TextView) tab.findViewById(R.id.tabmessage);
    	tabpeople = (TextView) tab.findViewById(R.id.tabpeople);
    	tabnote = (TextView) tab.findViewById(R.id.tabnote);
    	tabpage = (TextView) tab.findViewById(R.id.tabpage);
    	
    	llbottom.addView(tab);
		
		swipe_refresh	= (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		
		webview = (WebView) findViewById(R.id.webview);
		list			= (GListView) findViewById(R.id.list);
		
		ivmainimage			= (ImageView) findViewById(R.id.ivmainimage);
		
		
	}

	/**
	 * @see com.calledor.wgc2022.atv.AtvBase#init()
	 */
	@Override
	protected void init() 
	{
		mBaseTopTitle.setVisibility(View.GONE);
		mTxtTopTitle.setVisibility(View.VISIBLE);
		mBtnTopRightTxt2.setText("  MyPage  ");
		mBtnTopRightTxt2.setBackgroundResource(R.drawable.btn_white_bg);
		
		// The app-info request runs asynchronously, so the splash appears whenever the server
		// answers while the WebView loads its page in parallel.
		callApi_getAppInfo();
		
		settingWebView();

		String user_id = Uri.encode(SPUtil.getInstance().getUserID(getContext()), "@");
		int user_num = SPUtil.getInstance().getUserNumber(getContext());
		// Four start pages are possible. A launch with the scheme flag and a usable server URL
		// opens that URL, and the scheme flag alone opens the eposter list. A message launch opens
		// the message list, and every other launch opens the start page. Each URL gets the email
		// and user_id query appended.
		if(is_scheme){
			if(scheme_url.length() > 0 && !scheme_url.startsWith("http")){
				scheme_url = "https://app-server.example"+scheme_url;
			}
			if(scheme_url.length() > 0 && isAppServerUrl(scheme_url)){				//scheme, scheme_url 같이 들어올경우(알림)
				LogUtil.e("set scheme_url");
				sendWebView(scheme_url+"?email="+user_id+"&user_id="+user_num, true);
			}else{												//scheme만 들어올경우(푸시)
				LogUtil.e("null scheme_url");
				sendWebView("https://app-server.example/web/gas/eposter/get_list?email="+user_id+"&user_id="+user_num, true);
			}
		}else{
			if (is_message ) {									// 메시지에서 왓을시
				sendWebView("https://app-server.example/web/gas/message/message_list?email="+user_id+"&user_id="+user_num, true);
			} else {
				sendWebView("https://app-server.example/web/gas/start_page?email="+user_id+"&user_id="+user_num, true);
			}
		}
	}
	
	

	/**
	 * Returns true only for an http or https scheme (any case) whose authority equals the server
	 * host, ignoring case. The authority includes any port or user part, so
	 * "app-server.example:8443" does not match.
	 */
	private boolean isAppServerUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
				&& "app-server.example".equalsIgnoreCase(uri.getEncodedAuthority());
	}

	/**
	 * @see com.calledor.wgc2022.atv.AtvBase#configureListener()
	 */
	@Override
	protected void configureListener() 
	{
		
		// The top-left button only steps back through WebView history. With no history it does
		// nothing, unlike onBackPressed, which then leaves the screen.
		mBtnTopLeftImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if (webview.canGoBack()) {
					webview.goBack();
				}
			}
		});
		
		ivmainimage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		
		mBtnTopRightTxt2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
			}
		});
		
		tabhome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
			}
		});
		
		tabmessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		
		tabpeople.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
			}
		});
		
		tabnote.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		tabpage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// My Page is started under MAIN_REQUEST, so a 99990 result from it sends the user
				// to the login gate.
				Intent intent = new Intent(getContext(), AtvMyPage.class);
				startActivityForResult(intent, MAIN_REQUEST);
				
			}
		});
		
		
	}

	// #desc 웹뷰 설정
	@SuppressLint("NewApi")
	private void settingWebView(){
		WebSettings set = webview.getSettings();
		set.setJavaScriptEnabled(true);
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		set.setPluginState(WebSettings.PluginState.ON_DEMAND);
		set.setSupportMultipleWindows(false);	// new-window links load in place: no onCreateWindow handler is set
		set.setLoadsImagesAutomatically(true);
		set.setSupportZoom(true);
		set.setBuiltInZoomControls(true);
		set.setDisplayZoomControls(false);
		set.setUseWideViewPort(true);
		set.setLoadWithOverviewMode(true);

		// With LOAD_NO_CACHE every load, including pull-to-refresh, fetches from the network
		// instead of the cache.
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);

		set.setDomStorageEnabled(true);

		mBtnTopLeftImg.setVisibility(View.VISIBLE);
		mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
		mBtnTopLeftImg.setBackground(null);

		/*	"새로 고침" 설정
		 * */
		swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webview.reload();
			}
		});

	}

	/**
	 * 웹뷰 호출
	 * */
	private void sendWebView(String url, boolean isShow){
		// Swipe refresh is disabled while a finger moves over the page, so scrolling the page
		// upward is not taken as a refresh pull, and it is re-enabled on up or cancel. Returning
		// false lets the WebView still handle every touch.
		webview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					swipe_refresh.setEnabled(true);
					break;
				case MotionEvent.ACTION_MOVE:
					swipe_refresh.setEnabled(false);
				}
				return false;
			}
		});

		// Each call installs a new client with the same handling, so the latest call's client is
		// the one in effect.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				LogUtil.e("webview shouldOverrideUrlLoading url "+url);
				// The app: links are matched exactly and consumed by returning true, so the
				// WebView never tries to load them.
				if (url.equals("app:open_user_settings")) {
					Intent intent = new Intent(getContext(), AtvEventSettingMain.class);
					    		        	
					startActivityForResult(intent, MAIN_REQUEST);
					
					return true;
				}
				if (url.equals("app:open_live_feed")) {
					Intent intent = new Intent(getContext(), AtvTalkList.class);
					            	
					startActivityForResult(intent, TALK_REQUEST);
					return true;
				}
				if (url.equals("app:open_profile")) {
					// The profile opens only for user level 50 or below. Higher levels still
					// consume the link but nothing happens.
					if(SPUtil.getInstance().getUserLevel(getContext()) <= 50) {
						Intent intent = new Intent(getContext(), AtvUserProfile.class);
						startActivityForResult(intent, PROFILE_REQUEST);
					}
					return true;
				}
				if (url.equals("app:error_not_logged")) {							// 로그인되지 않은 경우
					
					Intent intent	= new Intent(getContext(), AtvUserLoginGate.class);
					startActivity(intent);
					// The screen finishes so that backing out of the login gate does not return to
					// this logged-out page.
					finish();
					
					
					return true;
				}
				if(url.equals("app:badge_count:0")){
					try {
						NotificationManager notificationmanager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						// The zero-badge link clears every notification this app has posted. A
						// failure is only logged, and the link is still consumed.
						notificationmanager.cancelAll();
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.e("NotificationManager cancelAll error");
					}
					return true;
				}
				// A PDF on the app server is opened outside the app through a document-viewer URL
				// wrapped in ACTION_VIEW. Any other PDF falls through and loads in the WebView.
				if(url.endsWith(".pdf")){
					if(url.startsWith("https://app-server.example")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/gview?embedded=true&url="+url));
						startActivity(intent);
						return true;
					}
				}
				// Returning false lets the WebView load every other URL itself.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				swipe_refresh.setRefreshing(false);
			}

		});

		LogUtil.e("loadUrl "+url);
		webview.loadUrl(url);

	}
	
	// #desc MainActivity 호출시 "앱 정보 조회" API
	private void callApi_getAppInfo()
	{
		// The request is a GET expressed through the _method parameter, and it is decoded as JSON
		// by GJSONDecoder.
		final GPClient request = new GPClient(this);
		request.setUri("https://app-server.example/api/v1/app/1");
		request.addParameter("_method", "GET");

		request.setDecoder(new GJSONDecoder(1));

		// API 호출 실패 했을 때..
		request.addHandler(new GFailedHandler()
		{
			@Override
			public void failedExecute(GBean result)
			{

	        }
		});

		/* 서버 응답 후 핸들러 실행 */
		request.addHandler(new IHttpHandler()
		{
			@Override
			public GBean handle(GBean bean)
			{
				// Only the first element of "events" is read, both for the splash photos and for
				// the popup image.
				JSONObject json = (JSONObject) bean.get("entity");
				
				JSONArray jsonarray = JSONUtil.getJSONArray(json, "events");
				
				int array_size = 3;
				
				String imgurl_array[] = new String[array_size];
				int count = 0;
				// The loop checks photo_1 to photo_3 of the first event and packs the non-empty
				// values at the front of imgurl_array.
				for (int i = 0; i < array_size; i++) {
					JSONObject mjson = JSONUtil.getJSONObject(jsonarray, 0);
					String imgurl = JSONUtil.getString(mjson, "photo_"+(i+1));
					// photo_1/2/3 중 값이 있는 것만 배열에 추가한다
					if (0 < imgurl.length()) {
						imgurl_array[count] = JSONUtil.getString(JSONUtil.getJSONObject(jsonarray, 0), "photo_"+(i+1));
						++count;
					}
				}
				
				// photo_4 of the first event is the notice popup image, and an empty value means
				// no popup.
				String popupurl = JSONUtil.getString(JSONUtil.getJSONObject(jsonarray, 0), "photo_4");
				
				String get_date = SPUtil.getInstance().getPopupDate(getContext());
				String compare_date = getToday();
				LogUtil.e("get date "+get_date+", compare date "+compare_date);
				// 오늘 이미 "다시 보지 않기"를 선택했으면 공지 팝업을 띄우지 않는다
				if(get_date.length() != 0){
					if(get_date.equals(compare_date)){
						popupurl = "";
					}
				}
				
				
				// count is the number of non-empty photo_N values, and they sit packed at the
				// front of the array, so the random index always lands on a filled slot. For
				// example, with photo_1 and photo_3 set, the array is [p1, p3, null], count is 2
				// and nextInt(2) picks 0 or 1. With no photo (or no event) the splash has no image.
				String url = count > 0 ? imgurl_array[new Random().nextInt(count)] : "";	// 스플래시 이미지 랜덤 선택
					
				// The splash dialog opens even when url is empty. In that case it shows no image
				// but still closes after three seconds and can chain to the popup.
				setSplashPopup(url, popupurl);
				
				return null;
			}
		});

		GExecutor.getInstance().execute(request);
	}
	
	/**
	 * Both dialogs use the dialog_image layout with a pager holding a single GImageView. The
	 * splash leaves the close and check rows as the layout defines them.
	 */
	private void setSplashPopup(final String imgurl, final String popupurl){
		dialog = new Dialog(getContext(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        View mview = getLayoutInflater().inflate(R.layout.dialog_image, null);
    	
        ViewPager pager = (ViewPager) mview.findViewById(R.id.pager);
        ImageViewPagerAdapter adapter = new ImageViewPagerAdapter();
        pager.setAdapter(adapter);

    	GImageView image = new GImageView(this);
        setImageView(image, imgurl);        
     
        adapter.add(image, imgurl, null);

		mview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The popup opens only from the splash's dismiss listener, so it always follows
				// the splash and never shows alone.
				if(popupurl!=null && popupurl.length() > 0){
					setpopup(popupurl);
				}
			}
				
		});

		dialog.setContentView(mview);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
		
		// Closes the splash after 3000 ms, which fires the dismiss listener above and can then
		// open the notice popup. A screen that has finished or gone by then is left alone: its
		// window takes the splash with it.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isFinishing() && !isDestroyed()) dialog.dismiss();
				
			}
		}, 3000);
	}
	
	
	private void setpopup(final String imgurl){
		dialog2 = new Dialog(getContext(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        View mview = getLayoutInflater().inflate(R.layout.dialog_image, null);
    	
        ImageView ivclose = (ImageView) mview.findViewById(R.id.ivclose);
        final ImageView ivcheck = (ImageView) mview.findViewById(R.id.ivcheck);
        LinearLayout llclose = (LinearLayout) mview.findViewById(R.id.llclose);
        LinearLayout llcheck = (LinearLayout) mview.findViewById(R.id.llcheck);
        // The close and check rows are made visible here, which turns the shared layout into the
        // notice popup.
        llclose.setVisibility(View.VISIBLE);
        llcheck.setVisibility(View.VISIBLE);
        
        ViewPager pager = (ViewPager) mview.findViewById(R.id.pager);
        ImageViewPagerAdapter adapter = new ImageViewPagerAdapter();
        pager.setAdapter(adapter);

    	GImageView image = new GImageView(this);
        setImageView(image, imgurl);        
     
        adapter.add(image, imgurl, null);

        ivclose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog2.dismiss();
			}
		});
        
        ivcheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the check icon toggles its selected state, and that state is read only
				// when the popup is dismissed.
				ivcheck.setSelected(!ivcheck.isSelected());
			}
		});
        
        dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// If the check icon is selected at dismissal, for any reason including the close
				// icon, today's date is stored. The app-info handler compares it next time to skip
				// the popup.
				if(ivcheck.isSelected()){
					String get_date = getToday();
					LogUtil.e("set date "+get_date);
					SPUtil.getInstance().setPopupDate(getContext(), get_date);
				}					
			}
		});

		dialog2.setContentView(mview);
		dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog2.show();
	}
	
	/**
	 * Uses the "yyyy-MM-dd" pattern in the default time zone, the same form that is stored, so a
	 * plain string comparison compares calendar days.
	 */
	private String getToday(){
		Date date = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	String strDate = sdf.format(date);
    	return strDate;
	}
	
	/**
	 * The callback and tag are cleared first so an earlier load cannot touch this view. With a
	 * URL, the bitmap is shown and the tag set only once a non-null bitmap arrives. With an empty
	 * URL, only the tag is set and the image stays blank.
	 */
	private void setImageView(final GImageView imageView, final String url) {
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setCallback(null);
		imageView.setTag(null);
		
		if(FormatUtil.isNullorEmpty(url) == false) {
			imageView.setCallback(new GImageView.Callback() {			
				@Override
				public void callback(int status, Object tag, Bitmap bitmap) {
					if(bitmap != null) {
						imageView.setImageBitmap(bitmap);
						imageView.setTag(url);					
					} 
				}
			});
			imageView.setImageURL(ImageUtil.wrapImgUrl(url, ""), url);
		} else {
			imageView.setTag(url);
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
		// Hardware back walks WebView history first and leaves the screen only when there is none.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == MAIN_REQUEST) {
			
			// A result code of 99990 from settings or My Page sends the user to the login gate and
			// closes this screen.
			if (resultCode == 99990) {
				startActivity(new Intent(getContext(), AtvUserLoginGate.class));
				finish();
			}
			
		}
		else if (requestCode == PROFILE_REQUEST) {				// 프로필 화면에서 돌아오면 새로고침
			// Returning from the profile reloads the page whatever the result code is.
			webview.reload();
		}
		else if (requestCode == TALK_REQUEST) {	// live feed 세팅 변경 시
			if (resultCode == RESULT_OK) {
				String newUrl = data.getStringExtra("url");
				String url = webview.getUrl();
				if(url.contains("?")) url = url.substring(0, url.indexOf("?"));
				if(!url.equals(newUrl)){
					LogUtil.e("TALK_REQUEST move url "+newUrl);
					webview.loadUrl(newUrl);
				}
			}
		}
	}
	
	
}
