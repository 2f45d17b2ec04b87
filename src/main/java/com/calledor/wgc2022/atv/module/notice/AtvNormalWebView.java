/*
 * Opens the URL passed in the link_url extra in a way chosen by its ending. Document files load
 * inside this screen's WebView through a viewer endpoint, jpg and png images go to AtvShowPhoto,
 * and anything else is handed to an external ACTION_VIEW intent. findView configures the WebView
 * before init calls setData, so the settings apply to the first load. In every branch, one fixed
 * IP host in the URL is first replaced by the files host name.
 */
package com.calledor.wgc2022.atv.module.notice;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.AtvShowPhoto;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.LangUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class AtvNormalWebView extends AtvBase {
    private JSONObject mJsonBoard = null;

    private WebView wvMain = null;

    private String mDocumentID = "";
    private int mType = 0;
    private int mModuleID = 0;
    String link_url="";

    /**
     * Stores link_url and always returns true. An empty string later makes setData do nothing.
     */
    @Override
    protected boolean getBundle() {
        link_url = getIntent().getStringExtra("link_url");
        Log.i("link_url",link_url);
        return true;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_webview);
    }

    @Override
    protected void findView() {
        wvMain = (WebView) findViewById(R.id.wvMain);

        // Enables JavaScript, zoom with built-in controls and a wide viewport, and turns off the
        // cache, so each document load fetches fresh content from the network.
        WebSettings set = wvMain.getSettings();
        set.setJavaScriptEnabled(true);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        set.setPluginState(WebSettings.PluginState.ON_DEMAND);
        set.setSupportMultipleWindows(false); // new-window links load in place: no onCreateWindow handler is set
        set.setSupportZoom(true);
        set.setBuiltInZoomControls(true);
        set.setLoadsImagesAutomatically(true);
        set.setUseWideViewPort(true);
        set.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_detail));

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);

        setData();
    }

    /**
     * Branch order matters: document endings are tested before image endings, and every test is
     * case-sensitive. A link ending in .PDF or .JPG therefore falls through to the external
     * intent.
     */
    public void setData(){
        if(!"".equals(link_url)) {
            // The check is on the ending only.
            if (link_url.endsWith("pdf")||link_url.endsWith("hwp")||link_url.endsWith("doc")||link_url.endsWith("docx")||link_url.endsWith("xlsx")||link_url.endsWith("pptx")||link_url.endsWith("ppt")) {//웹뷰(pdf)
                // Every navigation inside the page is loaded in this same WebView and reported as
                // handled, so links followed in the viewer stay inside the app.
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

                String imgfile=this.link_url;

                // The host is rewritten before use.
                if(this.link_url.contains("203.0.113.10")){
                    imgfile=this.link_url.replace("203.0.113.10","files.example");
                }else if(this.link_url.contains("files.example")) {
                    imgfile = this.link_url.replace("files.example", "files.example");
                }

                // Uri.encode keeps ':' and '/' but escapes other reserved characters, so the whole
                // file URL travels as one file parameter. For example, a space becomes %20, and an
                // '&' becomes %26 instead of starting a new parameter.
                wvMain.loadUrl("https://api.example/pdfViewer?file="+Uri.encode(imgfile, ":/"));
            }else if(this.link_url.endsWith("jpg")||this.link_url.endsWith("png")){//이미지
                String imgfile=this.link_url;

                if(this.link_url.contains("203.0.113.10")){
                    imgfile=this.link_url.replace("203.0.113.10","files.example");
                }else if(this.link_url.contains("files.example")) {
                    imgfile = this.link_url.replace("files.example", "files.example");
                }

                // AtvShowPhoto receives a list that holds at most this one image, and nothing
                // starts if the rewritten URL is empty.
                ArrayList<String> list = new ArrayList<String>();
                if (!FormatUtil.isNullorEmpty(imgfile))
                    list.add(imgfile);

                if (list.size() > 0) {
                    Intent intent = new Intent(this, AtvShowPhoto.class);
                    intent.putExtra("EXTRAS_DATA", list);
                    startActivity(intent);
                }

            }else{

                // The catch keeps the screen alive when no app can handle the URL.
                try {
                    String url=this.link_url;
                    if(this.link_url.contains("203.0.113.10")){
                        url=this.link_url.replace("203.0.113.10","files.example");
                    }else if(this.link_url.contains("files.example")) {
                        url = this.link_url.replace("files.example", "files.example");
                    }

                    // Uri.parse does not validate the string; the app that answers the intent
                    // decides how to open the link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.e("ACTION_VIEW 에러",e.toString());
                }

            }
        }
    }

    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
