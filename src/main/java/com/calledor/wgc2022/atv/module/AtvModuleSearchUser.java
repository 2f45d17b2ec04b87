/*
 * Shows the attendees of one event module as a searchable, sorted list with a profile link per
 * row. getBundle reads the event id, module id, module JSON and an optional type ("booth" or
 * "event_search") from the intent. Every onResume calls callApi_getFinding, which stores the
 * response's "user" array in mUserList and hands it to addSortList. addSortList filters (in booth
 * mode), buckets, sorts and fills mList, remembering its input in mTempList. The search button
 * filters mUserList, the top-right button flips mCount and re-sorts mTempList, and makeView binds
 * each row.
 */
package com.calledor.wgc2022.atv.module;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.user.AtvUserProfile;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.InflateUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.GImageView;
import com.calledor.wgc2022.view.GListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Acts as its own GListView.IMakeView, so mList calls makeView for each row inflated from
 * R.layout.row_user.
 */
public class AtvModuleSearchUser extends AtvBase implements GListView.IMakeView {

    private GListView mList = null;
    private TextView mTxtPlace = null;


    private ImageView mImgSearch = null;
    private EditText mEdtSearch = null;
    private Button mBtnSearch = null;

    private int mEventID = 0;
    private int mModuleID = 0;
    private JSONObject mJsonEvent = null;
    private JSONObject mJsonModule = null;
    /**
     * Full attendee array from the latest response; search always filters this array, never the
     * currently shown subset.
     */
    private JSONArray mUserList = new JSONArray();
    /**
     * Last array passed to addSortList, so the language toggle re-sorts whatever is on screen,
     * including a search result.
     */
    private JSONArray mTempList = new JSONArray();
    int mCount = 0; //0: 한글 우선, 1: 그 외 우선


    private LinearLayout mBaseNodata = null;
    private TextView mTxtNoData = null;

    /**
     * Stays null when the intent has no EXTRAS_TYPE; every check uses the "literal".equals(type)
     * form, so null falls through to the default path.
     */
    private String type = "";
    private String booth_title = "";

    @Override
    protected boolean getBundle() {
        // May be null when the extra is absent; it is only parsed at the end of this method.
        String str = getIntent().getStringExtra("EXTRAS_JSON_STRING");
        mEventID = getIntent().getIntExtra("EXTRAS_EVENT_ID", 0);
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);

        mJsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());
        //타입에 따른 예외처리
        try {
            type = getIntent().getStringExtra("EXTRAS_TYPE");

            if("booth".equals(type)) {
                booth_title = getIntent().getStringExtra("EXTRAS_TITLE");
                // For booths the module id from the intent is replaced here, so the id check below
                // tests main_app.contact_module_id, not EXTRAS_MODULE_ID.
                mModuleID = main_app.contact_module_id;
            }else if("event_search".equals(type)){
                booth_title = getIntent().getStringExtra("EXTRAS_TITLE");
            }

        }catch (Exception e){
            type = "";
        }

        // Runs after the booth override, so a booth opened without EXTRAS_MODULE_ID still passes
        // if contact_module_id is at least 1.
        if (mEventID < 1 || mModuleID < 1) {
            return false;
        }

        mJsonModule = JSONUtil.createObject(str);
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

    @Override
    protected void init() {
        /**
         * 공통 검색 사용
         */
        View searchview = InflateUtil.inflate(getContext(), R.layout.item_search, null);
        // The search header and count header are added to mBaseTop before the lookups below, so
        // findViewById can reach imgSearch, edtSearch, btnSearch and txtPlace inside them.
        mBaseTop.addView(searchview);

        View vCounts = InflateUtil.inflate(getContext(), R.layout.item_counts, null);
        mBaseTop.addView(vCounts);
        mBaseTop.setBackgroundColor(Color.WHITE);

        mImgSearch = (ImageView) findViewById(R.id.imgSearch);
        mEdtSearch = (EditText) findViewById(R.id.edtSearch);
        mBtnSearch = (Button) findViewById(R.id.btnSearch);
        mTxtPlace = (TextView) findViewById(R.id.txtPlace);

        mTxtTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        mBtnTopLeftImg.setBackground(null);
        mBtnTopRightImg.setVisibility(View.VISIBLE);
        // The starting icon matches the starting mCount of 0, Hangul-first; the click listener
        // keeps the icon and mCount in step.
        mBtnTopRightImg.setImageResource(R.drawable.btn_kor_over);
        mBtnTopRightImg.setBackground(null);
        mEdtSearch.setHint(LangUtil.getStringFromRes(getContext(), R.string.search_input_find_user));
        mBtnSearch.setText(LangUtil.getStringFromRes(getContext(), R.string.search));

        // In event_search mode the title comes from EXTRAS_TITLE; booth mode still shows the
        // module's "name".
        String title = JSONUtil.getString(this.mJsonModule, "name");
        //타입에 따른 예외처리
        if("event_search".equals(type)){
            mTxtTopTitle.setText(booth_title);
        }else{
            mTxtTopTitle.setText(title);
        }

        mList.setViewMaker(R.layout.row_user, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched again on every resume, so coming back from a profile screen rebuilds
        // it from a fresh response.
        callApi_getFinding();
    }

    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Flips mCount between 0 and 1 and swaps the icon, then re-sorts mTempList so the current
        // filter is kept and only the bucket order changes.
        mBtnTopRightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCount == 0) {
                    mBtnTopRightImg.setImageResource(R.drawable.btn_eng_over);
                    mCount = 1;
                } else if (mCount == 1) {
                    mBtnTopRightImg.setImageResource(R.drawable.btn_kor_over);
                    mCount = 0;
                }
                //텍스트 순서 뒤집기

                addSortList(mTempList);
            }
        });

        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query is lowercased once and each field is lowercased before contains, which
                // makes matching case-insensitive.
                String str = mEdtSearch.getText().toString().toLowerCase();
                // An empty query restores the full list, and mTempList goes back to mUserList.
                if (FormatUtil.isNullorEmpty(str)) {
                    //검색 단어가 없으면 전체 결과 보여주기
                    addSortList(mUserList);
                    return;
                }

                //대소문자 무시
                JSONArray list = new JSONArray();
                JSONObject jsonObject = null;
                // mUserList is filled once the API response arrives; a search tapped before that
                // point, or after a failed fetch, searches an empty list.
                for (int i = 0; i < mUserList.length(); i++) {
                    jsonObject = JSONUtil.getJSONObject(mUserList, i);
                    LogUtil.i("user json:" + jsonObject.toString());
                    String name = JSONUtil.getString(jsonObject, "name", "");
                    String position = JSONUtil.getString(jsonObject, "position", "");
                    String institution = JSONUtil.getString(jsonObject, "institution", "");
                    String country = JSONUtil.getString(jsonObject, "country", "");
                    // The else-if chain adds a user at most once even if several fields match; for
                    // example, the query "kor" matches a country of "Korea" as well as an
                    // institution containing "kor", but the user is added once.
                    if(name.toLowerCase().contains(str)) {
                        list.put(jsonObject);
                    }
                    else if(position.toLowerCase().contains(str)) {
                        list.put(jsonObject);
                    }
                    else if(institution.toLowerCase().contains(str)) {
                        list.put(jsonObject);
                    }
                    else if(country.toLowerCase().contains(str)) {
                        list.put(jsonObject);
                    }
                }
                // When nothing matches, a toast appears and the list on screen stays as it was, so
                // mTempList is not replaced.
                if (list.length() < 1) {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data));
                    return;
                }
                mList.removeAll();
                // The filtered array becomes mTempList through addSortList, so a later language
                // toggle sorts only these results.
                addSortList(list);
            }
        });
    }

    /**
     * 모듈 정보 요청 : 참석자 조회
     */
    private void callApi_getFinding() {

        GPClient http = new GPClient(this, 200);
        String url = "https://api.example/api/v1/module/" + mModuleID;
        http.setUri(url);
        http.addParameter("_method", "GET");
        // Adds a progress indicator while the request is in flight.
        http.addProgress();
        http.setDecoder(new GJSONDecoder(1));
        http.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean ss) {
                LogUtil.d("failedExecute bean : " + ss.toString() );
                LogUtil.d("failedExecute bean.getHttpStatus() : " + ss.getHttpStatus() );
                // Only 401 and any code other than 400 and 500 show a toast; 400 and 500 are only
                // logged, so the user sees the empty or previous list.
                if(ss.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
                } else if(ss.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400" );
                } else if(ss.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500" );
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
                }
            }
        });
        http.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean gBean) {
                // The users are read from entity → entities → user in the decoded response.
                JSONObject jsonObject = (JSONObject) gBean.get("entity");
                JSONObject jsonEntity = JSONUtil.getJSONObject(jsonObject, "entities");
                mUserList = JSONUtil.getJSONArray(jsonEntity, "user");
                if (mUserList == null) mUserList = new JSONArray(); // a module without attendees
                Log.i("회원 조회 결과", mUserList.toString());

                // Goes through the same sorting path as search and toggle, which also applies the
                // booth filter.
                addSortList(mUserList);

                // Checks the count after addSortList, so in booth mode a response with users can
                // still show the no-data view if none pass the admin_level and country filter.
                setNodata(mList.getCountAll() == 0);
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(http);

    }

    /**
     * true hides the list and shows the placeholder text; false does the reverse. Only the fetch
     * handler calls this, so a search never switches the placeholder.
     */
    private void setNodata(boolean b) {
        if (b) {
            mTxtNoData.setText(R.string.nodata_user);
            mList.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }

    @Override
    public View makeView(GListView.GListAdapter ga, int position, View convertView, ViewGroup parent) {
        final JSONObject json = ga.getItem(position);
        GImageView imgProfile = (GImageView) convertView.findViewById(R.id.imgProfile);
        TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
        TextView txtCompany = (TextView) convertView.findViewById(R.id.txtCompany);
        TextView txtPosition = (TextView) convertView.findViewById(R.id.txtPosition);
        TextView txtInstitution = (TextView) convertView.findViewById(R.id.txtInstitution);
        ImageButton btnStarred = (ImageButton) convertView.findViewById(R.id.btnStarred);
        LinearLayout baseRow = (LinearLayout)convertView.findViewById(R.id.baseRow);

        /**
         * 응답상태 def : N, Y --> "설문참여", 그 외 --> 숨김
         */
        LinearLayout llResponseYn = (LinearLayout)convertView.findViewById(R.id.llResponseYn);
        TextView tvResponseYn = (TextView)convertView.findViewById(R.id.tvResponseYn);

        // A missing "response_yn" counts as "N", which hides the survey badge.
        final String responseYn = JSONUtil.getString(json, "response_yn","N",false);
        if("Y".equals(responseYn)){
            llResponseYn.setVisibility(View.VISIBLE);
            tvResponseYn.setText("설문참여");
        } else {
            llResponseYn.setVisibility(View.GONE);
        }

        // Prefers the thumbnail and falls back to the full photo; if both are empty, setImageView
        // shows the launcher icon.
        String url = JSONUtil.getString(json, "photo_1_thumb","",false);
        if (FormatUtil.isNullorEmpty(url)) {
            url = JSONUtil.getString(json, "photo_1","",false);
        }
        // Captured by the click listener below and also compared with the logged-in user's number
        // to hide the star on the user's own row.
        int id = JSONUtil.getInteger(json, "id");

        setImageView(imgProfile, url);

        boolean starred = JSONUtil.getBoolean(json, "starred");
        if (starred) {
            btnStarred.setBackgroundResource(R.drawable.fav_star_select);
        } else {
            btnStarred.setBackgroundResource(R.drawable.fav_star_deselect);
        }

        if(id == SPUtil.getInstance().getUserNumber(getContext())) {
            btnStarred.setVisibility(View.GONE);
        } else {
            btnStarred.setVisibility(View.VISIBLE);
        }

        // The name gets a leading space; txtCompany shows the country field.
        txtName.setText(" " + JSONUtil.getString(json, "name"));
        txtInstitution.setText(JSONUtil.getString(json, "institution"));
        txtCompany.setText(JSONUtil.getString(json, "country"));
        txtPosition.setText(JSONUtil.getString(json, "position"));


        // set Item click event
        baseRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d("id : " + id);
                Intent intent = new Intent(getContext(), AtvUserProfile.class);
                // The profile screen receives only the user id under EXTRAS_ID.
                intent.putExtra("EXTRAS_ID", id);
                startActivity(intent);

            }
        });

        return convertView;
    }

    /**
     * The view's tag holds the file name of the image it currently shows, which lets a recycled
     * row skip reloading the same picture.
     */
    private void setImageView(final GImageView imageView, String urlNoHead) {
        LogUtil.d("setImageView, url : " + urlNoHead);

        // Detaches any callback left from an earlier bind of this recycled view before deciding
        // what to load.
        imageView.setCallback(null);

        if (FormatUtil.isNullorEmpty(urlNoHead)) {
            imageView.setTag(null);
            imageView.setImageResource(R.drawable.ic_launcher);
            return;
        }

        String fileName = FileUtil.getFileName(urlNoHead);
        String tag = (String) imageView.getTag();
        // The same file is already shown, so no request is made.
        if (fileName.equals(tag)) {
            return;
        }

        //Restore tag
        imageView.setTag(null);
        imageView.setImageResource(R.drawable.ic_launcher);

        //콜백 설정
        imageView.setCallback(new GImageView.Callback() {
            @Override
            public void callback(int status, Object object, Bitmap bitmap) {
                // The callback is one-shot; it removes itself before applying the result.
                imageView.setCallback(null);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    // The tag becomes the object passed back by the loader, and the next bind
                    // compares it with the file name.
                    imageView.setTag(object);
                } else {
                    imageView.setImageResource(R.drawable.ic_launcher);
                }
            }
        });

        //이미지 요청
        imageView.setImageURLCache("https://api.example" + urlNoHead, fileName);
    }

    /**
     * 순서대로 정렬
     */
    private void addSortList(JSONArray list) {
        // Saved before filtering, so mTempList holds the unfiltered input even in booth mode.
        mTempList = list;
        List<JSONObject> jsonValues_hangul = new ArrayList<>(); //한글
        List<JSONObject> jsonValues_nonhangul = new ArrayList<>(); //그 외

        for (int i = 0; i < list.length(); i++) {
            JSONObject jsonObject = JSONUtil.getJSONObject(list, i);
//타입에 따른 예외처리
            if("booth".equals(type)){
                // A missing admin_level reads as "0", so such users are dropped in booth mode.
                String admin_level = JSONUtil.getString(jsonObject, "admin_level", "0");

                if(admin_level.equals("40")){ //admin_level 40 인 회원만 표시
                    String country = JSONUtil.getString(jsonObject, "country", "");
                    Log.i("booth_title정보",booth_title);
                    Log.i("컨트리정보",country);
                    // Booth mode keeps only level-40 users whose country equals the booth title
                    // exactly, including case.
                    if(booth_title.equals(country)){
                        String name = JSONUtil.getString(jsonObject, "name", "");
                        // A user with an empty name goes into whichever bucket is shown second:
                        // non-Hangul when mCount is 0, Hangul when mCount is 1.
                        if(FormatUtil.isNullorEmpty(name)) {
                            if(mCount == 0) {
                                jsonValues_nonhangul.add(jsonObject);
                            } else if(mCount == 1) {
                                jsonValues_hangul.add(jsonObject);
                            }
                        } else {
                            char tempC = name.charAt(0);
                            // Tests only the first UTF-16 char against the Hangul syllables block
                            // U+AC00–U+D7A3; "김" is inside, while "Kim" or a leading space is
                            // outside.
                            if(0xAC00 <= tempC && tempC <= 0xD7A3) {  // 가---힣
                                jsonValues_hangul.add(jsonObject);
                            } else {
                                jsonValues_nonhangul.add(jsonObject);
                            }
                        }
                    }
                }else{
                    Log.i("회원레벨이 40이 아닌 경우",admin_level);
                }

            }else{
                String name = JSONUtil.getString(jsonObject, "name", "");
                if(FormatUtil.isNullorEmpty(name)) {
                    if(mCount == 0) {
                        jsonValues_nonhangul.add(jsonObject);
                    } else if(mCount == 1) {
                        jsonValues_hangul.add(jsonObject);
                    }
                } else {
                    char tempC = name.charAt(0);
                    if(0xAC00 <= tempC && tempC <= 0xD7A3) {  // 가---힣
                        jsonValues_hangul.add(jsonObject);
                    } else {
                        jsonValues_nonhangul.add(jsonObject);
                    }
                }

            }

        }

        //Arraylist list 정렬
        Collections.sort( jsonValues_hangul, new Comparator<JSONObject>() {
            @Override
            public int compare ( final JSONObject object1, final JSONObject object2 ) {
                String result1 = JSONUtil.getString(object1, "name", "");
                String result2 = JSONUtil.getString(object2, "name", "");
                // String.compareTo orders by UTF-16 code units, so uppercase Latin comes before
                // lowercase: "Zoe" sorts before "adam".
                return result1.compareTo( result2 );
            }
        });

        Collections.sort( jsonValues_nonhangul, new Comparator<JSONObject>() {
            @Override
            public int compare ( final JSONObject object1, final JSONObject object2 ) {
                String result1 = JSONUtil.getString(object1, "name", "");
                String result2 = JSONUtil.getString(object2, "name", "");
                return result1.compareTo( result2 );
            }
        });

        // starred 값 내림차순으로 정렬
        Collections.sort( jsonValues_hangul, new Comparator<JSONObject>() {
            @Override
            public int compare ( final JSONObject object1, final JSONObject object2 ) {
                String result2 = JSONUtil.getString(object2, "starred", "");
                String result1 = JSONUtil.getString(object1, "starred", "");
                // The arguments are reversed for descending order, and a missing "starred" reads
                // as "", which sorts last.
                return result2.compareTo( result1 );
            }
        });

        Collections.sort( jsonValues_nonhangul, new Comparator<JSONObject>() {
            @Override
            public int compare ( final JSONObject object1, final JSONObject object2 ) {
                String result2 = JSONUtil.getString(object2, "starred", "");
                String result1 = JSONUtil.getString(object1, "starred", "");
                return result2.compareTo( result1 );
            }
        });

        // admin_level 기준으로 정렬
        Collections.sort( jsonValues_hangul, new Comparator<JSONObject>() {
            @Override
            public int compare ( final JSONObject object1, final JSONObject object2 ) {
                String result1 = JSONUtil.getString(object1, "admin_level", "");
                String result2 = JSONUtil.getString(object2, "admin_level", "");
                // Collections.sort is stable, so these three passes give a final order of
                // admin_level ascending, then starred descending, then name. admin_level is
                // compared as text, so "100" sorts before "40" and "" before both.
                return result1.compareTo( result2 );
            }
        });

        Collections.sort( jsonValues_nonhangul, new Comparator<JSONObject>() {
            @Override
            public int compare ( final JSONObject object1, final JSONObject object2 ) {
                String result1 = JSONUtil.getString(object1, "admin_level", "");
                String result2 = JSONUtil.getString(object2, "admin_level", "");
                return result1.compareTo( result2 );
            }
        });

        // The list is cleared here, so every call replaces the rows rather than appending to them.
        mList.removeAll();

        // 분류 리스트 추가
        // mCount 0= 한글 우선 1= 그 외 우선

        LogUtil.e("mCount : " + mCount);

        // The two buckets are appended in the order mCount picks, and the participant count that
        // follows is taken from the rows actually added.
        switch(mCount) {
            case 0: // 한글 우선
                mList.addItems(jsonValues_hangul);
                mList.addItems(jsonValues_nonhangul);
                break;
            case 1: // 그 외 우선
                mList.addItems(jsonValues_nonhangul);
                mList.addItems(jsonValues_hangul);
                break;
        }

        //텍스트 참가자 합계
        mTxtPlace.setText(String.format(LangUtil.getStringFromRes(this, R.string.participants_count), FormatUtil.toPriceFormat(mList.getCountAll())));
    }

    /**
     * 모듈 정보 요청
     */
    private void callApi_getModuleInfo() {

        // Sends a GET for the same module URL without a progress indicator and uses execute
        // instead of cancelAndExecute.
        GPClient http = new GPClient(this);
        String url = "https://api.example" + String.format("/api/v1/module/%s", mModuleID);
        http.setUri(url);
        http.addParameter("_method", "GET");

        http.setDecoder(new GJSONDecoder(1));
        // Failures are ignored silently.
        http.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean ss) {
                //network failed!
            }
        });


        // The result handler returns null without reading the response, so this request changes no
        // state.
        http.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean gBean, Object entity, int resCode, String message, JSONObject json) {
                return null;
            }
        });

        GExecutor.getInstance().execute(http);
    }

}
