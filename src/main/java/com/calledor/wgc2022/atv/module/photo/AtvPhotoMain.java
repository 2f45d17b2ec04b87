/*
 * Shows one module's photo posts as a grid of square thumbnails, four per row, and opens a detail
 * screen for a tapped photo or a write screen for a new one. init sizes the thumbnails, installs
 * the row builder and starts two requests: one fills the list with posts and the other loads the
 * module record for the title and the add-button setup. mImgParams is shared by every row's image
 * views, and the event and module ids read in getBundle are passed to every screen opened from
 * here. When a child screen returns RESULT_OK the post list is fetched again.
 */
package com.calledor.wgc2022.atv.module.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.module.talk.AtvTalkDetail;
import com.calledor.wgc2022.atv.module.talk.AtvTalkWrite;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.ImageUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.GImageView;
import com.calledor.wgc2022.view.GMultiListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvPhotoMain extends AtvBase {

    /**
     * Both ids come from intent extras in getBundle and are passed on to the detail and write
     * screens; 0 means the extra was absent.
     */
    private int mEventID = 0;
    private int mModuleID = 0;
    /**
     * Holds the "module" object from the module-info response and stays null until that response
     * arrives; its "name" sets the title and its "properties" string supplies the authority flag.
     */
    private JSONObject mJsonModule = null;

    // layout
    private GMultiListView mList = null;
    private LinearLayout mBaseNodata = null;
    private TextView mTxtNoData = null;
    private View mLine = null;
    private LinearLayout mBaseBtn = null;
    private LinearLayout mBaseAdd = null;
    /**
     * One LayoutParams instance applied to all four image slots of every row, so resizing it
     * affects every thumbnail bound with it.
     */
    private LinearLayout.LayoutParams mImgParams = null;

    @Override
    protected boolean getBundle() {
        // Missing extras default to 0, so the bundle counts as valid only when both ids are at
        // least 1.
        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
        return mEventID >= 1 && mModuleID >= 1;
    }// end getBundle

    @Override
    protected void setView() {
        setView(R.layout.atv_photo_main);
    }// end setView

    @Override
    protected void findView() {
        mList = findViewById(R.id.list);
        mBaseNodata = findViewById(R.id.baseNodata);
        mTxtNoData = findViewById(R.id.txtNoData);
        mLine = findViewById(R.id.line);
        mBaseBtn = findViewById(R.id.baseBtn);
        mBaseAdd = findViewById(R.id.baseAdd);
    }// end findView

    @Override
    protected void init() {
        // set top title
        mTxtTopTitle.setVisibility(View.VISIBLE);

        // set top left button
        mImgTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        mBtnTopLeftImg.setBackground(null);

        // Four squares share the width left after 30dp of padding; for example, with a 1080-pixel
        // first entry in mDeviceSize and 90 pixels for 30dp, itemSize is (1080 - 90) / 4 = 247.5,
        // truncated to 247.
        getDisplaySize();
        int itemSize = (int) ((mDeviceSize[0] - ImageUtil.dipToPixel(this, 30.f)) / 4.0);
        mImgParams = new LinearLayout.LayoutParams(itemSize, itemSize);
        mImgParams.setMargins((int) ImageUtil.dipToPixel(this, 3.f), (int) ImageUtil.dipToPixel(this, 4.f),
                (int) ImageUtil.dipToPixel(this, 3.f), (int) ImageUtil.dipToPixel(this, 4.f));

        // Four items per row matches the four image views in the row layout and the divisor used
        // for itemSize.
        mList.setRowPerCount(4);
        String propertiesString = JSONUtil.getString(mJsonModule, "properties", "", false);
        LogUtil.d("propertiesString : " + propertiesString);
        JSONObject jsonObject = JSONUtil.createObject(JSONUtil.getString(mJsonModule, "properties", "", false));
        // Authority defaults to 1 when the key is absent, which hides the button row.
        int authority = JSONUtil.getInteger(jsonObject, "authority", 1);
        if (authority == 1) {
            mBaseBtn.setVisibility(View.GONE);
        } else {
            mBaseBtn.setVisibility(View.VISIBLE);
        }

          // This check runs after the authority check and sets visibility in both branches, so a
          // user level of 40 or more hides the buttons and anything lower shows them.
          if( SPUtil.getInstance().getUserLevel(this) >= 40) {
              mBaseBtn.setVisibility(View.GONE);
          } else {
              mBaseBtn.setVisibility(View.VISIBLE);
          }

        // The row builder must be installed before any items arrive, since the photo request fills
        // the list from its handler.
        setData();
        callApi_getPhotoInfo();
        callApi_getModuleInfo();
    }// end init

    private void setData() {
        mList.setViewMaker(R.layout.row_photo_main, new GMultiListView.IMakeView() {
            @Override
            public View makeView(GMultiListView.GListAdapter adapter, int position, View conView, ViewGroup parent) {
                // One list row holds up to four posts, grouped by GMultiListView according to
                // setRowPerCount.
                ArrayList<JSONObject> item = adapter.getItem(position);
                final GImageView img0 = conView.findViewById(R.id.img0);
                final GImageView img1 = conView.findViewById(R.id.img1);
                final GImageView img2 = conView.findViewById(R.id.img2);
                final GImageView img3 = conView.findViewById(R.id.img3);

                // Rows are recycled, so every slot is first hidden and stripped of its click
                // listener; slots beyond the row's item count then stay invisible and inert.
                img0.setVisibility(View.INVISIBLE);
                img1.setVisibility(View.INVISIBLE);
                img2.setVisibility(View.INVISIBLE);
                img3.setVisibility(View.INVISIBLE);

                img0.setLayoutParams(mImgParams);
                img1.setLayoutParams(mImgParams);
                img2.setLayoutParams(mImgParams);
                img3.setLayoutParams(mImgParams);

                img0.setOnClickListener(null);
                img1.setOnClickListener(null);
                img2.setOnClickListener(null);
                img3.setOnClickListener(null);
                int size = item.size();

                // fall through so every present slot of the row gets filled
                switch(size){
                    case 4:
                        setImageData(item.get(3), img3);
                    case 3:
                        setImageData(item.get(2), img2);
                    case 2:
                        setImageData(item.get(1), img1);
                    case 1:
                        setImageData(item.get(0), img0);
                }

                return conView;
            }// end makeView
        });// end setViewMaker
    }// end setData

    private void setImageData(JSONObject json, final GImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        // Drops any callback left from an earlier binding of this recycled view before deciding
        // whether a new download is needed.
        imageView.setCallback(null);
        // The thumbnail path is preferred, with the full photo path used only when no thumbnail
        // path is present.
        String urlStr = JSONUtil.getString(json, "photo_1_thumb", "", false);
        if (FormatUtil.isNullorEmpty(urlStr)) {
            urlStr = JSONUtil.getString(json, "photo_1", "", false);
        }
        String fileName = FileUtil.getFileName(urlStr);

        // With no path at all, the launcher icon is shown and the tag is cleared, so a later
        // binding with a real path will load it.
        if (FormatUtil.isNullorEmpty(urlStr)) {
            imageView.setTag(null);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(R.drawable.ic_launcher);
        } else if (!fileName.equals((String) imageView.getTag())) {
            imageView.setTag(null);
            // The launcher icon stays as a placeholder until the download reports back.
            imageView.setImageResource(R.drawable.ic_launcher);
            imageView.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int status, Object tag, Bitmap bitmap) {
                    // The callback removes itself; on a null bitmap the placeholder and null tag
                    // stay, so the next binding tries again.
                    imageView.setCallback(null);
                    if (bitmap != null) {
                        imageView.setAdjustViewBounds(true);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(bitmap);
                        imageView.setTag((String) tag);
                    }
                }// end callback
            });
            // The stored path is relative and is appended to the host; the file name is passed
            // along with the full address.
            imageView.setImageURLCache("https://app.example" + urlStr, fileName);
        }

        // The listener is attached even for placeholder slots; it sends the post JSON with type 1
        // under request 2004, and onActivityResult reloads the list if the detail screen returns
        // OK.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vo) {
                Intent intent = new Intent(vo.getContext(), AtvTalkDetail.class);
                intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                intent.putExtra("EXTRAS_TYPE", 1);
                startActivityForResult(intent, 2004);
            }
        });
    }// end setImageData

    @Override
    protected void configureListener() {
        // set top left btn click listener
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }// end onClick
        });

        // Opens the write screen with no component, an empty component type and an image count of
        // 1, under request 1004.
        mBaseAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vo) {
                Intent intent = new Intent(vo.getContext(), AtvTalkWrite.class);
                intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                intent.putExtra("EXTRAS_COMPONENT_ID", 0);
                intent.putExtra("EXTRAS_COMPONENT_TYPE", "");
                intent.putExtra("EXTRAS_IMG_COUNT", 1);
                startActivityForResult(intent, 1004);
            }// end onClick
        });
    }// end configureListener

    private void callApi_getPhotoInfo() {
        GPClient client = new GPClient(this, 200);
        client.setUri("https://app.example/api/v1/document");
        client.addParameter("_method", "GET");
        client.addParameter("module_id", mModuleID);
        client.addProgress();
        client.setDecoder(new GJSONDecoder(2));
        // Every failure ends with finish(), so a failed photo load always closes this screen.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                // Only 401 and unlisted statuses show a toast; 400 and 500 are logged and the
                // screen closes without a message.
                if (bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }

                finish();
            }// end failedExecute
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // The whole list is cleared before adding, so a reload after a child screen
                // replaces the rows instead of appending duplicates.
                JSONArray jsonArray = (JSONArray) bean.get("entity");
                mList.removeAll();
                mList.addItems(jsonArray);
                mList.refresh();
                // The empty message is chosen from the list's total item count after the refresh.
                setNodata(mList.getCountAll() == 0);
                return null;
            }// end handle
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }// end callApi_getPhotoInfo

    private void callApi_getModuleInfo() {
        GPClient client = new GPClient(this);
        client.setUri("https://app.example" + String.format("/api/v1/module/%s", mModuleID));
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));
        // The failure handler is empty, so a failed module request leaves the title unset and the
        // screen open.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
            }// end failedExecute
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                JSONObject jsonObject = (JSONObject) bean.get("entity");
                // If logging or extraction throws, mJsonModule keeps whatever value it had before.
                try {
                    Log.i("게시판 모듈 데이터 ", jsonObject.toString());
                    mJsonModule = JSONUtil.getJSONObject(jsonObject, "module");
                } catch (Exception e) {
                    Log.e("게시판  모듈 데이터 에러", e.toString());
                }
                mTxtTopTitle.setText(JSONUtil.getString(mJsonModule, "name", ""));

                mBtnTopLeftImg.setVisibility(View.VISIBLE);
                mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
                mBtnTopLeftImg.setBackground(null);

                // Repeats the layout and button setup from init now that the module's properties
                // are loaded; rows bound earlier keep the previous params object, and rows bound
                // afterward get the new one.
                getDisplaySize();
                int itemSize = (int) ((mDeviceSize[0] - ImageUtil.dipToPixel(AtvPhotoMain.this, 30.f)) / 4.0);
                mImgParams = new LinearLayout.LayoutParams(itemSize, itemSize);
                mImgParams.setMargins((int) ImageUtil.dipToPixel(AtvPhotoMain.this, 3.f), (int) ImageUtil.dipToPixel(AtvPhotoMain.this, 4.f),
                        (int) ImageUtil.dipToPixel(AtvPhotoMain.this, 3.f), (int) ImageUtil.dipToPixel(AtvPhotoMain.this, 4.f));

                mList.setRowPerCount(4);
                String propertiesString = JSONUtil.getString(mJsonModule, "properties", "", false);
                LogUtil.d("propertiesString : " + propertiesString);
                JSONObject jsonObject1 = JSONUtil.createObject(JSONUtil.getString(mJsonModule, "properties", "", false));
                int authority = JSONUtil.getInteger(jsonObject1, "authority", 1);
                if (authority == 1) {
                    mBaseBtn.setVisibility(View.GONE);
                } else {
                    mBaseBtn.setVisibility(View.VISIBLE);
                }

                if( SPUtil.getInstance().getUserLevel(AtvPhotoMain.this) >= 40) {
                    mBaseBtn.setVisibility(View.GONE);
                } else {
                    mBaseBtn.setVisibility(View.VISIBLE);
                }

                return null;
            }// end handle
        });
        GExecutor.getInstance().execute(client);
    }// end callApi_getModuleInfo




    /**
     * Toggles between the list and the empty-state panel, setting the empty message text only when
     * there is nothing to show.
     */
    private void setNodata(boolean isNodata) {
        if (isNodata) {
            mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_photo));
            mList.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }// end setNodata

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code with RESULT_OK triggers a full reload, so results from both the detail
        // and the write screens refresh the grid; cancelled results leave it unchanged.
        if (resultCode == Activity.RESULT_OK) {
            callApi_getPhotoInfo();
        }// end if
    }// end onActivityResult





}// end AtvPhotoMain
