/*
 * Shows the signed-in user's profile from the user JSON cached in SPUtil, lets the user edit four
 * contact fields and the photo, and sends the changes to the server. setView, findView, init and
 * configureListener override AtvBase hooks; init and the listeners use the views that findView
 * looks up. The photo view's tag is the shared state: it holds a local file path once a photo is
 * loaded, picked or taken, and null after the photo is cleared. callApi_updateUser reads that tag
 * together with mPhotoDel to decide whether to upload, delete or leave the photo. Camera and
 * gallery results come back through onActivityResult, which fills mFileTemp and the tag; a
 * successful save stores the returned user, sets RESULT_OK and closes the screen.
 */
package com.calledor.wgc2022.atv.user;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.atv.AtvBase;
import com.calledor.wgc2022.atv.AtvWebView;
import com.calledor.wgc2022.atv.InternalStorageContentProvider;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.net.http.GResultHandler;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.DBHelper;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.ImageUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.GImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;

public class AtvUserProfile extends AtvBase {
    /**
     * Passed with the storage permission request that the photo tap makes when access is missing.
     */
    public static final int REQUEST_PERMISSION = 100;
    /**
     * Request codes given to startActivityForResult; onActivityResult switches on them to tell a
     * gallery pick from a camera capture.
     */
    public static final int REQUEST_CODE_GALLERY      = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;

    LinearLayout llprofile = null;
    LinearLayout llimage = null;
    TextView tveditphoto = null;
    TextView tvname = null;
    TextView tvjobtitle = null;
    TextView tvorganization = null;
    TextView tvcountry = null;
    LinearLayout llinformation = null;
    LinearLayout llsubinfo = null;
    TextView tvemail = null;
    TextView tvphone = null;
    EditText edtcontact = null;
    EditText edtfacebook = null;
    EditText edtlinked = null;
    EditText edttwitter = null;
    Button btnsave = null;
    GImageView ivphoto = null;
    /** Set when the user removes the photo on screen, so the next save deletes it on the server. */
    private boolean mPhotoDel = false;
    private DBHelper mDbHelper = null;
    private DBHelper getDBHelper(){
        if(this.mDbHelper == null) this.mDbHelper = new DBHelper(this);
        return this.mDbHelper;
    }


    @Override
    protected void setView() {
        super.setView(R.layout.atv_user_profile);
    }

    @Override
    protected void findView() {
        llprofile = findViewById(R.id.llprofile);
        llimage = findViewById(R.id.llimage);
        tveditphoto = findViewById(R.id.tveditphoto);
        tvname = findViewById(R.id.tvname);
        tvjobtitle = findViewById(R.id.tvjobtitle);
        tvorganization = findViewById(R.id.tvorganization);
        tvcountry = findViewById(R.id.tvcountry);
        llinformation = findViewById(R.id.llinformation);
        llsubinfo = findViewById(R.id.llsubinfo);
        tvemail = findViewById(R.id.tvemail);
        tvphone = findViewById(R.id.tvphone);
        edtcontact = findViewById(R.id.edtcontact);
        edtfacebook = findViewById(R.id.edtfacebook);
        edtlinked = findViewById(R.id.edtlinked);
        edttwitter = findViewById(R.id.edttwitter);
        btnsave = findViewById(R.id.btnsave);
        ivphoto = findViewById(R.id.ivphoto);
    }

