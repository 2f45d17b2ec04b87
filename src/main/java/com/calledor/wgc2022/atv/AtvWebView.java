/*
 * Shows the link passed in the launching intent, choosing one of three routes by the URL's ending.
 * Office and PDF documents open inside the WebView through the Google Docs viewer, while jpg and
 * png links are handed to the photo screen. Any other URL loads directly, after the saved login
 * cookies are copied into the WebView cookie store. The hooks share the link_url and title fields
 * from getBundle, and setData needs wvMain to have been assigned and configured in findView before
 * init calls it. The back key walks the page history before it closes the screen.
 */
package com.calledor.wgc2022.atv;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;

import java.util.ArrayList;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONObject;

public class AtvWebView extends AtvBase {

    private JSONObject mJsonBoard = null; // get 한 json 값
    private WebView wvMain = null;
    private String mDocumentID = "";
    private int mType = 0;
    private int mModuleID = 0;
    String link_url = "";
    String title = "";



    @Override
    protected boolean getBundle() {
        link_url = getIntent().getStringExtra("link_url");
        title = getIntent().getStringExtra("EXTRAS_TITLE");
        LogUtil.i("link_url",link_url);
        return true;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_webview);

    }

    @Override
    protected void findView() {
        wvMain = findViewById(R.id.wvMain);
        WebSettings ws = wvMain.getSettings();
        ws.setJavaScriptEnabled(true);

        // 자바스크립트가 window.open()을 사용할 수 있도록 설정
        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        // 플러그인을 사용할 수 있도록 설정
        ws.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // Links and scripts that open a new window load in this WebView, as no onCreateWindow
        // handler is set.
        ws.setSupportMultipleWindows(false);

        // zoom 기능 사용 여부
        ws.setSupportZoom(true);

        // zoom control 사용 여부
        ws.setBuiltInZoomControls(true);

        // zoom control 화면에 표시 여부
        ws.setDisplayZoomControls(false);

        // 이미지 자동 로드
        ws.setLoadsImagesAutomatically(true);

        // 웹뷰가 한번에 보여주지는 정도의 설정여부
        ws.setUseWideViewPort(true);

        // 캐시 사용 여부
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // 웹뷰에서 ajax를 사용할 수 있도록 설정
        ws.setDomStorageEnabled(true);

        wvMain.getSettings().setLoadWithOverviewMode(true);
    }

    @Override
    protected void init() {
        // Title String
        mTxtTopTitle.setVisibility(View.VISIBLE);
        // A null or empty title falls back to the localized default detail title from resources.
        if(title != null && title.length() != 0){
            mTxtTopTitle.setText(title);
        }else{
            mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_detail_en));
        }
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.ic_arrow_back_white);
        mBtnTopLeftImg.setBackground(null);

        setData();
    }

    public void setData() {
        // An empty link sets no client and loads nothing, so the screen stays blank with only the
        // title bar.
        if ( !"".equals(link_url) ) {
            // Matched by suffix only and case-sensitively, apart from PDF. These documents are
            // shown through the Google Docs viewer rather than loaded directly.
            if(link_url.endsWith("PDF") || link_url.endsWith("pdf") ||
                    link_url.endsWith("hwp") || link_url.endsWith("doc") ||
                    link_url.endsWith("docx") || link_url.endsWith("xlsx") ||
                    link_url.endsWith("pptx") || link_url.endsWith("ppt")){
                // Every navigation from the viewer is reloaded in this same WebView, and returning
                // true stops the system from handing it to an external browser.
                wvMain.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }
                });

                wvMain.loadUrl("http://docs.google.com/gview?embedded=true&url=" + link_url);

                // FAR zoom together with overview mode and a wide viewport makes the rendered page
                // fit the screen width.
                wvMain.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                wvMain.getSettings().setLoadWithOverviewMode(true);
                wvMain.getSettings().setUseWideViewPort(true);
            }else if(link_url.endsWith("jpg") || link_url.endsWith("png")){
                // The photo screen takes a list under EXTRAS_DATA, so the single link is wrapped
                // in one. The WebView here loads nothing, and this screen stays empty behind the
                // photo viewer.
                ArrayList<String> urls = new ArrayList<>();

                if (!FormatUtil.isNullorEmpty(link_url)) {
                    urls.add(link_url);
                }
                if (urls.size() > 0) {
                    Intent intent = new Intent(AtvWebView.this, AtvShowPhoto.class);
                    intent.putExtra("EXTRAS_DATA", urls);
                    startActivity(intent);
                }
            }else{
                LogUtil.e("webview setting ");

                // Returning false lets the WebView load each clicked link itself, in place.
                wvMain.setWebViewClient( new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url){
                        LogUtil.e("webview shouldOverrideUrlLoading url "+url );
                        return false;
                    }
                });

                // Any failure while copying cookies is caught here, so the page still loads, just
                // without the session cookies.
                try {
                    //set cookie
                    CookieSyncManager.createInstance(this);
                    // If the stored cookies come back null, the loop throws and the outer catch
                    // skips straight to loading the page.
                    Cookie[] cookies = SPUtil.getInstance().getCookie(getContext());
                    for (int i=0; i<cookies.length; i++) {
                        String cookieTxt;
                        String cookieName = cookies[i].getName();
                        String cookieValue = cookies[i].getValue();
                        LogUtil.e("get cookieName "+cookieName );

                        // Only name and value are passed on, so each cookie gets the
                        // CookieManager's defaults for the fixed site URL and loses the original
                        // domain, path and expiry.
                        cookieTxt = cookieName+"="+cookieValue;
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true); // 쿠키 허용적
                        cookieManager.setCookie("https://conference-site.example", cookieTxt);
                    }

                    // Syncing, and then blocking the UI thread for half a second, gives the
                    // cookies time to be stored before the first request of loadUrl below.
                    CookieSyncManager.getInstance().sync(); // 쿠키 동기
                    try{
                        Thread.sleep(500);	// 0.5초
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                wvMain.loadUrl(link_url);
                wvMain.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                wvMain.getSettings().setLoadWithOverviewMode(true);
                wvMain.getSettings().setUseWideViewPort(true);
            }
        }
    }

    @Override
    protected void configureListener() {
        // Unlike the back key, this button closes the screen at once and ignores the WebView
        // history.
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages visited inside the WebView and closes the screen only when no
        // history remains.
        if (wvMain.canGoBack()){
            wvMain.goBack();
        }else {
            super.onBackPressed();
        }
    }


}
