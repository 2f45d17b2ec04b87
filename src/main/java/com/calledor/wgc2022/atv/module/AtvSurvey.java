/*
 * Shows the survey list for one module. The row renderer is registered on the list first. A GET to
 * the sponsor endpoint, carrying the module ID, then returns a JSON array whose entries are
 * appended to the list. Each row shows an entry's name, and a tap opens the href of the entry's
 * first link through an ACTION_VIEW intent so another app handles it. A failed request is handled
 * by HTTP status: some codes show a toast and others are only logged.
 */
package com.calledor.wgc2022.atv.module;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.view.GListView;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvSurvey extends AtvBase {
    private View mBaseData = null;
    private View mBaseNodata = null;

    private int mEventID = 0;
    private int mModuleID = 0;

    private JSONArray data = null;

    private GListView list = null;
    private LinearLayout.LayoutParams mLayoutParams = null;

    String strOverview="";
    /**
     * Reads the launch extras. The JSON array string is parsed into data only when it is
     * non-empty, and both IDs default to 0 when absent. Returns true only for an event ID above 0.
     * The module ID is not checked, so a missing one is sent to the API as 0.
     */
    @Override
    protected boolean getBundle() {
        String mJsonString = getIntent().getStringExtra("EXTRAS_JSON_STRING");
        if(mJsonString != null && mJsonString.length() > 0) {
            data = JSONUtil.createArray(mJsonString);
        }
        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
        return (mEventID > 0);
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_list);
    }

    @Override
    protected void findView() {
        mBaseData = findViewById(R.id.baseData);
        mBaseNodata = findViewById(R.id.baseNodata);

        list = (GListView)findViewById(R.id.list);
    }

    /**
     * Sets up the top bar, then registers the row maker before the request starts, so items
     * appended by the response handler are drawn with it.
     */
    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText("Survey");
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        mBtnTopLeftImg.setBackground(null);

        setlist();
        callApi_getSponsorInfo();
    }

    /**
     * Each row binds the entry's name into tvtitle. obj is captured per row, so the click listener
     * reads the same entry that was drawn.
     */
    private void setlist(){
        list.setViewMaker(R.layout.row_module_notice_open, new GListView.IMakeView() {
            @Override
            public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
                JSONObject obj = adapter.getItem(position);

                TextView tvTitle = (TextView)convertView.findViewById(R.id.tvtitle);
                tvTitle.setText(JSONUtil.getString(obj, "name"));

                // 첫 번째 링크의 href 를 외부 브라우저로 연다
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only element 0 of links is used; any further links of the entry are
                        // ignored.
                        JSONArray jsonarray=JSONUtil.getJSONArray(obj, "links");
                        JSONObject jro= JSONUtil.getJSONObject(jsonarray, 0);
                        String strHref=JSONUtil.getString(jro, "href");

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strHref));
                        startActivity(intent);
                    }
                });

                return convertView;
            }

        });
    }

    /**
     * The top-left button closes the screen without any other cleanup.
     */
    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds a GET, sent as the _method parameter, for the sponsor list of mModuleID with a
     * progress indicator. It attaches a failure handler and a result handler, then hands the
     * client to the shared executor. Nothing is returned; the list fills in when the result
     * handler runs.
     */
    private void callApi_getSponsorInfo(){
        GPClient client = new GPClient(this, 200);
        client.setUri("https://api.example/api/v1/sponsor");
        client.addParameter("_method", "GET");

        client.addParameter("module_id", mModuleID);
        client.addProgress();

        client.setDecoder(new GJSONDecoder(2));
        client.addHandler(new GFailedHandler(){

            @Override
            public void failedExecute(GBean response){
                LogUtil.d("failedExecute bean : " + response.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + response.getHttpStatus());

                // 401 shows a fixed toast, 400 and 500 are only logged, and every other status
                // shows the generic system alert from resources.
                if(response.getHttpStatus() == 401){
                    Alert.toastLong(getContext(),"\ub4f1\ub85d\ub41c \ubaa8\ub4c8\uc774  \uc5c6\uc2b5\ub2c8\ub2e4.");
                } else if(response.getHttpStatus() == 400){
                    LogUtil.d("API \uc694\uccad\uc5d0\uc11c \ud544\uc218\uc801\uc778 parameter\uac00 \ube60\uc84c\uac70\ub098 \uc911\ubcf5\ub41c \ubaa8\ub378\uc744 \ucd94\uac00 \uc2dc\ub3c4\ud558\uc600\uc744 \uc2dc : 400");
                } else if(response.getHttpStatus() == 500){
                    LogUtil.d("API \uc694\uccad\uc5d0\uc11c \uc874\uc7ac\ud558\uc9c0 \uc54a\ub294 \ubaa8\ub378\uc744 \uc5f4\ub78c/\uc0ad\uc81c \uc2dc\ub3c4\ud558\uac70\ub098 \ubc18\ud658\uacfc\uc815\uc5d0\uc11c \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc744 \uc2dc : 500");
                } else {
                    Alert.toastLong(AtvSurvey.this.getContext(), LangUtil.getStringFromRes(AtvSurvey.this.getContext(), R.string.alert_system));
                }
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean response) {
                // The decoded entity is cast to a JSONArray and the whole array is appended to the
                // list as one batch; the handler then returns null.
                JSONArray arr = (JSONArray) response.get("entity");
                LogUtil.d(arr.toString());

                list.addItems(arr);
                return null;
            }
        });
        GExecutor.getInstance().execute(client);

    }

}
