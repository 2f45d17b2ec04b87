/*
 * Lets the user write a new text post, or edit an existing one, with up to five attached photos,
 * and then sends it to the server as a multipart HTTP request. getBundle reads the intent extras,
 * and a JSON post in EXTRAS_JSON_STRING switches the screen into edit mode. findView and init then
 * set up the views and load any existing photos. Tapping a photo slot checks storage permission
 * and opens a chooser: camera, gallery or remove. onActivityResult places the resulting image file
 * in a slot. The tag of each slot view is the shared state: a non-empty tag is a file path that
 * marks the slot as filled, and the write button uploads every tagged file in slot order. findView
 * has to run before init and configureListener, because both of those use the views it looks up.
 */
package com.calledor.wgc2022.atv.module.talk;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calledor.cropcamera.CropImage;
import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.InternalStorageContentProvider;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

/**
 * mTxtTopTitle and mBtnTopLeftImg are inherited from AtvBase and are only set up here.
 */
public class AtvTalkWrite extends AtvBase {
    /**
     * Request code for the storage permission request, matched in onRequestPermissionsResult; it
     * is separate from the activity-result codes below.
     */
    public static final int REQUEST_PERMISSION = 100;
    /**
     * Activity-result codes; onActivityResult handles gallery and camera results and lets any
     * other code fall through its default branch.
     */
    public static final int REQUEST_CODE_GALLERY = 1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 2;
    public static final int REQUEST_CODE_CROP_IMAGE = 3;
    /**
     * Name of the initial temp file only; takePicture and gallery imports replace mFileTemp with
     * randomly named files.
     */
    public static final String TEMP_PHOTO_FILE_NAME = "profile_temp_photo.jpg";


    private TextView mTxtTitleCounts = null;
    private EditText mEdtContent = null;
    /**
     * Photo slots; each view's tag holds the file path of its image, and a null or empty tag means
     * the slot is free.
     */
    private GImageView[] mImgPhoto = null;
    private Button mBtnWrite = null;
    /**
     * Reassigned before each camera launch and each gallery import; the camera branch of
     * onActivityResult reads it back, so it must still point to the file handed to the camera app.
     */
    private File mFileTemp;
    /**
     * -1 means a new image goes into the first free slot; otherwise it is the index of an occupied
     * slot whose image gets replaced.
     */
    private int mSelectIvIdx = -1;
    /**
     * Slot that was tapped when a permission request started, reused by onRequestPermissionsResult
     * after the user answers.
     */
    private int nowidx = 0;


    private String mComponentType = "";
    private int mComponentId = 0;
    /**
     * Existing post being edited; null selects create mode, and its photo_N keys hold
     * server-relative photo paths.
     */
    private JSONObject mTalkInfo = null;

    private int mModuleID = 0;
    /**
     * Number of photo_N keys read from the post; the value 1 switches the screen into single-photo
     * mode.
     */
    private int mImgMaxCount = 5;

    /**
     * Last content that fit within 2000 UTF-8 bytes, restored when an edit goes over the limit.
     */
    private String mTempStr = "";



    @Override
    protected boolean getBundle() {
        mModuleID = getIntent().getIntExtra("EXTRAS_MODULE_ID", 0);
        mComponentId = getIntent().getIntExtra("EXTRAS_COMPONENT_ID", 0);
        mComponentType = getIntent().getStringExtra("EXTRAS_COMPONENT_TYPE");
        mImgMaxCount = getIntent().getIntExtra("EXTRAS_IMG_COUNT", 5); // 5인 경우 photo_1 ~ photo_5
        mTalkInfo = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
        LogUtil.d("mModuleID : " +mModuleID);
        // Only the module id is validated, and a non-positive id makes this return false.
        return mModuleID > 0;
    }

    @Override
    protected void setView() {
        setView(R.layout.atv_talk_write);
    }

