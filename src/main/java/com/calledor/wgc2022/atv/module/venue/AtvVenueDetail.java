/*
 * Shows one venue from the JSON string passed in by the list screen: a title, an optional photo
 * and a set of link rows. mJsonBoard is filled in getBundle and is the only data source for init,
 * setData and every click handler. setData hides the text body. It shows the image only when
 * photo_1 is present and scales it to the display width once the bitmap arrives. Tapping the image
 * gathers photo_1 through photo_5 for the photo viewer. addLinks adds one tappable row per link,
 * and each row picks a target by the URL's ending: the in-app web view, the photo viewer or the
 * system's ACTION_VIEW handler.
 */
package com.calledor.wgc2022.atv.module.venue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.AtvShowPhoto;
import com.calledor.wgc2022.atv.AtvWebView;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.ImageUtil;
import com.calledor.wgc2022.util.InflateUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.view.GImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 장소 상세 화면 (이미지/링크)
 */
public class AtvVenueDetail extends AtvBase {
    /**
     * This view is only hidden here and is never filled.
     */
    private TextView mTxtContnet       = null;
    /**
     * Parsed once in getBundle. Every later read, including those in click handlers, uses this
     * object.
     */
    private JSONObject mJsonBoard      = null;
    private LinearLayout mBaseScroll   = null;
    private GImageView mImgContent     = null;
    private LinearLayout llFileDownload     = null;
    private TextView tvFileDownload     = null;

