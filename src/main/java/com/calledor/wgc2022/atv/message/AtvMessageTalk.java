/*
 * Runs a one-to-one chat screen with a single other user. The other user's id comes from the
 * launch intent, and the current user's number comes from SPUtil. Every list load fetches the
 * message list from the server, stores it through DBHelper, then redraws the list from the local
 * rows, so a failed fetch still shows stored messages. Unread incoming messages are queued and
 * marked read one request at a time. A 10-second poll runs while isStop is false, and a send posts
 * the typed text plus an optional photo chosen through Crop.
 */
package com.calledor.wgc2022.atv.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calledor.crop.Crop;
import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.AtvShowPhoto;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.DBHelper;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.ImageUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.GImageView;
import com.calledor.wgc2022.view.GListView;
import com.calledor.wgc2022.view.ResizableImageView;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvMessageTalk extends AtvBase implements GListView.IMakeView {
    /**
     * Created lazily by getDBHelper; every database access goes through that getter, so the helper
     * is built on first use.
     */
    private DBHelper mDbHelper = null;

    private DBHelper getDBHelper(){
        if(mDbHelper == null)
            mDbHelper = new DBHelper(this);
        return mDbHelper;
    }

    private GListView mList = null;
    private EditText mEdtInput = null;
    private Button mBtnSend = null;
    private ProgressBar pbProgress = null;
    private GImageView imgPhoto1 = null;
    private Crop mCrop = null;
    /**
     * Set by the photo dialog: 1 when the slot already held a photo at the moment camera or
     * gallery was chosen, -1 otherwise. onActivityResult uses it to decide whether a result may
     * replace the current photo.
     */
    private int mSelectIvIdx = -1;

    private JSONObject mJSON = null;
    /**
     * Id of the other party. It keys the local message list, is the user fetched by
     * callApi_getUserInfo, and is sent as receiver_id.
     */
    private int m_sender_id = 0;
    /**
     * Compared with a row's sender_id to choose the "me" or "you" layout, and with receiver_id to
     * find unread incoming messages.
     */
    private int mMyUserNumber = 0;
    /**
     * Comes from the stored selected event; otherwise makeView takes it from the first bound row
     * that has one.
     */
    private int m_event_id = 0;

    /**
     * FIFO queue of unread message ids, stored as strings. initDataBinding fills it and
     * callApi_updateMessageRead drains it from the head.
     */
    private ArrayList<String> mIDList =new ArrayList<>();
    /**
     * Gates the polling runnable. It is set by onPause, by back and by the top-left button, and
     * cleared by onResume.
     */
    private boolean isStop=false;
    /**
     * Set only when the intent carries a JSON extra; "module_main" changes both where the id comes
     * from and which key init uses for the title.
     */
    String type = "";

    /**
     * Resolves m_sender_id from one of three launch shapes: a push intent with action
     * ACTION_NOTIFY, a JSON extra, or an int extra EXTRAS_ID. Returns false when the result is
     * below 1. For example, a from_user_id of "x" fails to parse, the id stays 0, and the method
     * returns false.
     */
    @Override
    protected boolean getBundle() {
        String jsonStr = this.getIntent().getExtras().getString("EXTRAS_JSON_STRING");
        String intentAction = getIntent().getAction();
        if ("ACTION_NOTIFY".equals(intentAction)) {
            //푸시에서 들어온경우
            String strUserId = getIntent().getStringExtra("from_user_id");
            Log.i("AtvMessageTalk ACTION_NOTIFY", String.valueOf(strUserId));
            try {
                // A parse failure is swallowed, so the id stays 0 and the check below rejects the
                // launch.
                m_sender_id = Integer.parseInt(strUserId);
            } catch (Exception e) {
            }
        } else if (!FormatUtil.isNullorEmpty(jsonStr)) {
            mJSON = JSONUtil.createObject(jsonStr);
            // Default taken from the JSON's message_id; the module_main branch overwrites it with
            // the profile id.
            m_sender_id = JSONUtil.getInteger(mJSON, "message_id");

            type=this.getIntent().getExtras().getString("EXTRAS_TYPE");

            if("module_main".equals(type)){
                String strUserId = getIntent().getStringExtra("user_id"); //이것은 프로필의 id
                Log.i("module_main에서 온경우", "type: "+type+" id:"+strUserId);
                try {
                    // If parsing fails, the message_id value from the JSON is kept instead of 0.
                    m_sender_id = Integer.parseInt(strUserId);
                } catch (Exception e) {
                    Log.e("user_id 에러", e.toString());
                }
            } else {
                Log.i("AtvMessageTalk jsonStr null 아님 ", Integer.toString(m_sender_id));
            }
        } else {
            m_sender_id = this.getIntent().getExtras().getInt("EXTRAS_ID");
            Log.i("AtvMessageTalk jsonStr null 일때 ", Integer.toString(m_sender_id));
        }

        mMyUserNumber = SPUtil.getInstance().getUserNumber(getContext());
        // Zero or negative ids, including every failed parse in the push branch, make getBundle
        // return false.
        if (m_sender_id < 1) return false;

        return true;
    }

    @Override
    protected void setView() {
        this.setView(R.layout.atv_message_talk);
        imageLoader = ImageLoader.getInstance();
        // Universal Image Loader settings: reset the view before loading, cache on disk and in
        // memory, scale exactly, and decode as RGB_565 (2 bytes per pixel).
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisc(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

    }

    @Override
    protected void findView() {
        mList = (GListView) findViewById(R.id.list);
        mEdtInput = (EditText) findViewById(R.id.edtInput);
        mBtnSend = (Button) findViewById(R.id.btnSend);
        pbProgress = (ProgressBar) findViewById(R.id.pbProgress);
        imgPhoto1 = (GImageView) findViewById(R.id.imgPhoto1);
    }

    /**
     * Depends on type and mJSON from getBundle and on the views from findView. It sets up the
     * title bar, binds the row layout, picks the event id, then starts the first load and the
     * polling loop.
     */
    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        if ("module_main".equals(type)) {
            mTxtTopTitle.setText(JSONUtil.getString(mJSON, "name"));
        } else
            mTxtTopTitle.setText(JSONUtil.getString(mJSON, "sender_name"));
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopRightImg3.setVisibility(View.VISIBLE);
        mBtnTopRightImg3.setImageResource(R.drawable.btn_top_refresh);
        mBtnTopRightImg3.setBackgroundColor(Color.parseColor("#00000000"));

        mBtnSend.setText(LangUtil.getStringFromRes(getContext(), R.string.send));

        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
        mBtnTopLeftImg.setBackground(null);
        mBaseAll.setBackgroundColor(Color.parseColor("#ffffff"));

        mList.setViewMaker(R.layout.row_message_talk, this);

        // Without a JSON extra the title starts blank. callApi_getUserInfo sets it when its
        // response arrives, and makeView may fill it earlier from an incoming row's sender_name.
        if (mJSON == null) {
            mTxtTopTitle.setText("");
            callApi_getUserInfo();
        }

        // A stored selected event takes priority, because makeView only fills m_event_id while it
        // is below 1.
        JSONObject jsonEvent = SPUtil.getInstance().getSelectedEventInfo(getContext());
        if (jsonEvent != null) {
            LogUtil.d("jsonEvent : " + jsonEvent.toString());
            m_event_id = JSONUtil.getInteger(jsonEvent, "id");
            LogUtil.d("m_event_id : " + m_event_id);
        }

        //사진관련
        mCrop = new Crop(this, 100);
        callApi_getMessageInfo(true);
        autoRefresh();
    }

    /**
     * Always redraws from the local database rather than from a response, which is why the failure
     * path of callApi_getMessageInfo can call it too. After drawing it queues unread incoming ids
     * and starts the read-marking chain. Example: rows {id 7, receiver_id = me, receiver_read 0}
     * and {id 8, sent by me} queue only "7".
     */
    private void initDataBinding(){
        JSONArray jsonArrMessages = getDBHelper().getMessageList(m_sender_id);

        LogUtil.d("sqlite message list : " + jsonArrMessages);

        mList.removeAll();
        mList.addItems(jsonArrMessages);
        // Scrolls to the newest (last) row after each redraw.
        mList.setSelection(mList.getCount() - 1);

        for (int i=0;i<jsonArrMessages.length();i++){
            JSONObject json = JSONUtil.getJSONObject(jsonArrMessages, i);
            int receiver_read = JSONUtil.getInteger(json, "receiver_read");
            int receiver_id = JSONUtil.getInteger(json, "receiver_id");
            int message_id = JSONUtil.getInteger(json, "id");

            // Only messages addressed to the current user and still flagged 0 are queued; messages
            // the current user sent are never marked.
            if (receiver_read == 0 && receiver_id == mMyUserNumber){//수신자 id와 나의 유저번호와 수신자 id와 같고 read 0이면 읽지 않은 메세지
                mIDList.add(String.valueOf(message_id));
            }
        }

        // Hides the progress bar that callApi_getMessageInfo shows, on both its success and
        // failure paths.
        pbProgress.setVisibility(View.GONE);

        // Only starts the chain; each request issues the next one from its own handler.
        callApi_updateMessageRead();
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, so the
     * runnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mAutoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // When isStop is true the runnable neither fetches nor reschedules itself, so polling
            // stays off until onResume calls autoRefresh again.
            if (!isStop) {
                callApi_getMessageInfo(false);
                autoRefresh();
            }
        }
    };

    /**
     * Removing the pending callback first keeps at most one poll queued, even though init,
     * onResume, the send failure path and the runnable itself all call this.
     */
    private void autoRefresh() {
        mHandler.removeCallbacks(mAutoRefreshRunnable);
        // 10000 ms, so one list fetch roughly every 10 seconds.
        mHandler.postDelayed(mAutoRefreshRunnable, 10000L);
    }

    @Override
    protected void configureListener() {
        mEdtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the send button enabled only while the input holds at least one character.
                if (s.length() < 1)
                    mBtnSend.setEnabled(false);
                else
                    mBtnSend.setEnabled(true);
            }
        });

        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Second check on the click itself, with a toast, before any request is built.
                if (FormatUtil.isNullorEmpty(mEdtInput.getText().toString())) {
                    Alert.toastLong(getContext(), "메시지를 입력해 주세요.");
                    return;
                }
                callApi_sendMessage();
            }
        });
        mBtnTopRightImg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual refresh goes through the same fetch-store-redraw path as polling.
                callApi_getMessageInfo(true);
            }
        });
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting isStop before finish turns a still-pending poll into a no-op.
                isStop=true;
                finish();
            }
        });

        // The photo slot's tag holds the local file path of the attached image; an empty tag means
        // no photo. The dialog's first two buttons pick camera or gallery, and the third clears
        // the slot.
        imgPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {
                    @Override
                    public void onClose(DialogInterface dialog, int selectValue) {
                        switch (selectValue) {
                            case Alert.BUTTON1:
                                if (!FormatUtil.isNullorEmpty((String) imgPhoto1.getTag())) {
                                    mSelectIvIdx = 1;
                                } else {
                                    mSelectIvIdx = -1;
                                }
                                mCrop.takeCamera();
                                break;
                            case Alert.BUTTON2:
                                if (!FormatUtil.isNullorEmpty((String) imgPhoto1.getTag())) {
                                    mSelectIvIdx = 1;
                                } else {
                                    mSelectIvIdx = -1;
                                }
                                mCrop.takeGallery();
                                break;
                            case Alert.BUTTON3:
                                mSelectIvIdx = -1;
                                setImageViewEmpty(imgPhoto1);
                                break;
                        }
                    }
                });
                // Tells the dialog whether a photo is already attached.
                boolean isPhoto = false;
                if (!FormatUtil.isNullorEmpty((String) imgPhoto1.getTag())){
                    isPhoto = true;
                }
                alert.showSeletPhoto(getContext(), isPhoto);
            }
        });
    }

    /**
     * Posts one message to m_sender_id, with the method carried in the _method parameter. The
     * photo is added as photo_1 only when the slot has a path. The text is captured in contents
     * first, because the input is cleared before the response arrives and the failure handler puts
     * it back.
     */
    private void callApi_sendMessage() {
        GPClient client = new GPClient(this);
        // Send Message - POST /api/v1/message
        client.setUri("https://talk.example/api/v1/message");
        client.addParameter("_method", "POST");
        // Falls back to event 1 when no event is known. Example: m_event_id 0 sends event_id 1,
        // while 12 sends 12.
        client.addParameter("event_id", m_event_id < 1 ? 1 : m_event_id);
        client.addParameter("receiver_id", m_sender_id);
        final String contents = mEdtInput.getText().toString();
        client.addParameter("contents", contents);
        String path = (String) imgPhoto1.getTag();
        if (!FormatUtil.isNullorEmpty(path)) {
            client.addParameter("photo_1", ImageUtil.toFile(path));
        }

        pbProgress.setVisibility(View.VISIBLE);
        // The single-object calls here read the entity as a JSONObject, while the list fetch uses
        // GJSONDecoder(2) and reads a JSONArray.
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
                if (bean.getHttpStatus() == 401) {

                } else if (bean.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (bean.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }

                // On failure the list is still reloaded, the text is put back and the photo stays
                // attached, so the message can be sent again.
                callApi_getMessageInfo(true);
                autoRefresh();
                mEdtInput.setText(contents);
                pbProgress.setVisibility(View.GONE);
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                JSONObject json = (JSONObject)bean.get("entity");
                // On success the list is reloaded, then both the input and the photo slot are
                // cleared so the next message starts empty.
                callApi_getMessageInfo(true);
                mEdtInput.setText("");
                setImageViewEmpty(imgPhoto1);
                pbProgress.setVisibility(View.GONE);

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);

        // Runs right after dispatch, not in a handler. Emptying the field makes the TextWatcher
        // disable send while the request is in flight.
        mEdtInput.setText("");
    }

    /**
     * Called only when there is no JSON extra. It loads the other user's record into mJSON and
     * sets the title from the talk format string with the user's name. A failure changes nothing,
     * so the title may stay blank or keep the name makeView set.
     */
    private void callApi_getUserInfo() {
        GPClient client = new GPClient(this, 200);
        // Get user info - GET /api/v1/user/:user_id
        client.setUri("https://talk.example/api/v1/user/" + m_sender_id);
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {

            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                mJSON = (JSONObject)bean.get("entity");
                mTxtTopTitle.setText(String.format(LangUtil.getStringFromRes(getContext(), R.string.talk), JSONUtil.getString(mJSON, "name")));
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Shows progress, fetches the whole message list, stores it via insertMessageList, then
     * redraws from the database, where the list is keyed by m_sender_id. On failure it still
     * redraws from whatever rows are already stored.
     */
    private void callApi_getMessageInfo(final boolean isShowProgress) {

        pbProgress.setVisibility(View.VISIBLE);

        GPClient client = new GPClient(this, 200);
        // Get message info - GET /api/v1/message
        client.setUri("https://talk.example/api/v1/message");
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(2));

        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                initDataBinding();
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                JSONArray jsonArrMessages = (JSONArray) bean.get("entity");
                Log.i("메시지 리스트", jsonArrMessages.toString() );
                getDBHelper().insertMessageList(jsonArrMessages);

                initDataBinding();

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Pops one id from the head of the queue and returns once the queue is empty. The GET response
     * is not inspected: success marks that id read in the local database, failure leaves it
     * unmarked, and either way the next id follows. Example: queue ["7","9"] runs GET 7, marks 7,
     * runs GET 9, marks 9, then stops.
     */
    private void callApi_updateMessageRead(){

        String strNumber = "";

        if (mIDList.size()>0) {
            strNumber = mIDList.get(0);
            mIDList.remove(0);
        }

        if (FormatUtil.isNullorEmpty(strNumber)) {
            return;
        }

        // Queue entries come only from String.valueOf of an int, so this parse does not throw.
        final int message_id = Integer.parseInt(strNumber);

        GPClient client = new GPClient(this);
        // Get message info - GET /api/v1/message/:message_id
        client.setUri("https://talk.example/api/v1/message/" + message_id);
        client.addParameter("_method", "GET");
        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                callApi_updateMessageRead();
            }
        });
        client.addHandler(new IHttpHandler() {
            @Override
            public GBean handle(GBean bean) {
                getDBHelper().updateMessageRead(message_id);

                callApi_updateMessageRead();

                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    /**
     * Binds one row. A date header is shown only when the row's date differs from the previous
     * row's. The "me" layout is used when the current user sent the row, the "you" layout
     * otherwise, and each side may show a photo that opens AtvShowPhoto when tapped.
     */
    @Override
    public View makeView(GListView.GListAdapter adapter, int position, View convertView, ViewGroup parent) {
        final JSONObject json = adapter.getItem(position);
        JSONObject prevJson = null;
        if (position - 1 >= 0) {
            prevJson = adapter.getItem(position - 1);
        }

        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);

        RelativeLayout baseMe = (RelativeLayout) convertView.findViewById(R.id.baseMe);
        TextView txtDateMe = (TextView) convertView.findViewById(R.id.txtDateMe);
        TextView txtContentMe = (TextView) convertView.findViewById(R.id.txtContentMe);
        ResizableImageView ivContentMe = (ResizableImageView)convertView.findViewById(R.id.ivContentMe);

        LinearLayout baseYou = (LinearLayout) convertView.findViewById(R.id.baseYou);
        GImageView imgProfile = (GImageView) convertView.findViewById(R.id.imgProfile);
        TextView txtNickName = (TextView) convertView.findViewById(R.id.txtNickName);
        TextView txtDateYou = (TextView) convertView.findViewById(R.id.txtDateYou);
        TextView txtContentYou = (TextView) convertView.findViewById(R.id.txtContentYou);
        ResizableImageView ivContentYou = (ResizableImageView)convertView.findViewById(R.id.ivContentYou);

        int sender_id = JSONUtil.getInteger(json, "sender_id");
        int receiver_id = JSONUtil.getInteger(json, "receiver_id");
        int message_id = JSONUtil.getInteger(json, "message_id");
        int id = JSONUtil.getInteger(json, "id");

        // Without a stored event, m_event_id stays 0 until the first bound row that carries an
        // event_id, and then stays fixed; callApi_sendMessage sends it as "event_id" (1 while
        // still 0).
        if (m_event_id < 1) {
            m_event_id = JSONUtil.getInteger(json, "event_id");
        }

        //날짜 표시
        String prevDate = FormatUtil.FormatDateConvertString(JSONUtil.getString(prevJson, "created_at", "", false), "yy.MM.dd");
        String currDate = FormatUtil.FormatDateConvertString(JSONUtil.getString(json, "created_at", "", false), "yy.MM.dd");
        txtDate.setText(currDate);
        if (currDate.equals(prevDate)) {
            txtDate.setVisibility(View.GONE);
        } else {
            txtDate.setVisibility(View.VISIBLE);
        }

        if (mMyUserNumber == sender_id){
            baseMe.setVisibility(View.VISIBLE);
            baseYou.setVisibility(View.GONE);
            txtContentMe.setText(JSONUtil.getString(json, "contents"));
            // Shows updated_at, not created_at, which drives the header.
            String date = FormatUtil.convertTodayDisplyDate(JSONUtil.getString(json, "updated_at"));
            txtDateMe.setText(date);

            // 내메시지 이미지
            final String msg_photo1 = JSONUtil.getString(json, "message_photo_1", "");
            Log.i("메시지이미지", msg_photo1);
            if (FormatUtil.isNullorEmpty(msg_photo1)){
                ivContentMe.setVisibility(View.GONE);
            } else {
                ivContentMe.setVisibility(View.VISIBLE);

                // The stored photo value is a relative path appended to the server base address.
                String fullPath = "https://talk.example" + msg_photo1;
                Log.i("메시지이미지 fullpath", fullPath);
                Glide.with(this).load(fullPath).into(ivContentMe);

                // The viewer gets the relative path as stored, not fullPath, tagged with
                // photo_type "message".
                ivContentMe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ArrayList<String> imgUrlList = new ArrayList<>();

                        String imgPath = msg_photo1;
                        if (!FormatUtil.isNullorEmpty(imgPath)){
                            imgUrlList.add(imgPath);
                        }

                        if (imgUrlList.size() > 0) {
                            Intent i = new Intent(view.getContext(), AtvShowPhoto.class);
                            i.putExtra("EXTRAS_DATA", imgUrlList);
                            i.putExtra("photo_type", "message");
                            startActivity(i);
                        }
                    }
                });
            }

        } else {
            baseMe.setVisibility(View.GONE);
            baseYou.setVisibility(View.VISIBLE);

            // Fills the title only while it is still blank, which happens only after init cleared
            // it and before callApi_getUserInfo has answered.
            if (FormatUtil.isNullorEmpty(mTxtTopTitle.getText().toString())) {
                mTxtTopTitle.setText(String.format(LangUtil.getStringFromRes(getContext(), R.string.talk), JSONUtil.getString(json, "sender_name")));

            }
            txtNickName.setText(JSONUtil.getString(json, "sender_name"));
            txtContentYou.setText(JSONUtil.getString(json, "contents"));
            String date = FormatUtil.convertTodayDisplyDate(JSONUtil.getString(json, "updated_at"));
            txtDateYou.setText(date);

            final String msg_photo1 = JSONUtil.getString(json, "sender_photo_1_thumb", "");
            // Incoming rows never show the sender's profile picture.
            imgProfile.setVisibility(View.GONE);

            // 상대방메시지 이미지
            // "?v=" 이후의 버전 쿼리를 제거
            String img_url_error = JSONUtil.getString(json, "message_photo_1", "");
            if (img_url_error.contains("?v=")) {
                int index_of_v = img_url_error.lastIndexOf("?v=");
                // Example: "/m/a+1.jpg?v=12" loses "?v=12" to give "/m/a+1.jpg", and the plus-sign
                // removal then gives "/m/a1.jpg". Plus signs are stripped only when "?v=" is
                // present.
                img_url_error = img_url_error.replace(img_url_error.substring(index_of_v, img_url_error.length()), "");
                img_url_error = img_url_error.replaceAll("\\+", "");
            }

            Log.i("메시지이미지", img_url_error);

            if (FormatUtil.isNullorEmpty(img_url_error)){
                ivContentYou.setVisibility(View.GONE);
            } else {
                ivContentYou.setVisibility(View.VISIBLE);

                String fullPath = "https://talk.example" + img_url_error;
                Log.i("메시지이미지 fullpath", fullPath);
                Glide.with(this).load(fullPath).into(ivContentYou);


                ivContentYou.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ArrayList<String> imgUrlList = new ArrayList<>();

                        // Rereads the raw message_photo_1, so the viewer receives the path with
                        // any "?v=" query and plus signs intact, unlike the cleaned path loaded
                        // into the row.
                        String imgPath = JSONUtil.getString(json, "message_photo_1", "");
                        if (FormatUtil.isNullorEmpty(imgPath)){
                            imgPath = JSONUtil.getString(json, "message_photo_1", "");
                        }

                        if (!FormatUtil.isNullorEmpty(imgPath)){
                            imgUrlList.add(imgPath);
                        }

                        if (imgUrlList.size() > 0) {
                            Intent i = new Intent(view.getContext(), AtvShowPhoto.class);
                            i.putExtra("EXTRAS_DATA", imgUrlList);
                            i.putExtra("photo_type", "message");
                            startActivity(i);
                        }
                    }
                });
            }

        }

        return convertView;
    }

    DisplayImageOptions options;
    ImageLoader imageLoader;

    /**
     * Loads an image into a GImageView only when url differs from the view's tag. The tag is
     * updated to url only once a non-null bitmap arrives, so after a failed load the same url is
     * still treated as new. The URL is sent with the server base address, and its file name is
     * passed alongside as the second argument.
     */
    private void setImageView(final GImageView imageView, final String url) {
        // Clears the callback first; when the url matches the tag, the view is left with no
        // callback at all.
        imageView.setCallback(null);
        final String oldUrl = (String)imageView.getTag();
        if (!url.equals(oldUrl)) {
            final String imgPath = FileUtil.getFileName(url);
            imageView.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int status, Object tag, Bitmap bm) {
                    if (bm != null) {
                        imageView.setImageBitmap(bm);
                        imageView.setTag(url);
                    }
                }
            });
            imageView.setImageURLCache("https://talk.example" + url, imgPath);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms polling that onPause stopped. On the first resume after init this call only
        // replaces the poll init scheduled, thanks to removeCallbacks.
        isStop = false;
        autoRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any poll already queued still fires but does nothing, and it does not reschedule itself.
        isStop = true;
    }

    @Override
    public void onBackPressed() {

        isStop=true;

        super.onBackPressed();
    }
    private void setImageViewEmpty(GImageView yourImageView) {
        // A null tag makes the send skip photo_1 and makes the dialog treat the slot as empty.
        yourImageView.setTag(null);
        yourImageView.setImageResource(R.drawable.img_write_addimg);
    }

    /**
     * Hands the result to Crop. With mSelectIvIdx below 0 the cropped image fills the slot only if
     * it is still empty; with 1 it replaces the current photo. Either way the tag becomes the path
     * that send uploads.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        mCrop.onActivityResult(requestCode, resultCode, data, new Crop.ICropCallBack() {
            @Override
            public void onResult(String path, int width, int height, int degree) {
                if (mSelectIvIdx < 0) {
                    if (FormatUtil.isNullorEmpty((String) imgPhoto1.getTag())) {
                        imgPhoto1.setTag(path);
                        imgPhoto1.setImageBitmap(mCrop.getScaleBitmap(path, width, height, degree));
                    }
                } else {
                    imgPhoto1.setTag(path);
                    imgPhoto1.setImageBitmap(mCrop.getScaleBitmap(path, width, height, degree));
                }
            }
        });
    }
}