    @Override
    protected void findView() {
        mTxtTitleCounts = (TextView)findViewById(R.id.txtTitleCounts);
        mEdtContent = (EditText)findViewById(R.id.edtContent);
        // All five slots are looked up first; single-photo mode then narrows the array.
        mImgPhoto = new GImageView[] {(GImageView)findViewById(R.id.imgPhoto1), (GImageView)findViewById(R.id.imgPhoto2), (GImageView)findViewById(R.id.imgPhoto3), (GImageView)findViewById(R.id.imgPhoto4), (GImageView)findViewById(R.id.imgPhoto5)};
        if(mImgMaxCount == 1){
            // With a one-element array, every loop over mImgPhoto sees only the first slot; the
            // other slots are hidden but still take up layout space, while the text area is
            // removed from the layout entirely.
            mImgPhoto = new GImageView[]{(GImageView)findViewById(R.id.imgPhoto1)};
            ((RelativeLayout)findViewById(R.id.basePhoto2)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)findViewById(R.id.basePhoto3)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)findViewById(R.id.basePhoto4)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)findViewById(R.id.basePhoto5)).setVisibility(View.INVISIBLE);
            ((LinearLayout)findViewById(R.id.baseContents)).setVisibility(View.GONE);
        }
        mBtnWrite = (Button)findViewById(R.id.btnWrite);
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.ic_arrow_back_white);
        mBtnTopLeftImg.setBackground(null);

        // The title follows the same null test on mTalkInfo that later chooses update over insert.
        if (mTalkInfo != null) {
            mTxtTopTitle.setText(getString(R.string.title_edit_document_en));
        } else {
            mTxtTopTitle.setText(getString(R.string.title_write_document_en));
        }


        {
            mEdtContent.setText(JSONUtil.getString(mTalkInfo, "contents", ""));
            // The counter shows UTF-8 bytes, not characters, so ten Hangul syllables (3 bytes
            // each) display as 30/2,000 bytes.
            mTxtTitleCounts.setText(FormatUtil.getByteLength(mEdtContent.getText().toString(), "UTF-8") + "/2,000 bytes");
        }

        setImageView();



        mBtnWrite.setEnabled(true);
        if(mImgMaxCount == 1){
            mBtnWrite.setEnabled(true);
        }else {
            mBtnWrite.setEnabled(true);
        }

        // 임시파일 생성
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // When external storage is mounted, the file goes in the storage root, or in the app's
            // own external Pictures folder from Android 11 up; otherwise it goes in internal app
            // storage.
            mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mFileTemp = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), TEMP_PHOTO_FILE_NAME);
            }
        }
        else
        {
            mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
        }
    }


    /**
     * Packs the post's server photos into the first slots in key order and skips empty keys, so if
     * photo_1 is empty and photo_2 is set, slot 0 shows photo_2. A slot's tag is set only when its
     * download finishes, so until then the slot counts as free.
     */
    private void setImageView() {
        int imgCount = 0;
        for(int j=1; j<=mImgMaxCount; j++){
            String photo_url = JSONUtil.getString(mTalkInfo, "photo_" + j, "");
            if (!FormatUtil.isNullorEmpty(photo_url)) {
                setImageViewServer(mImgPhoto[imgCount], photo_url);
                imgCount++;
            }
        }
    }



    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // idx is a final copy of i so that each listener keeps its own slot index.
        for(int i=0; i<mImgPhoto.length; i++){
            final int idx = i;
            mImgPhoto[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If either storage permission is missing, both are requested and the chooser
                    // opens only after the grant, in onRequestPermissionsResult.
                    int writePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int readPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if(writePermission == PackageManager.PERMISSION_DENIED || readPermission == PackageManager.PERMISSION_DENIED){
                        nowidx = idx;
                        ActivityCompat.requestPermissions(getContext(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSION);
                    }else {
                        Alert alert = new Alert();
                        alert.setOnCloseListener(new Alert.OnCloseListener() {
                            @Override
                            public void onClose(DialogInterface dialog, final int index) {
                                // BUTTON1 opens the camera, BUTTON2 the gallery and BUTTON3
                                // removes the photo.
                                if (index == Alert.BUTTON1) {
                                    // A filled slot gets replaced; tapping an empty slot sets -1,
                                    // so the image lands in the first free slot, which can be
                                    // earlier than the tapped one.
                                    if(!FormatUtil.isNullorEmpty((String)mImgPhoto[idx].getTag())){
                                        mSelectIvIdx = idx;
                                    }else{
                                        mSelectIvIdx = -1;
                                    }

                                    takePicture();
                                } else if (index == Alert.BUTTON2) {
                                    if(!FormatUtil.isNullorEmpty((String)mImgPhoto[idx].getTag())){
                                        mSelectIvIdx = idx;
                                    }else{
                                        mSelectIvIdx = -1;
                                    }

                                    openGallery();
                                } else if (index == Alert.BUTTON3){
                                    mSelectIvIdx = -1;
                                    // After the slot is cleared, refreshImageView moves the
                                    // remaining images forward so that no gap stays between them.
                                    setImageViewEmpty(mImgPhoto[idx]);
                                    refreshImageView();
                                }
                            }
                        });
                        // The chooser is told whether the tapped slot currently holds an image.
                        alert.showSeletPhoto(getContext(), !FormatUtil.isNullorEmpty((String)mImgPhoto[idx].getTag()));
                    }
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
            public void afterTextChanged(Editable arg0) {
                // Setting mTempStr back re-enters this callback with text of at most 2000 bytes,
                // which takes the else branch and stops. For example, 1999 bytes plus one 3-byte
                // character gives 2002, so the text reverts to the 1999-byte version.
                int nBytes = FormatUtil.getByteLength(arg0.toString(), "UTF-8");
                mTxtTitleCounts.setText(nBytes + "/2,000 bytes");
                if(nBytes > 2000){
                    nBytes = FormatUtil.getByteLength(mTempStr, "UTF-8");
                    mEdtContent.setText(mTempStr);
                    mTxtTitleCounts.setText(nBytes + "/2,000 bytes");
                }else{
                    mTempStr = arg0.toString();
                }
            }
        });


        mBtnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single-photo mode requires the photo slot to be filled and replaces the text
                // with the literal "album"; multi-photo mode requires non-empty text and leaves
                // the photos optional.
                if(mImgMaxCount == 1){
                    boolean isFirst = true;
                    for (int j = 0; j < mImgPhoto.length; j++) {
                        if(FormatUtil.isNullorEmpty((String)mImgPhoto[j].getTag())){
                            new Alert().showAlert(view.getContext(), LangUtil.getStringFromRes(getContext(), R.string.hint_image_en));
                            isFirst = false;
                            break;
                        }
                    }
                    if(!isFirst){
                        return;
                    }

                    mEdtContent.setText("album");

                }else{
                    if (FormatUtil.isNullorEmpty(mEdtContent.getText().toString())) {
                        new Alert().showAlert(view.getContext(), LangUtil.getStringFromRes(getContext(), R.string.hint_message_en));
                        return;
                    }
                }

                // Edit mode sends a PUT to the post's id; create mode sends a POST.
                if (mTalkInfo != null) {
                    callApi_updateDocument();
                } else {
                    callApi_inserDocument();
                }
            }
        });
    }

    /**
     * Collects the tags in slot order, redraws them into slots 0 to n-1 and clears the rest. For
     * example, images in slots 0 and 2 end up in slots 0 and 1.
     */
    private void refreshImageView() {
        ArrayList<String> imageList = new ArrayList<String>();
        for (int i = 0; i < mImgPhoto.length; i++) {
            if (!FormatUtil.isNullorEmpty((String) mImgPhoto[i].getTag())) {
                imageList.add((String) mImgPhoto[i].getTag());
            }
        }

        for(int i=0; i<imageList.size(); i++){
            boolean isServerImg = false;
            String path = imageList.get(i);
            for(int j=1;j<=5;j++){
                String img = JSONUtil.getString(mTalkInfo, "photo_" + j, "");
                // A tag counts as a server image only if it exactly equals one of the photo_1 to
                // photo_5 values; any other tag is redrawn from the path as a local URI.
                if (path.equals(img)) {
                    isServerImg = true;
                    break;
                }
            }

            if(isServerImg) {
                setImageViewServer(mImgPhoto[i], path);
            }else {
                setImageViewLocal(mImgPhoto[i], path);
            }
        }


        // Bounded by both 5 and the array length, so single-photo mode clears only slot 0.
        for (int i=imageList.size(); i<5 && i<mImgPhoto.length; i++) {
            setImageViewEmpty(mImgPhoto[i]);
        }
    }

    /**
     * Downloads the photo into the view, and on success sets the tag to the cache-directory path
     * built from the URL's file name, so a later upload sends that cached file. An empty URL shows
     * the add-image placeholder and leaves the tag unchanged.
     */
    private void setImageViewServer(final GImageView view, final String photo_url) {
        if (!FormatUtil.isNullorEmpty(photo_url)) {
            final String fileName = FileUtil.getFileName(photo_url);
            view.setCallback(new GImageView.Callback() {
                @Override
                public void callback(final int status, final Object obj, final Bitmap _bm) {
                    if (_bm != null) {
                        String path = getContext().getCacheDir().getAbsolutePath();
                        String filePath = path + "/" + fileName;
                        view.setImageBitmap(_bm);
                        view.setTag(filePath);
                    }
                }
            });
            view.setImageURLCache("https://talk-server.example" + photo_url, fileName);
        } else {
            view.setImageResource(R.drawable.img_write_addimg);
        }
    }

    /**
     * The tag stores exactly the path given, so an upload reads the image back from this same
     * path.
     */
    private void setImageViewLocal(final GImageView view, final String photo_url) {
        view.setImageURI(Uri.parse(photo_url));
        view.setTag(photo_url);
    }

    /**
     * A null tag is what every isNullorEmpty check treats as a free slot.
     */
    private void setImageViewEmpty(final GImageView view) {
        view.setTag(null);
        view.setImageResource(R.drawable.img_write_addimg);
    }

    private void callApi_inserDocument() {
        GPClient client = new GPClient(this);
        client.setUri("https://talk-server.example/api/v1/document");
        client.addProgress();
        client.addParameter("_method", "POST");
        client.addParameter("module_id", mModuleID);
        // A negative component id is sent as 0, and speaker_id is always 0.
        client.addParameter("component_id", mComponentId <= 0 ? 0 : mComponentId);
        client.addParameter("component_type", mComponentType);
        client.addParameter("speaker_id", 0);
        client.addParameter("contents", mEdtContent.getText().toString());

        // Photo keys are numbered without gaps, so images in slots 0 and 2 are sent as photo_1 and
        // photo_2.
        int idx = 1;
        for (int i = 0; i < mImgPhoto.length; i++) {
            String path = (String) mImgPhoto[i].getTag();
            if (!FormatUtil.isNullorEmpty(path)) {
                client.addParameter("photo_" + idx, ImageUtil.toFile(path));
                idx++;
            }
        }

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(final GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString() );
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus()  );

                // A 401 shows a login toast, 400 and 500 are only logged with no message to the
                // user, and any other status shows the generic system-error toast.
                if(bean.getHttpStatus() == 401){
                    // 토큰에러 - 토큰 유효성 체크 ( 로그인 유도 )
                    Alert.toastLong(getContext(), "로그인 이후에 이용 바랍니다.");
                }else if(bean.getHttpStatus() == 400){
                    // 필수정보 누락 - 필수 정보를 확인하세요
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + bean.getHttpStatus());
                }else if(bean.getHttpStatus() == 500){
                    // 更新/开启不存在的模型时，或在返回过程中出错的情况
                    // 모델이 존재 하지 않거나 모델상태가 잘못되었습니다.
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + bean.getHttpStatus());
                }else{
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system_en));
                }
            }
        });

        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(final GBean bean, final Object tag, final int code, final String message, final JSONObject json) {
                // On success the caller receives RESULT_OK and the screen closes.
                Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.regist_ok_en));
                setResult(RESULT_OK);
                finish();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }


    private void callApi_updateDocument() {
        GPClient client = new GPClient(this);
        // The post id comes from mTalkInfo's "id" key and defaults to 0; only the text and photos
        // are sent, with PUT carried as the _method parameter.
        client.setUri("https://talk-server.example/api/v1/document/" + JSONUtil.getInteger(mTalkInfo, "id", 0));
        client.addProgress();
        client.addParameter("_method", "PUT");
        client.addParameter("contents", mEdtContent.getText().toString());

        int idx = 1;
        // Every filled slot is sent again, including unchanged server photos, which go up as their
        // cached files.
        for (int i = 0; i < mImgPhoto.length; i++) {
            String path = (String) mImgPhoto[i].getTag();
            if (!FormatUtil.isNullorEmpty(path)) {
                client.addParameter("photo_" + idx, ImageUtil.toFile(path));
                idx++;
            }
        }

        client.setDecoder(new GJSONDecoder(1));
        client.addHandler(new GFailedHandler() {

            @Override
            public void failedExecute(final GBean bean) {
                LogUtil.d("failedExecute bean : " + bean.toString() );
                LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus()  );

                if(bean.getHttpStatus() == 401){
                    // 토큰에러 - 토큰 유효성 체크 ( 로그인 유도 )
                    Alert.toastLong(getContext(), "로그인 이후에 이용 바랍니다.");
                }else if(bean.getHttpStatus() == 400){
                    // 필수정보 누락 - 필수 정보를 확인하세요
                    LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : " + bean.getHttpStatus());
                }else if(bean.getHttpStatus() == 500){
                    // 更新/开启不存在的模型时，或在返回过程中出错的情况
                    // 모델이 존재 하지 않거나 모델상태가 잘못되었습니다.
                    LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : " + bean.getHttpStatus());
                }else{
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system_en));
                }
            }
        });

        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(final GBean bean, final Object tag, final int code, final String message, final JSONObject json) {
                Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.edit_ok1_en));
                setResult(RESULT_OK);
                finish();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Cancelled or failed results return here and never reach the super call at the end.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                try {
                    // 임시파일 생성
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                    {
                        // The picked image is copied into a new randomly named file, such as
                        // "qwertphoto.jpg", so it has a local path to decode, rotate and upload,
                        // and so it does not overwrite a file another slot still points to.
                        mFileTemp = new File(Environment.getExternalStorageDirectory(), getRandomString(5) + "photo.jpg");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            mFileTemp = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), getRandomString(5) + "photo.jpg");
                        }
                    }
                    else
                    {
                        mFileTemp = new File(getFilesDir(), getRandomString(5) + "photo.jpg");
                    }



                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
                        copyStream(inputStream, fileOutputStream);
                    }
                    String path =  mFileTemp.getPath();
                    if (path != null) {
                        // Rotation is applied only to the displayed bitmap; the file at path, as
                        // copied, is what gets uploaded.
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        int degree = ImageUtil.getPhotoOrientationDegree(path);
                        bitmap = ImageUtil.getRotatedBitmap(bitmap, degree);

                        // With -1, the image goes into the first slot whose tag is empty; if every
                        // slot is full, it is dropped without a message.
                        if(mSelectIvIdx < 0){

                            for (int i=0; i<mImgPhoto.length; i++){
                                if(FormatUtil.isNullorEmpty((String)mImgPhoto[i].getTag())){
                                    mImgPhoto[i].setTag(path);
                                    mImgPhoto[i].setImageBitmap(bitmap);
                                    break;
                                }

                            }
                        }else{
                            mImgPhoto[mSelectIvIdx].setTag(path);
                            mImgPhoto[mSelectIvIdx].setImageBitmap(bitmap);
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("TAG", "Error while creating temp file", e);
                    Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system_en));
                }
                break;
            case REQUEST_CODE_TAKE_PICTURE:
                // The camera app wrote into mFileTemp through EXTRA_OUTPUT, so this reads the file
                // that takePicture created.
                String path =  mFileTemp.getPath();
                if (path != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    int degree = ImageUtil.getPhotoOrientationDegree(path);
                    bitmap = ImageUtil.getRotatedBitmap(bitmap, degree);

                    if(mSelectIvIdx < 0){

                        for (int i=0; i<mImgPhoto.length; i++){
                            if(FormatUtil.isNullorEmpty((String)mImgPhoto[i].getTag())){
                                mImgPhoto[i].setTag(path);
                                mImgPhoto[i].setImageBitmap(bitmap);
                                break;
                            }

                        }
                    }else{
                        mImgPhoto[mSelectIvIdx].setTag(path);
                        mImgPhoto[mSelectIvIdx].setImageBitmap(bitmap);
                    }
                }
                break;


            default:
                break;
        }
        // Reached only for RESULT_OK, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Creates a fresh output file for each shot and starts the camera app with a URI for it; the
     * result comes back as REQUEST_CODE_TAKE_PICTURE.
     */
    private void takePicture()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try
        {
            {
                // 임시파일 생성
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                {
                    mFileTemp = new File(Environment.getExternalStorageDirectory(), getRandomString(5) + "photo.jpg");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        mFileTemp = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), getRandomString(5) + "photo.jpg");
                    }
                }
                else
                {
                    mFileTemp = new File(getFilesDir(), InternalStorageContentProvider.TEMP_PHOTO_FILE_NAME);
                }
            }


            Uri fileProvider = null;

            // From Android 7 up, a FileProvider content URI with a read grant is used; on older
            // versions a file URI; without external storage, the internal provider's URI.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                LogUtil.e("Environment.MEDIA_MOUNTED status");

                // 7.0 이상에서는 FileProvider를 통해 파일에 접근한다.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // File 객체의 URI 를 얻는다.
                    fileProvider = FileProvider.getUriForFile(getContext(), "com.calledor.wgc2022.provider", mFileTemp);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    fileProvider = Uri.fromFile(mFileTemp);
                }
            }
            else
            { //external storage 상태가 아닐때
                fileProvider = InternalStorageContentProvider.CONTENT_URI;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        }
        catch (ActivityNotFoundException e)
        {
            // If no camera app is installed, the failure is only logged and nothing is shown to
            // the user.
            Log.d("TAG", "cannot take picture", e);
        }
    }

    /**
     * Lets the user pick any image; the returned URI is read in the REQUEST_CODE_GALLERY branch.
     */
    private void openGallery()
    {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * Starts the cropper on the given path with scaling and a 3:2 aspect ratio.
     */
    private void startCropImage(final String path)
    {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", path);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 2);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Same as the other overload, but crops the current mFileTemp.
     */
    private void startCropImage()
    {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 2);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * InputStream 을 OutputStream 으로 복사한다.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException
    {
        // Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the
        // caller's try-with-resources does the closing.
        byte[] buffer = new byte[1024]; //Buffer
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Builds length uniformly random lowercase letters; five letters give 26^5 = 11,881,376
     * possible names.
     */
    private static String getRandomString(int length){
        StringBuffer rn = new StringBuffer();
        Random rand = new Random();
        String[] az = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z".split(",");
        for(int i=0; i<length; i++){
            rn.append(az[rand.nextInt(az.length)]);
        }
        return rn.toString();
    }

    /**
     * Queries the URI and returns the "_data" column of its first row.
     */
    public String getPathFromUri(Uri uri){
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToNext();
        String path = cursor.getString(cursor.getColumnIndex("_data"));
        cursor.close();

        return path;
    }

    /**
     * Finds the MediaStore image row whose "_data" equals the path and builds its content URI from
     * "_id".
     */
    public Uri getUriFromPath(String path){
        String fileName = Uri.parse(path).getPath();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{ fileName }, null );
        cursor.moveToNext();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        cursor.close();

        return uri;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // Only the first result is checked, which is the write permission because it comes
                // first in the request array. On denial nothing happens; on grant, the same
                // chooser as in configureListener opens for the slot saved in nowidx.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Alert alert = new Alert();
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, final int index) {
                            if (index == Alert.BUTTON1) {
                                if(!FormatUtil.isNullorEmpty((String)mImgPhoto[nowidx].getTag())){
                                    mSelectIvIdx = nowidx;
                                }else{
                                    mSelectIvIdx = -1;
                                }

                                takePicture();
                            } else if (index == Alert.BUTTON2) {
                                if(!FormatUtil.isNullorEmpty((String)mImgPhoto[nowidx].getTag())){
                                    mSelectIvIdx = nowidx;
                                }else{
                                    mSelectIvIdx = -1;
                                }

                                openGallery();
                            } else if (index == Alert.BUTTON3){
                                mSelectIvIdx = -1;
                                setImageViewEmpty(mImgPhoto[nowidx]);
                                refreshImageView();
                            }
                        }
                    });
                    alert.showSeletPhoto(getContext(), !FormatUtil.isNullorEmpty((String)mImgPhoto[nowidx].getTag()));
                }
                break;
            }
        }
    }
}
