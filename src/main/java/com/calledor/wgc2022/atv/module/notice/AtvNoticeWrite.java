/*
 * Lets the user write a new notice for a module or edit an existing one, with body text, title,
 * summary, photos and one video, and then sends it to the server. getBundle reads the module id
 * and the optional notice JSON. findView and init bind the views and fill them from that JSON.
 * configureListener wires up the photo slots, the video slot, the byte counter and the submit
 * button. The views' tags are the shared state: each photo slot's tag holds the path of its image
 * and baseVideo1's tag holds the video path. refreshImageView and both API calls read those tags.
 * A non-null notice JSON makes submit send an update (PUT); otherwise it sends an insert (POST).
 */
package com.calledor.wgc2022.atv.module.notice;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calledor.crop.Crop;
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
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.view.GImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class AtvNoticeWrite extends AtvBase {

    // 비디오 URI 가져오기 위해 필요하다.
    static int SELECT_VIDEO = 1;

    private TextView mTxtTitleCounts = null;
    private EditText mEdtContent = null;
    private TextView mTxtTitle1 = null;
    private EditText mEdtContent1 = null;
    private TextView mTxtTitle2 = null;
    private EditText mEdtContent2 = null;
    /**
     * Photo slots in display order. A slot's tag is the path of its image, and a null or empty tag
     * means the slot is empty.
     */
    private GImageView[] mImgPhoto = null;
    private Button mBtnWrite = null;
    private LinearLayout baseVideo1 = null;
    private TextView tvVideo1 = null;
    private ImageView imgVideo1 = null;
    // 비디오를 선택했는지 어뗀지 유무 판단값
    private int mSelectViedoIdx = -1;
    /**
     * Camera, gallery and crop helper, created in init and used again in onActivityResult to turn
     * a pick into a cropped file path.
     */
    private Crop mCrop = null;
    /**
     * Slot that the next crop result overwrites. -1 means the result goes into the first empty
     * slot instead.
     */
    private int mSelectIvIdx = -1;

    private String mComponentType = "";
    private int mComponentId = 0;

    /**
     * JSON of the notice being edited (keys contents, title, summary, photo_1..photo_5, video_1,
     * id), or null when writing a new notice. Whether it is null decides edit mode against write
     * mode throughout the class.
     */
    private JSONObject mNoticeInfo = null;
    private int mModuleID = 0;
    /**
     * Nothing in this class changes this value, so findView always keeps one photo slot and the
     * submit handler skips the photo and text checks.
     */
    private int mImgMaxCount = 1;

    /**
     * Last body text that fit within the 2,000-byte limit. The text watcher restores it when an
     * edit goes over the limit.
     */
    private String mTempStr = "";

    /** Intent 객체에서 데이터들을 얻어오는 코드를 작성한다. 데이터를 얻어오는데 성공하면 true, 실패하면 false를 return 하면 된다.*/
    @Override
    protected boolean getBundle() {
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
        mNoticeInfo = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
        LogUtil.d("mModuleID : " + mModuleID);
        LogUtil.d("talk write mComponentId : " + mComponentId);
        LogUtil.d("talk wriet mComponentType : " + mComponentType);
        // A missing EXTRAS_MODULE_ID reads as 0, so getBundle reports failure unless a positive
        // module id was passed.
        return mModuleID > 0;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_notice_write);
    }

    @Override
    protected void findView() {
        mTxtTitleCounts = (TextView)findViewById(R.id.txtTitleCounts);
        mEdtContent = (EditText)findViewById(R.id.edtContent);
        mTxtTitle1 = (TextView)findViewById(R.id.txtTitle1);
        mEdtContent1 = (EditText)findViewById(R.id.edtContent1);
        mTxtTitle2 = (TextView)findViewById(R.id.txtTitle2);
        mEdtContent2 = (EditText)findViewById(R.id.edtContent2);
        baseVideo1 = (LinearLayout)findViewById(R.id.baseVideo1);
        tvVideo1 = (TextView)findViewById(R.id.tvVideo1);
        imgVideo1 = (ImageView)findViewById(R.id.imgVideo1);
        // The five slots are built first. When only one photo is allowed, the array is replaced by
        // a one-slot array, so later loops over mImgPhoto touch only imgPhoto1.
        mImgPhoto = new GImageView[] {(GImageView)findViewById(R.id.imgPhoto1), (GImageView)findViewById(R.id.imgPhoto2),
                                    (GImageView)findViewById(R.id.imgPhoto3), (GImageView)findViewById(R.id.imgPhoto4),
                                    (GImageView)findViewById(R.id.imgPhoto5)};
        if(mImgMaxCount == 1) {
            mImgPhoto = new GImageView[] {(GImageView)findViewById(R.id.imgPhoto1)};
            ((RelativeLayout)findViewById(R.id.basePhoto2)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)findViewById(R.id.basePhoto3)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)findViewById(R.id.basePhoto4)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)findViewById(R.id.basePhoto5)).setVisibility(View.INVISIBLE);
        }
        mBtnWrite = (Button)findViewById(R.id.btnWrite);

        // setVideoViewServer and onActivityResult only change this view's tag and icon, not its
        // visibility.
        baseVideo1.setVisibility(View.GONE);
        tvVideo1.setText(LangUtil.getStringFromRes(getContext(), R.string.video_upload));
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);

        // In edit mode the three fields are filled from the notice: contents goes to the body,
        // title to edtContent1 and summary to edtContent2.
        if(mNoticeInfo != null) {
            mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_edit_document));
            mBtnWrite.setText(LangUtil.getStringFromRes(getContext(), R.string.edit_ok));
            mEdtContent.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_message));
            mEdtContent.setText(JSONUtil.getString(mNoticeInfo, "contents", ""));
            mEdtContent1.setText(JSONUtil.getString(mNoticeInfo, "title", ""));
            mEdtContent2.setText(JSONUtil.getString(mNoticeInfo, "summary", ""));
        } else {
            mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.title_write_document));
            mBtnWrite.setText(LangUtil.getStringFromRes(getContext(), R.string.wrtie_finish));
            mEdtContent.setHint(LangUtil.getStringFromRes(getContext(), R.string.hint_message));
            mEdtContent.setText(JSONUtil.getString(mNoticeInfo, "contents", ""));
            mEdtContent1.setText(JSONUtil.getString(mNoticeInfo, "title", ""));
            mEdtContent2.setText(JSONUtil.getString(mNoticeInfo, "summary", ""));
        }

        mCrop = new Crop(this, 100);
        // This uses the text's character count. Once the user types, the watcher replaces it with
        // the UTF-8 byte count.
        mTxtTitleCounts.setText(LangUtil.getStringFromRes(getContext(), R.string.write2) + "(" + mEdtContent.getText().length() + "/2,000 bytes)");
        // Both calls read the notice JSON, so any existing photos and video are shown before the
        // listeners are wired up.
        setImageView();
        setVideoView();

        mBtnWrite.setEnabled(false);
        if(mImgMaxCount == 1) {
            mBtnWrite.setEnabled(true);
        }else {
            mBtnWrite.setEnabled(true);
        }
    }

    /**
     * Non-empty photo_i URLs are packed into consecutive slots. For example, if photo_1 is empty
     * and photo_2 is "a.jpg", then slot 0 gets "a.jpg". The loop stops at mImgMaxCount, which
     * matches the array length built in findView.
     */
    private void setImageView() {
        int idx = 0;
        for(int i = 1; i <= mImgMaxCount; i++) {
            String url = JSONUtil.getString(mNoticeInfo, "photo_"+(i), "");
            if(!FormatUtil.isNullorEmpty(url)) {
                setImageViewServer(mImgPhoto[idx], url);
                idx++;
            }
        }
    }

    /**
     * Only video_1 is read, since the screen has a single video slot.
     */
    private void setVideoView() {
        String url = JSONUtil.getString(mNoticeInfo, "video_"+(1), "");
        if (!FormatUtil.isNullorEmpty(url)) {
            setVideoViewServer(baseVideo1, url);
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

        for(int i = 0; i < mImgPhoto.length; i++) {
            // A final copy of the loop index, so each slot's click listener keeps its own index.
            final int idx = i;
            mImgPhoto[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Alert alert = new Alert();
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, int which) {
                            switch (which) {
                                case Alert.BUTTON1 :
                                    // If the tapped slot already holds an image, the new photo
                                    // replaces it. Otherwise -1 sends the result to the first
                                    // empty slot, which may not be the slot tapped. For example,
                                    // with slot 0 filled, tapping empty slot 3 puts the photo into
                                    // slot 1.
                                    if(!FormatUtil.isNullorEmpty((String)mImgPhoto[idx].getTag())) {
                                        mSelectIvIdx = idx;
                                    }else {
                                        mSelectIvIdx = -1;
                                    }
                                    mCrop.takeCamera();
                                    break;
                                case Alert.BUTTON2 :
                                    if(!FormatUtil.isNullorEmpty((String)mImgPhoto[idx].getTag())) {
                                        mSelectIvIdx = idx;
                                    }else {
                                        mSelectIvIdx = -1;
                                    }
                                    mCrop.takeGallery();
                                    break;
                                // Delete clears the slot. refreshImageView then moves the
                                // remaining photos left so there is no gap.
                                case Alert.BUTTON3 :
                                    mSelectIvIdx = -1;
                                    setImageViewEmpty(mImgPhoto[idx]);
                                    refreshImageView();
                                    break;
                                default :
                                    break;
                            }
                        }
                    });
                    // Tells the dialog whether this slot currently holds a photo.
                    alert.showSeletPhoto(getContext(), !FormatUtil.isNullorEmpty((String)mImgPhoto[idx].getTag()));
                }
            });
        }
        mEdtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The limit is counted in UTF-8 bytes, not characters. A Hangul syllable takes 3
                // bytes, so 700 of them make 2,100 bytes and trigger the rollback below.
                int strLength = FormatUtil.getByteLength(s.toString(), "UTF-8");

                mTxtTitleCounts.setText(LangUtil.getStringFromRes(getContext(), R.string.write2) + "(" + strLength + "/2,000 bytes)");
                if(strLength > 2000) {
                    int length1 = FormatUtil.getByteLength(mTempStr, "UTF-8");
                    // setText runs this watcher again. mTempStr is within the limit, so that
                    // second pass takes the else branch and stores the same text again.
                    mEdtContent.setText(mTempStr);
                    mTxtTitleCounts.setText(LangUtil.getStringFromRes(getContext(), R.string.write2) + "(" + length1 + "/2,000 bytes)");
                }else {
                    if (s.length() < 1) {
                        mBtnWrite.setEnabled(true);
                    } else {
                        mBtnWrite.setEnabled(true);
                    }
                    // mTempStr is only updated while the text fits, so it always holds the last
                    // text within the limit.
                    mTempStr = s.toString();
                }
            }
        });

        mBtnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a single photo slot, no photo or text check stops the request.
                if(mImgMaxCount == 1) {
                    for(int i = 0; i < mImgPhoto.length; i++) {
                        FormatUtil.isNullorEmpty((String)mImgPhoto[i].getTag());
                    }
                } else {
                    // A video tag counts as content. An empty body is replaced with "." so the
                    // contents parameter is never blank.
                    boolean isVideo = (baseVideo1.getTag() != null);
                    if(isVideo) {
                        int textLength = mEdtContent.getText().toString().trim().length();
                        if(textLength <= 0){
                            mEdtContent.setText(".");
                        }
                    }else {

                        // Counts the filled photo slots. Without photos or text, an alert is shown
                        // and nothing is sent. With photos but only blank text, the body becomes
                        // "." (for example, 2 photos and "  " trims to length 0).
                        int imgCount = 0;
                        for (int i = 0; i < mImgPhoto.length; i++) {
                            boolean isEmpty = FormatUtil.isNullorEmpty((String) mImgPhoto[i].getTag());
                            if (!isEmpty) {
                                imgCount++;
                            }
                        }
                        int textLength = mEdtContent.getText().toString().trim().length();
                        if (imgCount < 1 && textLength < 1) {
                            new Alert().showAlert(v.getContext(), LangUtil.getStringFromRes(getContext(), R.string.hint_message));
                            return;
                        }

                        if (imgCount > 0 && textLength < 1) {
                            mEdtContent.setText(".");
                        }
                    }
                }

                // Edit mode is chosen by the presence of the notice JSON, not by any id.
                if(mNoticeInfo != null) {
                    callApi_updateDocument();   // 문서 수정
                } else {
                    callApi_inserDocument();    // 문서 작성
                }
            }
        });

        baseVideo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alert alert = new Alert();
                alert.setOnCloseListener(new Alert.OnCloseListener() {

                    @Override
                    public void onClose(DialogInterface dialog, int which) {

                        switch (which) {

                            // 비디오 선택
                            case Alert.BUTTON1:

                                if(!FormatUtil.isNullorEmpty((String)baseVideo1.getTag())) {
                                    mSelectViedoIdx = 1;
                                }else {
                                    mSelectViedoIdx = -1;
                                }
                                // 기기 비디오 갤러리 호출
                                Intent intent = new Intent();
                                intent.setType("video/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent,"Select a Video "), SELECT_VIDEO);

                                break;
                            // 비디오 삭제
                            case Alert.BUTTON2 :
                                mSelectViedoIdx = -1;
                                setVideoEmpty(baseVideo1);
                                break;
                            default :
                                break;
                        }
                    }

                });

                // 비디오 선택 다이얼로그
                alert.showSelectVideo(getContext(), !FormatUtil.isNullorEmpty((String)baseVideo1.getTag()));
            }
        });

    }

    /**
     * Gathers the non-empty tags in slot order and redraws them in the first slots, then clears
     * the rest. For example, [A, empty, B] becomes [A, B, empty].
     */
    private void refreshImageView() {
        // 추가된 photo list
        ArrayList<String> listPhoto = new ArrayList<>();
        for(int j = 0; j < mImgPhoto.length; j++) {
            if(!FormatUtil.isNullorEmpty((String)mImgPhoto[j].getTag())) {
                listPhoto.add((String)mImgPhoto[j].getTag());
            }
        }

        for(int j = 0; j < listPhoto.size(); j++) {

            boolean isServer = false;
            String path = listPhoto.get(j);
            // A path equal to one of the notice's photo_1..photo_5 values is loaded again from the
            // server. Any other path is loaded as a local URI.
            for(int k = 1; k <= 5; k++) {
                String url = JSONUtil.getString(mNoticeInfo, "photo_"+(k), "");
                if(path.equals(url)) {
                    isServer = true;
                    break;
                }
            }
            if (isServer) {
                setImageViewServer(mImgPhoto[j], path);
            }else {
                setImageViewLocal(mImgPhoto[j], path);
            }
        }

        for(int j = listPhoto.size(); j < mImgPhoto.length; j++) {
            setImageViewEmpty(mImgPhoto[j]);
        }
    }

    /**
     * The remote image is loaded under its file name. Only when the bitmap arrives does the tag
     * become the cache-dir path of that file, so until then the slot's tag is left unchanged. An
     * empty path shows the add-image placeholder and leaves the tag alone.
     */
    private void setImageViewServer(final GImageView imageView, String path) {
        if(!FormatUtil.isNullorEmpty(path)) {
            final String fileName = FileUtil.getFileName(path);
            imageView.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int status, Object tag, Bitmap bm) {
                    if (bm != null) {
                        // Uses the same file name passed to setImageURLCache below, so the tag
                        // points at the cached copy that the API calls later upload.
                        final String path = getContext().getCacheDir().getAbsolutePath() + "/" + fileName;
                        imageView.setImageBitmap(bm);
                        imageView.setTag(path);
                    }
                }
            });
            imageView.setImageURLCache("https://notice-server.example" + path, fileName);
        }
        else {
            imageView.setImageResource(R.drawable.img_write_addimg);
        }
    }

    private void setVideoViewServer(LinearLayout baseVideo, String path) {
        if(!FormatUtil.isNullorEmpty(path)) {

            // Writes to the field baseVideo1, not the baseVideo parameter. The stored server path
            // is what callApi_updateDocument compares against video_1.
            baseVideo1.setTag(path);

            imgVideo1.setBackgroundResource(R.drawable.video_check);

        }else {

            baseVideo1.setTag(null);
            imgVideo1.setBackgroundResource(R.drawable.img_write_addvideo);
        }
    }

    private void setImageViewLocal(GImageView imageView, String path) {
        imageView.setImageURI(Uri.parse(path));
        // Setting the tag is what makes the slot count as filled for validation, refresh and
        // upload.
        imageView.setTag(path);
    }

    private void setImageViewEmpty(GImageView imageView) {
        imageView.setTag(null);
        imageView.setImageResource(R.drawable.img_write_addimg);
    }

    private void setVideoEmpty(LinearLayout baseVideo) {
        baseVideo.setTag(null);
        imgVideo1.setBackgroundResource(R.drawable.img_write_addvideo);
    }

    /**
     * Photos are numbered photo_1, photo_2 and so on in slot order, skipping empty slots. For
     * example, filled slots 0 and 2 are sent as photo_1 and photo_2. ImageUtil.toFile turns each
     * tag path into the value that is sent.
     */
    private void callApi_inserDocument() {
        GPClient client = new GPClient(this);
        client.setUri("https://notice-server.example/api/v1/notice");

        client.addProgress();
        client.addParameter("_method", "POST");
        client.addParameter("module_id", mModuleID);
        client.addParameter("contents", mEdtContent.getText().toString());
        client.addParameter("title", mEdtContent1.getText().toString());
        client.addParameter("summary", mEdtContent2.getText().toString());
        int idx = 1;
        for(int i = 0; i < mImgPhoto.length; i++) {
            String path = (String)mImgPhoto[i].getTag();
            if(!FormatUtil.isNullorEmpty(path)) {
                client.addParameter("photo_"+(idx), ImageUtil.toFile(path));
                idx++;
            }
        }

        String path = (String)baseVideo1.getTag();
        if(!FormatUtil.isNullorEmpty(path)) {
            client.addParameter("video_"+(1), ImageUtil.toFile(path));
            Log.i("동영상 insert시 path 태그값", path);
        }else {
            Log.i("동영상 insert시 path 태그값", "null");
        }


        client.setDecoder(new GJSONDecoder(1));
        // Every failure shows the same general error toast. The 400 and 500 branches only add a
        // log line.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean b) {
                LogUtil.d("failedExecute bean : " + b.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + b.getHttpStatus());

                if(b.getHttpStatus() == 401) {
                }else if(b.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                }else if(b.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
                Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean b, Object entity, int statusCode, String resultMsg, JSONObject jResult) {
                Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.regist_ok));
                setResult(RESULT_OK);
                finish();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    private void callApi_updateDocument() {
        GPClient client = new GPClient(this);
        // The id comes from the notice JSON and defaults to 0 when it is missing.
        int id = JSONUtil.getInteger(mNoticeInfo, "id", 0);
        client.setUri("https://notice-server.example/api/v1/notice/" + id);
        client.addProgress();
        client.addParameter("_method", "PUT");
        client.addParameter("contents", mEdtContent.getText().toString());
        client.addParameter("title", mEdtContent1.getText().toString());
        client.addParameter("summary", mEdtContent2.getText().toString());


        // Every filled slot is sent again, including images first loaded from the server, whose
        // tags are cache-file paths.
        int idx = 1;
        for(int i = 0; i < mImgPhoto.length; i++) {
            String path = (String)mImgPhoto[i].getTag();

            if(!FormatUtil.isNullorEmpty(path)) {
                client.addParameter("photo_"+(idx), ImageUtil.toFile(path));
                idx++;
            }
        }

        String path = (String)baseVideo1.getTag();

        // The notice's own video (its server path) is not a local file: nothing is sent, so it stays.
        if(JSONUtil.getString(mNoticeInfo, "video_1", "").equals(path)) {
            Log.i("동영상 update시 path 태그값", path);
        }else if(!FormatUtil.isNullorEmpty(path)) {
            client.addParameter("video_"+(1), ImageUtil.toFile(path));
            Log.i("동영상 update시 path 태그값", path);
        }else {
            // With no video tag, an empty video_1 value is sent.
            client.addParameter("video_"+(1), "");

            Log.i("동영상 update시 path 태그값", "null");
        }


        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean b) {
                LogUtil.d("failedExecute bean : " + b.toString());
                LogUtil.d("failedExecute bean.getHttpStatus() : " + b.getHttpStatus());

                if (b.getHttpStatus() == 401) {
                } else if (b.getHttpStatus() == 400) {
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                } else if (b.getHttpStatus() == 500) {
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
                }
                Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
            }
        });
    client.addHandler(new GResultHandler() {
        @Override
        public GBean result(GBean b, Object entity, int statusCode, String resultMsg, JSONObject jResult) {
            Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.edit_ok1));
            setResult(RESULT_OK);
            finish();
            return null;
        }
    });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 비디오 선택
        if ( requestCode == SELECT_VIDEO ) {

            if ( resultCode == RESULT_OK ) {

                // The chosen URI is resolved to a file path by getPath, and that path becomes the
                // video tag read on submit. If getPath returns null, the tag is null.
                Uri currImageURI = data.getData();
                String name = getPath(currImageURI);	// URI에서 실제 경로 가져오기
                getName(currImageURI);
                getUriId(currImageURI);
                baseVideo1.setTag(name);

                Log.i("동영상 결과", currImageURI.toString());
                imgVideo1.setBackgroundResource(R.drawable.video_check);

            }else {
                Log.i("동영상 결과", "url없음");
                imgVideo1.setBackgroundResource(R.drawable.img_write_addvideo);
            }

        }else {
            // 비디오 선택 외의 결과는 crop 이미지 선택으로 처리
            mCrop.onActivityResult(requestCode, resultCode, data, new Crop.ICropCallBack() {
                @Override
                public void onResult(String path, int width, int height, int degree) {
                    // With no target slot, the first empty slot gets the image. If every slot is
                    // full, the result is dropped.
                    if(mSelectIvIdx < 0) {
                        for(int i = 0; i < mImgPhoto.length; i++) {
                            if(FormatUtil.isNullorEmpty((String)mImgPhoto[i].getTag())) {
                                mImgPhoto[i].setTag(path);
                                mImgPhoto[i].setImageBitmap(mCrop.getScaleBitmap(path, width, height, degree));
                                break;
                            }
                        }

                    }else {
                        // The target slot is overwritten in place, and its old path is replaced.
                        mImgPhoto[mSelectIvIdx].setTag(path);
                        mImgPhoto[mSelectIvIdx].setImageBitmap(mCrop.getScaleBitmap(path, width, height, degree));

                    }
                }
            });

        }
    }

    /** 실제 경로 찾기 (URI를 실제 파일 경로로 바꿔준다.) A URI with no file path (e.g. from the
     * document chooser) is copied into the cache dir, and that copy's path is returned.*/
    private String getPath( Uri uri ) {
        // The DATA column is asked for first. If the provider returns a non-null path there, that
        // filesystem path is used directly.
        String[] filePath = { MediaStore.Audio.AudioColumns.DATA };
        Cursor c = managedQuery(uri, filePath, null, null, null);
        int columnIndex = c.getColumnIndex(filePath[0]);
        c.moveToFirst();
        if (columnIndex >= 0 && c.getString(columnIndex) != null) {
            return c.getString(columnIndex);
        }
        // Otherwise the content is streamed into the cache dir under a file named from the display
        // name, 8 KB at a time, and the copy's path is returned. Any exception during the copy
        // returns null.
        File file = new File(getCacheDir(), FileUtil.getFileName(getName(uri)));
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return file.getPath();
        } catch (Exception e) {
            Log.e("동영상 복사 에러", e.toString());
            return null;
        }
    }

    /** 동영상 이름 (동영상의 적당한 Name 얻기)*/
    private String getName( Uri uri ) {
        String[] projection = { MediaStore.Audio.AudioColumns.DISPLAY_NAME };
        Cursor c = managedQuery(uri, projection, null, null, null);
        // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
        // DISPLAY_NAME column.
        int columnIndex = c.getColumnIndexOrThrow(projection[0]);
        c.moveToFirst();
        return c.getString(columnIndex);
    }

    /** 동영상 ID 얻기*/
    private String getUriId( Uri uri ) {
        String[] projection = { MediaStore.Audio.AudioColumns._ID };
        Cursor c = managedQuery(uri, projection, null, null, null);
        int columnIndex = c.getColumnIndex(projection[0]);
        c.moveToFirst();
        // Returns null when the provider has no _ID column.
        return columnIndex < 0 ? null : c.getString(columnIndex);
    }
}
