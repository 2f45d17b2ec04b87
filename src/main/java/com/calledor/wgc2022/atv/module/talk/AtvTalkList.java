/*
 * Shows a feed of posts fetched from a document endpoint for one module, newest first, in a list
 * whose rows are built by makeView. Every load goes through callApi_getDocumentList, which
 * replaces the list with either all posts or only those whose user_id equals the signed-in user's
 * number, then hands them to addSortList to order by created_at descending. Loads happen on each
 * onResume, after a child screen returns RESULT_OK, after a delete, and from the refresh and
 * filter controls, with the filter kept in the selected flag of mBtnMyView and ivtogle. Bottom tab
 * buttons close the screen and pass a web URL back to the caller in the result intent. Row images
 * go through setImageView, which uses each view's tag to skip reloading a file it already shows.
 */
package com.calledor.wgc2022.atv.module.talk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.ImageUtil;
import com.calledor.wgc2022.util.InflateUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.GImageView;
import com.calledor.wgc2022.view.GListView;
import com.ssomai.android.scalablelayout.ScalableLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

/**
 * Implements GListView.IMakeView so the list asks this activity to fill each row, registered in
 * init with the row_talk layout.
 */
public class AtvTalkList extends AtvBase implements GListView.IMakeView {

    private GListView mList					= null;
    private View mBtnWrite					= null;
    private View mBtnMyView					= null;
    /**
     * The tab views come from the bottom bar inflated in findView, not from the activity layout,
     * and configureListener sets listeners on them, so it needs findView to have filled these
     * fields first.
     */
    TextView tabhome = null;
    TextView tabmessage = null;
    TextView tabpeople = null;
    TextView tabnote = null;
    TextView tabpage = null;
    LinearLayout llbottom = null;



    /**
     * Sent as module_id on every fetch and forwarded to the write and detail screens; nothing in
     * this class changes it.
     */
    private int mModuleID					= 221;
    /**
     * Replaced in init by the stored user number and compared with each post's user_id, which
     * defaults to -1, in the mine filter; while this is still -1, a post without user_id would
     * count as mine.
     */
    private int mMyUserId					= -1;
    private String			mTitle				= "Live Feed";
    /**
     * This type and mComponentId are only logged and forwarded to the write screen.
     */
    private String			mComponentType		= "schedule";
    private int			 	mComponentId		= 0;
    private LinearLayout	mBaseNodata			= null;
    private TextView		mTxtNoData			= null;
    private TextView		mTxtWrite			= null;
    private TextView		mTxtMyread			= null;
    private ImageView		ivtogle				= null;

    @Override
    protected void setView() {
        setView(R.layout.atv_talk_list);
    }

    @Override
    protected void findView() {
        mList 			= (GListView)			findViewById(R.id.list);
        mBaseBottom 	= (LinearLayout)		findViewById(R.id.baseBottom);
        mBtnWrite 		= 						findViewById(R.id.btnWrite);
        mBtnMyView 		= 						findViewById(R.id.btnMyView);
        mBaseNodata	 	= (LinearLayout)		findViewById(R.id.baseNodata);
        mTxtNoData 		= (TextView)			findViewById(R.id.txtNoData);
        mTxtWrite 		= (TextView)			findViewById(R.id.txtWrite);
        mTxtMyread 		= (TextView)			findViewById(R.id.txtMyread);
        ivtogle = findViewById(R.id.ivtogle);
        llbottom = findViewById(R.id.llbottom);
        ScalableLayout tab;
        View view;
        // Users below level 50 get one bottom tab layout and the rest get another; both must
        // define every tab id looked up below, because the lookups are not null-checked.
        if(SPUtil.getInstance().getUserLevel(getContext()) < 50) {
            view = InflateUtil.inflate(getContext(), R.layout.item_bottom_tab, null);
        }else{
            view = InflateUtil.inflate(getContext(), R.layout.item_bottom_tab_50, null);
        }
        tab = view.findViewById(R.id.tab);
        tab.setVisibility(View.VISIBLE);
        tabhome = view.findViewById(R.id.tabhome);
        tabmessage = view.findViewById(R.id.tabmessage);
        tabpeople = view.findViewById(R.id.tabpeople);
        tabnote = view.findViewById(R.id.tabnote);
        tabpage = view.findViewById(R.id.tabpage);
        // The inflated bar is attached under llbottom, so the tabs appear inside this screen's
        // layout.
        llbottom.addView(view);

    }

    /**
     * Computed once in init and applied to every row's content image, so all post images share one
     * height.
     */
    private int mImgContentHeight			= 0;

