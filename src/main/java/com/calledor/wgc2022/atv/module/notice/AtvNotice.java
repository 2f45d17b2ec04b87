/*
 * Shows one level of a module's notice tree. The GET to the notice endpoint returns every notice
 * of the module. The response handler keeps the full array in totalJsonArray and lists only the
 * notices whose parent_notice equals parent_notice_id, which is "0" unless the launching intent
 * names a parent. Tapping a row scans totalJsonArray for that notice's children: if any exist,
 * another instance of this screen opens with the tapped notice as parent; otherwise
 * AtvNoticeDetail opens with the row's JSON. A module-info request is also sent, but its handlers
 * ignore the result.
 */
package com.calledor.wgc2022.atv.module.notice;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.GImageView;
import com.calledor.wgc2022.view.GListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvNotice extends AtvBase {
    private int mEventID = 0;
    private int mModuleID = 0;
    private JSONObject mJsonEvent = null;
    private JSONObject mJsonBoard = null;
    /**
     * Holds every notice from the last response, unfiltered. The row click handler reads it to
     * find children. It is assigned before any row is added, so it is filled whenever a row
     * exists.
     */
    private JSONArray totalJsonArray = null;

    private GListView mList = null;
    private LinearLayout mBaseNodata = null;
    private TextView mTxtNoData = null;

    /**
     * The parent whose children this screen lists. "0" selects the top level, and the value is
     * compared as a string against each notice's parent_notice.
     */
    private String parent_notice_id="0";

    String title="";

    /**
     * Returns false when the JSON string extra is null or empty, or when either ID is below 1. If
     * parsing the board JSON throws, the error is logged, mJsonBoard stays null and true is still
     * returned.
     */
    @Override
    protected boolean getBundle() {
        String mJsonString = getIntent().getStringExtra("EXTRAS_JSON_STRING");
        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);

        mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());

        if(FormatUtil.isNullorEmpty(mJsonString)) {
            return false;
        } else if(mEventID < 1 || mModuleID < 1) {
            return false;
        }

        parent_notice_id = getIntent().getStringExtra("parent_notice_id");
        // A missing parent_notice_id extra means the top level, so a first launch without it lists
        // root notices.
        if(parent_notice_id==null) parent_notice_id="0";

        title = getIntent().getStringExtra("title");

        try {
            mJsonBoard = JSONUtil.createObject(mJsonString);
        }catch (Exception e) {
            Log.e("mJsonBoard createObject 에러",e.toString());
        }

        LogUtil.d("mEventID : " + mEventID);
        LogUtil.d("mModuleID : " + mModuleID);
        LogUtil.d("parent_notice_id : " + parent_notice_id);

        return true;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_list);
    }

    @Override
    protected void findView() {
        mList = (GListView) findViewById(R.id.list);
        mBaseNodata = (LinearLayout) findViewById(R.id.baseNodata);
        mTxtNoData = (TextView) findViewById(R.id.txtNoData);
    }

    /**
     * The row maker is registered before either request starts, so rows added by the notice
     * handler are drawn with it. The module-info call does nothing with its result, so the order
     * of the two calls does not affect the list.
     */
    @Override
    protected void init() {
        View baseList = findViewById(R.id.baseList);
        baseList.setBackgroundColor(Color.WHITE);

        mTxtTopTitle.setVisibility(View.VISIBLE);

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        mBtnTopLeftImg.setBackground(null);
        mTxtTopTitle.setText(JSONUtil.getString(mJsonBoard, "name"));

        setData();
        callApi_getNotice();
        callApi_getModuleInfo();
    }

    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setData(){

        mList.setViewMaker(R.layout.row_module_notice, new GListView.IMakeView() {
            @Override
            public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
                JSONObject obj = adapter.getItem(position);

                GImageView imgPhoto = (GImageView)convertView.findViewById(R.id.imgPhoto);
                TextView txtTitle1 = (TextView)convertView.findViewById(R.id.txtTitle1);
                TextView txtTitle2 = (TextView)convertView.findViewById(R.id.txtTitle2);

                LinearLayout baseTitle = (LinearLayout)convertView.findViewById(R.id.baseTitle);

                // setTextSize defaults to scaled pixels: 16 for the title and 12 for the summary,
                // set on every bind.
                txtTitle1.setTextSize(16);
                txtTitle1.setText(JSONUtil.getString(obj, "title"));

                txtTitle2.setTextSize(12);
                txtTitle2.setText(JSONUtil.getString(obj, "summary"));

                String notice_title = JSONUtil.getString(obj, "title");
                // The photo view is hidden on every bind, so this list never shows images.
                imgPhoto.setVisibility(View.GONE);

                String notice_id = JSONUtil.getString(obj, "id");

                String module_id = JSONUtil.getString(obj, "module_id");

                String parent_notice = JSONUtil.getString(obj, "parent_notice");

                baseTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = JSONUtil.getString(obj, "title");

                        Log.i("\ub9ac\uc2a4\ud2b8 \ud074\ub9ad id",notice_id);
                        Log.i("\ub9ac\uc2a4\ud2b8 \ud074\ub9ad parent_notice",parent_notice);
                        Log.i("\ub9ac\uc2a4\ud2b8 \ud074\ub9ad intent\ub85c \ubc1b\uc740 parent_notice_id",parent_notice_id);

                        // 이 공지를 부모로 갖는 하위 공지를 모은다
                        JSONArray small_obj = new JSONArray();
                        // A linear scan over all notices runs on each tap. For example, tapping
                        // notice id "12" collects every notice whose parent_notice is "12". The
                        // comparison is by string, so ids must match exactly as text.
                        for(int i=0; i < totalJsonArray.length(); i++){
                            try {
                                JSONObject temp = (JSONObject)totalJsonArray.get(i);
                                String small_parent_notice = JSONUtil.getString(temp, "parent_notice");
                                Log.i("\ub9ac\uc2a4\ud2b8\ud074\ub9adfor\ubb38\uc548 small_parent_notice",small_parent_notice);

                                if(notice_id.equals(small_parent_notice))
                                    small_obj.put(temp);
                            } catch (JSONException e) {
                                Log.i("\uacf5\uc9c0 \ub118\uc5b4\uac08 array \ub370\uc774\ud130 \uc5d0\ub7ec",e.toString());
                            }
                        }

                        // 하위 공지가 있으면 하위 목록을, 없으면 상세 화면을 연다
                        if(small_obj.length() > 0){
                            Log.i("\ub9ac\uc2a4\ud2b8 \ud074\ub9ad\uc2dc \ud558\uc704 \ubaa9\ub85d\uc774 \uc788\ub294 \uacbd\uc6b0 row\uc758 notice_id ",notice_id);

                            // The child screen gets the same event, module and board extras, so
                            // its getBundle checks pass. It then fetches the full notice list
                            // again and filters it by this notice's id.
                            Intent intent = new Intent(getApplicationContext(), AtvNotice.class);
                            intent.putExtra("EXTRAS_EVENT_ID", mEventID);
                            intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                            intent.putExtra("EXTRAS_JSON_STRING", mJsonBoard.toString());
                            intent.putExtra("parent_notice_id",notice_id);
                            intent.putExtra("title",title);
                            startActivity(intent);
                        }else {
                            // A notice without children opens its detail screen with the row's own
                            // JSON as the only extra.
                            Intent intent = new Intent(v.getContext(), AtvNoticeDetail.class);
                            intent.putExtra("EXTRAS_JSON_STRING", obj.toString());
                            startActivity(intent);
                        }
                    }
                });

                return convertView;
            }

        });

    }

    /**
     * Requests the module record by ID. Both handlers are empty, so the response changes nothing
     * on this screen.
     */
    private void callApi_getModuleInfo(){
        GPClient client = new GPClient(this);
        client.setUri("https://api.example" + String.format("/api/v1/module/%s", mModuleID));
        client.addParameter("_method", "GET");

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler(){

            @Override
            public void failedExecute(GBean response){
            }
        });
        client.addHandler(new GResultHandler(){
            @Override
            public GBean result(GBean response, Object entity, int code, String message, JSONObject json) {
                return null;
            }
        });

        GExecutor.getInstance().execute(client);

    }

    /**
     * Sends a GET for all notices of mModuleID with a progress indicator. On failure, 401 shows
     * the no-data-module toast, 400 and 500 are only logged, and any other status shows the system
     * alert.
     */
    private void callApi_getNotice(){
        GPClient client = new GPClient(this, 200);

        client.setUri("https://api.example/api/v1/notice");
        client.addParameter("_method", "GET");

        client.addParameter("module_id", mModuleID);
        client.addProgress();

        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler(){

            @Override
            public void failedExecute(GBean response){
                LogUtil.d("failedExecute bean : " + response.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + response.getHttpStatus());

                if(response.getHttpStatus() == 401){
                    Alert.toastLong(getContext(),LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
                } else if(response.getHttpStatus() == 400){
                    LogUtil.d("API \uc694\uccad\uc5d0\uc11c \ud544\uc218\uc801\uc778 parameter\uac00 \ube60\uc84c\uac70\ub098 \uc911\ubcf5\ub41c \ubaa8\ub378\uc744 \ucd94\uac00 \uc2dc\ub3c4\ud558\uc600\uc744 \uc2dc : 400");
                } else if(response.getHttpStatus() == 500){
                    LogUtil.d("API \uc694\uccad\uc5d0\uc11c \uc874\uc7ac\ud558\uc9c0 \uc54a\ub294 \ubaa8\ub378\uc744 \uc5f4\ub78c/\uc0ad\uc81c \uc2dc\ub3c4\ud558\uac70\ub098 \ubc18\ud658\uacfc\uc815\uc5d0\uc11c \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc744 \uc2dc : 500");
                } else {
                    Alert.toastLong(AtvNotice.this.getContext(), LangUtil.getStringFromRes(AtvNotice.this.getContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new IHttpHandler(){

            @Override
            public GBean handle(GBean response){

                JSONArray arr = (JSONArray) response.get("entity");
                totalJsonArray=arr;

                // 현재 parent_notice_id 에 속한 공지만 목록에 넣는다
                JSONArray small_obj = new JSONArray();
                // For example, with parent_notice_id "0", notices with parent_notice "0" are kept,
                // and one with parent_notice "12" is left for the child screen of notice 12.
                for(int i=0; i < totalJsonArray.length(); i++){

                    try {
                        JSONObject temp = (JSONObject)totalJsonArray.get(i);
                        String small_parent_notice = JSONUtil.getString(temp, "parent_notice");
                        String small_title = JSONUtil.getString(temp, "title");

                        if(parent_notice_id.equals(small_parent_notice)){
                            small_obj.put(temp);
                            Log.i("\uacf5\uc9c0 parent id"+small_parent_notice+" \uc778 \ub370\uc774\ud130",small_title);
                        }
                    } catch (JSONException e) {
                        Log.i("\uacf5\uc9c0 array \ub370\uc774\ud130 \uc5d0\ub7ec",e.toString());
                    }
                }

                // The filtered batch is appended first. The no-data view is then shown only when
                // the list holds no items at all, counted across everything added.
                mList.addItems(small_obj);
                setNodata(mList.getCountAll() == 0? true : false);
                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Toggles between the list and the no-data panel. The no-data text is set only when the panel
     * is shown.
     */
    private void setNodata(boolean isNoData){
        if(isNoData){
            mTxtNoData.setText(LangUtil.getStringFromRes(getContext(), R.string.nodata_notice));
            mList.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }

}