    @Override
    protected void init() {
        mTxtTopTitle.setVisibility(View.VISIBLE);
        mTxtTopTitle.setText("My Page");
        mBtnTopLeftImg.setVisibility(View.VISIBLE);
        mBtnTopLeftImg.setImageResource(R.drawable.ic_arrow_back_white);
        mBtnTopLeftImg.setBackground(null);


        // The cached user JSON is the only source for these fields; apart from the photo, nothing
        // is fetched from the server here.
        JSONObject user = SPUtil.getInstance().getUserInfo(getContext());

        // First and last name are joined with a single space into one line.
        tvname.setText(JSONUtil.getString(user, "f_name")+" "+JSONUtil.getString(user, "l_name"));
        tvjobtitle.setText(JSONUtil.getString(user, "job_title"));
        tvorganization.setText(JSONUtil.getString(user, "organization"));
        tvcountry.setText(JSONUtil.getString(user, "country"));
        tvemail.setText(JSONUtil.getString(user, "user_email"));
        tvphone.setText(JSONUtil.getString(user, "phone"));
        edtcontact.setText(JSONUtil.getString(user, "contact_in_korea"));
        edtfacebook.setText(JSONUtil.getString(user, "facebook"));
        edtlinked.setText(JSONUtil.getString(user, "linked_in"));
        edttwitter.setText(JSONUtil.getString(user, "twitter"));

        // Only an admin_level of exactly 51 hides the information block; any other value leaves it
        // shown.
        if(JSONUtil.getInteger(user, "admin_level") == 51){
            llinformation.setVisibility(View.GONE);
        }

        // photo_1 holds a server-relative path, which setImageViewServer prefixes with the API
        // host before loading.
        setImageViewServer(ivphoto, JSONUtil.getString(user, "photo_1"));
    }