    @Override
    protected void init() {

        LogUtil.e("mComponentType : "+mComponentType);

        // The top bar views are inherited from AtvBase; the refresh button gets its drawable and a
        // listener but stays hidden here.
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.ic_arrow_back_white);
        mBtnTopLeftImg.setBackground(null);
        mBtnTopRightImg3.setVisibility(View.GONE);
        mBtnTopRightImg3.setBackgroundResource(R.drawable.btn_top_refresh);
        mTxtTopTitle.setText(mTitle);
        mTxtWrite.setText("Post with Image");

        mMyUserId = SPUtil.getInstance().getUserNumber(getContext());

        // Scales a 318 share of a 640-plus-40dp base to the screen width; e.g. w = 1080 px and
        // 40dp = 120 px gives 1080 × 318 / 760 = 451.89, truncated by intValue to 451.
        double w = ImageUtil.getDisplaySize(this)[0];
        double h = ImageUtil.dipToPixel(getContext(), 40);
        double ratio = 640.0 + h;
        double cw = 318;

        mImgContentHeight 		= new Double( w * ( cw/ratio) ).intValue();


        mList.setViewMaker(R.layout.row_talk, this);
    }

    @Override
    protected void configureListener() {

        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Request code 1004 is not checked on return; onActivityResult reloads for any request
        // that ends with RESULT_OK.
        mBtnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent			= new Intent(view.getContext(), AtvTalkWrite.class);
                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                intent.putExtra("EXTRAS_COMPONENT_ID", mComponentId);
                intent.putExtra("EXTRAS_COMPONENT_TYPE", mComponentType);
                startActivityForResult(intent, 1004);
            }
        });


        mBtnMyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isSel is the state before the tap, so !isSel is the new one: when the button
                // becomes selected, the label switches to the whole-posts text, naming what the
                // next tap will show, and only the user's own posts load.
                boolean isSel	= view.isSelected();
                view.setSelected(!isSel);

                // Clears the rows at once so the previous filter's posts disappear before the new
                // response arrives.
                mList.removeAll();
                TextView txt;
                if(!isSel){
                    txt 	= (TextView) view.findViewById(R.id.txtMyread);
                    txt.setText(LangUtil.getStringFromRes(getContext(), R.string.whole_write_en));
                }else {
                    txt 	= (TextView) view.findViewById(R.id.txtMyread);
                    txt.setText(LangUtil.getStringFromRes(getContext(), R.string.my_write_en));
                }
                callApi_getDocumentList(!isSel);
            }
        });

        // This toggle filters the same way as mBtnMyView but keeps its own selected state.
        // onResume and onActivityResult keep the filter when either is selected, while the
        // refresh and post-delete reloads read mBtnMyView.
        ivtogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isSel	= view.isSelected();
                ivtogle.setSelected(!isSel);

                callApi_getDocumentList(!isSel);

            }
        });


        mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh reads only mBtnMyView, so a filter turned on through ivtogle alone is
                // dropped here.
                callApi_getDocumentList(mBtnMyView.isSelected());
            }
        });


        // Each tab returns RESULT_OK with a "url" extra and finishes, leaving it to the calling
        // screen to open that page.
        tabhome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", "https://app.example/web/gas/start_page");
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        tabmessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", "https://app.example/web/gas/message/message_list");
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        tabpeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", "https://app.example/web/gas/user/get_list");
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        tabnote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", "https://app.example/web/gas/sam/schedule_list?id=218,220&m_id=1#");
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        tabpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", "https://app.example/web/gas/user/my_setting_page");
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }


    @Override
    public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
        // Each item is one post object from the fetched entity array, with the author under "user"
        // and the replies under "comments".
        final JSONObject json						= adapter.getItem(position);
        JSONObject user								= JSONUtil.getJSONObject(json, "user");
        JSONArray comments							= JSONUtil.getJSONArray(json, "comments");

        GImageView imgProfile 						= (GImageView) 	convertView.findViewById(R.id.imgProfile);
        TextView txtName							= (TextView) 					convertView.findViewById(R.id.txtName);
        ImageButton btnEdit						= (ImageButton) 				convertView.findViewById(R.id.btnEdit);
        ImageButton btnDelete					= (ImageButton) 				convertView.findViewById(R.id.btnDelete);
        TextView txtContent						= (TextView) 					convertView.findViewById(R.id.txtContent);
        View baseImgContent					= 								convertView.findViewById(R.id.baseImgContent);
        GImageView imgContent 					= (GImageView)  				convertView.findViewById(R.id.imgContent);
        TextView txtImgCount 					= (TextView) 					convertView.findViewById(R.id.txtImgCount);
        TextView txtViewCount 					= (TextView) 					convertView.findViewById(R.id.txtViewCount);
        TextView txtReplyCount 					= (TextView) 					convertView.findViewById(R.id.txtReplyCount);
        TextView txtDate						= (TextView) 					convertView.findViewById(R.id.txtDate);


        // Missing name parts default to empty, so a user with neither part shows a single space.
        txtName.setText(JSONUtil.getString(user, "f_name", "") + " " +JSONUtil.getString(user, "l_name", ""));

        txtContent.setText(JSONUtil.getString(json, "contents", ""));

        // The reply count is the length of the comments array, not a count field from the server.
        txtReplyCount.setText(String.format(LangUtil.getStringFromRes(getContext(), R.string.reply_count_en), FormatUtil.toPriceFormat(comments.length())));
        txtDate.setText(FormatUtil.convertTodayDisplyDate(JSONUtil.getString(json, "created_at", "")));
        txtViewCount.setText(String.format(LangUtil.getStringFromRes(getContext(), R.string.view_count_en), FormatUtil.toPriceFormat(JSONUtil.getInteger(json, "view", 0))));



        // With no profile thumbnail, the callback and tag are cleared so a recycled row neither
        // receives a late bitmap meant for its previous post nor skips the next real load.
        String url	= JSONUtil.getString(user, "photo_1_thumb", "", false);
        if(!FormatUtil.isNullorEmpty(url)) {
            setImageView(imgProfile, url);
        }else {
            imgProfile.setCallback(null);
            imgProfile.setTag(null);
            imgProfile.setImageResource(R.drawable.ic_logo);
        }

        // Set on every bind because recycled rows keep whatever layout params they had before.
        imgContent.getLayoutParams().height = mImgContentHeight;
        url	= JSONUtil.getString(json, "photo_1_thumb", "", false);
        if(!FormatUtil.isNullorEmpty(url)) {
            baseImgContent.setVisibility(View.VISIBLE);
            setImageView(imgContent, url);
            // number of additional photos beyond the first one
            int cnt	= -1;
            // Checks photo_1 to photo_5, and the -1 start means the first photo found is not
            // counted; e.g. photo_1, photo_2 and photo_3 set gives cnt 2 and "+2", while photo_1
            // alone gives 0 and hides the label.
            for(int i=1; i<=5; i++) {
                String nUrl 	= JSONUtil.getString(json, "photo_"+i, "", false);
                if(!FormatUtil.isNullorEmpty(nUrl)) {
                    cnt++;
                }
            }
            if(cnt > 0) {
                txtImgCount.setVisibility(View.VISIBLE);
                txtImgCount.setText("+"+cnt);
            }else {
                txtImgCount.setVisibility(View.GONE);
            }
        }else {
            // Clears the image state of a recycled row so a pending load or an old tag cannot show
            // the previous post's picture.
            imgContent.setCallback(null);
            imgContent.setTag(null);
            baseImgContent.setVisibility(View.GONE);
        }

        // The edit button only forwards to the row click, so it opens the same detail screen.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                convertView.callOnClick();
            }
        });


        // The detail screen gets the whole post as a JSON string plus the module id; its
        // RESULT_OK, under request code 2004, triggers a reload through onActivityResult.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent			= new Intent(view.getContext(), AtvTalkDetail.class);
                intent.putExtra("EXTRAS_JSON_STRING", json.toString());
                intent.putExtra("EXTRAS_MODULE_ID", mModuleID);
                startActivityForResult(intent, 2004);
            }
        });

        return convertView;
    }

    /**
     * The view's tag holds the file name of the bitmap it currently shows; when the requested name
     * equals the tag, nothing is reloaded, otherwise the placeholder is shown and a cached load
     * starts keyed by that file name.
     */
    private void setImageView(final GImageView imageView, String url) {
        // Clearing the callback first detaches any listener left from an earlier bind of this
        // recycled view.
        imageView.setCallback(null);

        String name	= FileUtil.getFileName(url);

        if(FormatUtil.isNullorEmpty(url)) {
            imageView.setTag(null);
            imageView.setImageResource(R.drawable.ic_launcher);
        }else if(!name.equals(imageView.getTag())) {
            imageView.setTag(null);
            imageView.setImageResource(R.drawable.ic_launcher);
            imageView.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int status, Object obj, Bitmap bitmap) {
                    // The callback removes itself so it acts once, and sets the tag only when a
                    // bitmap arrives, so a failed load leaves the tag null and the next bind tries
                    // again.
                    imageView.setCallback(null);

                    if(bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setTag((String) obj);
                    }
                }
            });
            // The url is a server path appended to the host, and the file name doubles as the
            // cache key.
            imageView.setImageURLCache("https://app.example"+url, name);
        }
    }


    /**
     * Holds the raw entity array from the latest fetch and is replaced on every response.
     */
    private JSONArray mTalkArray;
    /**
     * isMy chooses between all posts and only the user's own; the request goes through
     * cancelAndExecute, unlike the module info call, which uses execute.
     */
    private void callApi_getDocumentList(final boolean isMy) {
        GPClient 	client = new GPClient(this, 200);
        client.setUri("https://app.example/api/v1/document");
        client.addParameter("_method", 			"GET");
        client.addParameter("module_id"						, mModuleID);
        client.addProgress();
        client.setDecoder(new GJSONDecoder(2));
        // 401 is silent, 400 and 500 are only logged and any other status shows a toast, but every
        // failure ends by closing the screen.
        client.addHandler(new GFailedHandler(){
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : "+bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
                if(bean.getHttpStatus() == 401) {
                    // no message for 401
                }else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system_en));
                }
                finish();
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                // Rows are cleared before the response is parsed; addSortList clears them again
                // before adding.
                mList.removeAll();
                mTalkArray 		= (JSONArray) bean.get("entity");

                JSONArray array = new JSONArray();
                if (isMy) {
                    // The null check in the loop condition turns a response without "entity" into
                    // an empty filtered list.
                    for (int i = 0; mTalkArray != null && i < mTalkArray.length(); i++) {
                        JSONObject obj = JSONUtil.getJSONObject(mTalkArray, i);
                        int uid = JSONUtil.getInteger(obj, "user_id", -1);
                        if (mMyUserId == uid) {
                            array.put(obj);
                        }
                    }
                    addSortList(array);
                } else {
                    // Without "entity" the empty array stays, as in the filtered branch.
                    if (mTalkArray != null) array = mTalkArray;
                    addSortList(array);
                }


                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Deletes one post by id; on success it reloads with only mBtnMyView's filter, and a failure
     * shows or logs a message without closing the screen.
     */
    private void callApi_deleteDocumentList(final String id) {
        GPClient 	client = new GPClient(this, 200);
        client.setUri("https://app.example/api/v1/document/"+id);
        client.addParameter("_method", 			"DELETE");
        client.addProgress();
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler(){
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : "+bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
                if(bean.getHttpStatus() == 401) {
                    Alert.toastLong(getContext(), "등록된 모듈이  없습니다.");
                }else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                } else {
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system_en));
                }
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                callApi_getDocumentList(mBtnMyView.isSelected());
                return null;
            }
        });

        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Uses plain execute with no progress indicator, and both of its handlers leave the response
     * unused.
     */
    private void callApi_getModuleInfo() {
        GPClient  client = new GPClient(this);
        client.setUri("https://app.example"+String.format("/api/v1/module/%s", mModuleID));
        client.addParameter("_method", 			"GET");
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler(){
            @Override
            public void failedExecute(GBean bean) {
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean bean, Object entity, int resultCode, String msg,
                                JSONObject result) {

                return null;
            }
        });
        GExecutor.getInstance().execute(client);
    }


    /**
     * True hides the list and shows the no-data panel; false does the reverse.
     */
    private void setNodata(boolean b) {
        if(b) {
            mList.setVisibility(View.GONE);
            mBaseNodata.setVisibility(View.VISIBLE);
        }else {
            mList.setVisibility(View.VISIBLE);
            mBaseNodata.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the array into an ArrayList so Collections.sort can order it; the JSON array passed
     * in is not reordered.
     */
    private void addSortList(JSONArray jsonArray) {
        final ArrayList<JSONObject> list = new ArrayList<>();

        for( int i = 0; i< jsonArray.length(); i++){
            JSONObject	json			= JSONUtil.getJSONObject(jsonArray, i);
            list.add(json);
        }

        // Compares created_at as plain strings, t2 against t1 for descending order, which follows
        // time only while every value has the same fixed-width layout; a missing value becomes ""
        // and sorts last, and the stable sort keeps server order for equal values.
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject t1, JSONObject t2) {
                //내림차순
                return JSONUtil.getString(t2, "created_at", "").compareTo(JSONUtil.getString(t1, "created_at", ""));

            }
        });
        // Clearing first makes each load replace the rows instead of appending to them.
        mList.removeAll();
        mList.addItems(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Any child screen returning RESULT_OK reloads, keeping the mine filter if either control
        // is selected.
        if(resultCode == RESULT_OK) {
            callApi_getDocumentList(mBtnMyView.isSelected() || ivtogle.isSelected());
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground, including the first display after creation, so
        // the list is always reloaded from the server before super.onResume.
        callApi_getDocumentList(mBtnMyView.isSelected() || ivtogle.isSelected());
        super.onResume();
    }
}