    @Override
    protected boolean getBundle() {
        /**  모듈 화면에서 넘어온 데이터 검증 */
        String jsonData = getIntent().getStringExtra("EXTRAS_JSON_STRING");

        // A null or empty extra returns false and leaves mJsonBoard null.
        if(FormatUtil.isNullorEmpty(jsonData)) {
            return false;
        } else {
            mJsonBoard = JSONUtil.createObject(jsonData);
        }

        return true;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_venue_info);
    }

    @Override
    protected void findView() {
        mTxtContnet     = findViewById(R.id.txtContent);
        mBaseScroll     = findViewById(R.id.baseScroll);
        mImgContent     = findViewById(R.id.imgContent);

        llFileDownload = findViewById(R.id.llFileDownload);
        tvFileDownload = findViewById(R.id.tvFileDownload);

        // Clears the download label, since nothing here fills it.
        tvFileDownload.setText("");

    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText(JSONUtil.getString(mJsonBoard, "name"));

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        mBtnTopLeftImg.setBackground(null);

        setData();
    }

    public void setData(){

        mTxtContnet.setVisibility(View.GONE);

        // Only photo_1 decides whether the image view is shown. photo_2 to photo_5 are looked at
        // only when the image is tapped.
        if( FormatUtil.isNullorEmpty(JSONUtil.getString(mJsonBoard, "photo_1")) == false ) {
            mImgContent.setVisibility(View.VISIBLE);
            mImgContent.setCallback(new GImageView.Callback() {
                @Override
                public void callback(final int status, final Object tag, final Bitmap bitmap) {
                    if( bitmap == null ) {
                        return;
                    }
                    // Height is image height ÷ image width × the first value from getDisplaySize.
                    // For an 800×600 bitmap and 1080, that gives 600/800×1080 = 810. The float
                    // cast matters: in integer division 600/800 is 0, which would give a height of
                    // 0.
                    mImgContent.getLayoutParams().height = (int) ((float)bitmap.getHeight() / bitmap.getWidth() * ImageUtil.getDisplaySize(getContext())[0]);
                    mImgContent.setImageBitmap(bitmap);
                }
            });
            // photo_1 is treated as a path and appended to the API host.
            mImgContent.setImageURL("https://api.venue-app.example" + JSONUtil.getString(mJsonBoard, "photo_1"),"");

            mImgContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArrayList<String> photoli     = new ArrayList<>();
                    // Keys are checked in order from photo_1 to photo_5, and empty ones are
                    // skipped. If only photo_1 and photo_3 are set, the viewer gets those two
                    // values as stored, without the host prefix.
                    for(int i = 1; i <= 5; i++) {
                        String refImage = JSONUtil.getString(mJsonBoard, "photo_"+i, "");
                        if (FormatUtil.isNullorEmpty(refImage)) {
                            refImage    = JSONUtil.getString(mJsonBoard, "photo_"+i, "");
                        }

                        if( FormatUtil.isNullorEmpty(refImage) == false ) {
                            photoli.add(refImage);
                        }
                    }

                    // 사진 존재 시 사진 보기화면으로 이동
                    if( photoli.size() > 0 ) {
                        final Intent intent = new Intent(getContext(), AtvShowPhoto.class);
                        intent.putExtra("EXTRAS_DATA", photoli);
                        startActivity(intent);
                    }
                }
            });
        } else {
            mImgContent.setVisibility(View.GONE);
        }
        // Links are added to the scroll container whether or not there is a photo.
        addLinks(mBaseScroll, JSONUtil.getJSONArray(mJsonBoard, "links"));
    }


    /**
     * 홈페이지 링크 추가
     * @param parent
     * @param jsonArr
     */
    private void addLinks(ViewGroup parent, JSONArray jsonArr) {
        // With no links, not even the wrapping container is added.
        if(jsonArr == null || jsonArr.length() <= 0) {
            return;
        }

        // One inflated container holds every link row. The same layout params, full width and
        // wrapped height, are reused for the container and for each row.
        View container = InflateUtil.inflate(this, R.layout.item_add_base, null);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parent.addView(container, rp);

        for(int n = 0; n < jsonArr.length(); n++) {
            JSONObject jsonLink = JSONUtil.getJSONObject(jsonArr, n);

            View row = InflateUtil.inflate(this, R.layout.item_add_link, null);
            ((LinearLayout)container).addView(row, rp);

            LinearLayout baseRow = row.findViewById(R.id.baseRow);
            TextView txtHomePageTitle = row.findViewById(R.id.txtHomePageTitle);
            TextView txtHomePage = row.findViewById(R.id.txtHomePage);
            txtHomePage.setVisibility(View.GONE);

            txtHomePageTitle.setText(JSONUtil.getString(jsonLink, "name", ""));

            String strUrl = JSONUtil.getString(jsonLink, "href", "");
            if(strUrl.length() > 0 && strUrl.startsWith("http://") == false && strUrl.startsWith("https://") == false) {
                strUrl = "http://" + strUrl;
            }
            final String link_url = strUrl;
            // The URL is set on a view that stays hidden. Only the name is visible.
            txtHomePage.setText(link_url);
            baseRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row whose href was empty does nothing when tapped.
                    if("".equals(link_url) == false) {
                        // Checked in order: office-like suffixes first, then PDF, then images.
                        if(link_url.endsWith("hwp") || link_url.endsWith("doc") || link_url.endsWith("docx") || link_url.endsWith("xlsx") || link_url.endsWith("pptx") || link_url.endsWith("ppt")) {
                            Intent intent = new Intent(getContext(), AtvWebView.class);
                            intent.putExtra("link_url", link_url);
                            startActivity(intent);
                        } else if (link_url.endsWith("PDF") || link_url.endsWith("pdf") ) {
                            Intent intent = new Intent(getContext(), AtvWebView.class);
                            intent.putExtra("link_url", link_url);
                            startActivity(intent);
                        } else if (link_url.endsWith("jpg") || link_url.endsWith("png") ) {
                            // The viewer gets a one-item list holding the full URL.
                            ArrayList<String> img = new ArrayList<>();
                            if(FormatUtil.isNullorEmpty(link_url) == false ){
                                img.add(link_url);
                            }
                            if(img.size()>0){
                                Intent intent = new Intent(v.getContext(), AtvShowPhoto.class);
                                intent.putExtra("EXTRAS_DATA", img);
                                startActivity(intent);
                            }
                        } else {
                            try {
                                // startActivity throws when no app can handle the URI. The catch
                                // logs the error, so the tap simply does nothing.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e("ACTION_VIEW 에러", e.toString());
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void configureListener() {
        // The back button closes this screen and returns to the list.
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