    @Override
    protected void configureListener() {
        mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        llprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only users whose stored level is 50 or lower open the account web page; for
                // anyone else the tap does nothing.
                if(SPUtil.getInstance().getUserLevel(getContext()) <= 50 ) webview_Account();
            }
        });

        ivphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo dialog opens only when both storage permissions are already granted;
                // otherwise both are requested and this tap ends without a dialog.
                int writePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int readPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if(writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED) {
                    Alert alert = new Alert();
                    alert.setOnCloseListener(new Alert.OnCloseListener() {
                        @Override
                        public void onClose(DialogInterface dialog, int which) {
                            switch (which) {
                                // BUTTON1 starts the camera, BUTTON2 the gallery picker and
                                // BUTTON3 clears the photo on screen; the server only changes on
                                // the next save.
                                case Alert.BUTTON1: //카메라 촬영
                                    takePicture();
                                    break;
                                case Alert.BUTTON2: //앨범선택
                                    openGallery();
                                    break;
                                case Alert.BUTTON3: //기존 이미지 삭제
                                    setImageViewEmpty(ivphoto);
                                    break;
                            }
                        }
                    });
                    // A non-empty tag means a photo is shown, so the dialog is told to offer the
                    // delete choice.
                    boolean picExist = !FormatUtil.isNullorEmpty((String) ivphoto.getTag());
                    alert.showSeletPhoto(getContext(), picExist);
                }else{
                    ActivityCompat.requestPermissions(getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                }
            }
        });
        tveditphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to llsubinfo so the same level check decides whether the account page
                // opens.
                llsubinfo.callOnClick();
            }
        });
        llsubinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SPUtil.getInstance().getUserLevel(getContext()) <= 50 ) webview_Account();
            }
        });
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callApi_updateUser();
            }
        });
    }

    /**
     * Opens the in-app web view on the account page with the title "Edit Profile".
     */
    private void webview_Account(){
        Intent intent = new Intent(getContext(), AtvWebView.class);
        intent.putExtra("link_url", "https://conference.example/mypage/regis_login_info_01.php");
        intent.putExtra("EXTRAS_TITLE", "Edit Profile");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Call API
    ///////////////////////////////////////////////////////////////////////////////////////
    private void callApi_updateUser(){
        GPClient client = new GPClient(this);
        client.setUri("https://api.example/api/v1/user/update_user_info");

        // The request carries _method=PUT as an ordinary parameter, and the four editable fields
        // are sent as typed, so a field the user emptied goes out as an empty string.
        client.addParameter("_method", "PUT");
        client.addParameter("contact_in_korea", edtcontact.getText().toString());
        client.addParameter("facebook", edtfacebook.getText().toString());
        client.addParameter("linked_in", edtlinked.getText().toString());
        client.addParameter("twitter", edttwitter.getText().toString());

        // A non-empty local path in the photo tag uploads that file as photo_1. Otherwise
        // photo_1_del=1 is sent only when the user cleared the image on screen, so a server photo
        // that has not loaded (or failed to load) is left as it is.
        String tag = (String)ivphoto.getTag();
        if(!FormatUtil.isNullorEmpty(tag)) client.addParameter("photo_1", ImageUtil.toFile(tag));
        else if(mPhotoDel) client.addParameter("photo_1_del", 1);

        client.addProgress();
        client.setDecoder(new GJSONDecoder(1));

        // Failures are only logged, with an extra line for status 400; the screen stays open and
        // this handler shows the user nothing.
        client.addHandler(new GFailedHandler() {
            @Override
            public void failedExecute(GBean bean) {
                LogUtil.d("failedExecute bean : "+bean.toString());
                //HTTP 통신 중 오류 & 401
                LogUtil.d("failedExecute bean.getHttpStatus() : "+bean.getHttpStatus());
                if (bean.getHttpStatus() != 401) {
                    if (bean.getHttpStatus() == 400) {
                        LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
                    }
                }
            }
        });
        client.addHandler(new GResultHandler() {
            @Override
            public GBean result(GBean gBean, Object result, int resultCode, String resultCodeMsg, JSONObject json) {
                //userInfo
                JSONObject user = (JSONObject)result;
                int userNo = JSONUtil.getInteger(user, "id");
                SPUtil.getInstance().setUserInfo(getContext(), user);
                SPUtil.getInstance().setUserNumber(getContext(), userNo);
                // RESULT_OK tells the screen that opened this one that the profile was saved.
                setResult(RESULT_OK);
                finish();
                return null;
            }
        });
        GExecutor.getInstance().cancelAndExecute(client);
    }
    ///////////////////////////////////////////////////////////////////////////////////////
    // Result
    ///////////////////////////////////////////////////////////////////////////////////////
    private File mFileTemp;
    /**
     * The camera may run while this screen is recreated, so the file it writes to is kept in the
     * saved state and given back to the new screen before the result arrives.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFileTemp != null) outState.putString("mFileTemp", mFileTemp.getPath());
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String path = savedInstanceState.getString("mFileTemp");
        // getString returns null when no path was saved, in which case mFileTemp is left as it is.
        if (path != null) mFileTemp = new File(path);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed camera or gallery action ends here, leaving the photo, its tag and
        // mFileTemp unchanged.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_CODE_TAKE_PICTURE:
                // This relies on mFileTemp having been set by takePicture before the camera
                // started, or restored with the saved state. The camera wrote the image to that
                // file through EXTRA_OUTPUT, not into the result intent.
                String path = mFileTemp.getPath();
                if (path == null) return;
                // The file is decoded at full size and rotated by the degree that ImageUtil reads
                // from the same path before it is shown.
                Bitmap bm = ImageUtil.getRotatedBitmap(BitmapFactory.decodeFile(path), ImageUtil.getPhotoOrientationDegree(path));

                // Putting the file path in the tag marks this photo for upload on the next save.
                ivphoto.setTag(path);
                ivphoto.setImageBitmap(bm);
                // The oval background with outline clipping shows the photo as a circle; the empty
                // placeholder clears both again.
                ivphoto.setBackground(new ShapeDrawable(new OvalShape()));
                ivphoto.setClipToOutline(true);

                break;
            case REQUEST_CODE_GALLERY:
                // The picked content URI is copied into a file of our own so that decoding,
                // rotation and upload can all work on a plain path.
                try {
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // The location follows takePicture: the external storage root below
                        // Android R, the app's Pictures folder from R on, and internal files when
                        // nothing is mounted, here with a random name such as "qkzavphoto.jpg".
                        mFileTemp = new File(Environment.getExternalStorageDirectory(), getRandomString(5) + "photo.jpg");
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) { mFileTemp = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), getRandomString(5) + "photo.jpg"); }
                    } else mFileTemp = new File(getFilesDir(), getRandomString(5) + "photo.jpg");

                    // try-with-resources closes both streams even when the copy throws.
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
                        copyStream(inputStream, fileOutputStream);
                    }
                    String pathGallery = mFileTemp.getPath();
                    if (pathGallery == null) return;
                    Bitmap bmGallery = ImageUtil.getRotatedBitmap(BitmapFactory.decodeFile(pathGallery), ImageUtil.getPhotoOrientationDegree(pathGallery));

                    ivphoto.setTag(pathGallery);
                    ivphoto.setImageBitmap(bmGallery);
                    ivphoto.setBackground(new ShapeDrawable(new OvalShape()));
                    ivphoto.setClipToOutline(true);

                } catch (Exception e) { Log.e("TAG", "Error while creating temp file", e); }
                break;
        }
    }
    /**
     * Appends len letters, each drawn uniformly from a to z with a fresh Random; with len 5 a
     * result such as "qkzav" gives the file name "qkzavphoto.jpg", so successive photos rarely
     * share a name.
     */
    private static String getRandomString(int len){
        StringBuffer rtn = new StringBuffer();
        String bitString = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z";
        Random rand = new Random();
        String[] bitArr = bitString.split(",");
        for (int i = 0; i < len; i++) rtn.append(bitArr[rand.nextInt(bitArr.length)]);
        return rtn.toString();
    }
    /**
     * Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte image goes over as
     * 1024, 1024 and 452 bytes. Neither stream is closed here, so the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) output.write(buffer, 0, bytesRead);
    }
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri;

        // If no app can handle the capture intent, the ActivityNotFoundException is logged and
        // nothing else happens.
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                mFileTemp = new File(Environment.getExternalStorageDirectory(), getRandomString(5) + "photo.jpg");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) { mFileTemp = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), getRandomString(5) + "photo.jpg"); }
            } else { mFileTemp = new File(getFilesDir(), InternalStorageContentProvider.TEMP_PHOTO_FILE_NAME); }

            // The URI the camera writes to is chosen from the same storage state as the file
            // above.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // 외부저장소에 카메라 이미지 생성
                LogUtil.e("Environment.MEDIA_MOUNTED status");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N on, the file is shared through a FileProvider content URI,
                    // and the read grant flag goes with the intent.
                    fileUri = FileProvider.getUriForFile(getContext(), "com.calledor.wgc2022.provider", mFileTemp); //AndroidManifest 파일에 등록해준 authorities
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //플래그 추가
                } else { fileUri = Uri.fromFile(mFileTemp); }
            } else {//내부저장소에 카메라 이미지 생성
                // Without mounted external storage, the provider's fixed CONTENT_URI is used,
                // matching the fixed temp file name chosen for internal storage above.
                fileUri = InternalStorageContentProvider.CONTENT_URI;
            }

            // EXTRA_OUTPUT makes the camera write the full image to fileUri, which the camera
            // branch of onActivityResult then reads back through mFileTemp.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) { Log.d("TAG", "cannot take picture", e); }
    }
    private void openGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }
    private void setImageViewServer(GImageView iv, String path){
        if (!FormatUtil.isNullorEmpty(path)) {
            // The file name taken from the server path is used both as the cache key and as the
            // name of the local copy.
            final String fileName = FileUtil.getFileName(path);
            iv.setCallback(new GImageView.Callback() {
                @Override
                public void callback(int resultCode, Object obj, Bitmap bitmap) {
                    if(bitmap != null){
                        // The tag is set only once the bitmap has arrived, to the cache-dir path
                        // built from the file name; from then on a save re-sends that cached file
                        // as photo_1, while before it a save neither uploads nor deletes the
                        // photo.
                        String localPath = getContext().getCacheDir().getAbsolutePath()+"/"+fileName;
                        iv.setImageBitmap(bitmap);
                        iv.setTag(localPath);
                    }
                }
            });
            // The full URL is the API host followed by the server path.
            iv.setImageURLCache("https://api.example" + path, fileName);

            ivphoto.setBackground(new ShapeDrawable(new OvalShape()));
            ivphoto.setClipToOutline(true);
        } else {
            // An empty path shows the placeholder without the circular clip, and the tag is left
            // untouched.
            iv.setImageResource(R.drawable.img_empty_user);
            ivphoto.setBackground(null);
            ivphoto.setClipToOutline(false);
        }
    }
    private void setImageViewLocal(GImageView iv, String path){ iv.setImageURI(Uri.parse(path)); iv.setTag(path); }
    /**
     * A null tag hides the delete option in the photo dialog, and the flag makes the next save
     * send photo_1_del.
     */
    private void setImageViewEmpty(GImageView iv){ iv.setTag(null); mPhotoDel = true; iv.setImageResource(R.drawable.img_empty_user); ivphoto.setBackground(null); ivphoto.setClipToOutline(false); }
}
