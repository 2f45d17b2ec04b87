/*
 * Shows the same photo pager and share button as the plain photo screen, plus a like button tied
 * to a board document. getBundle takes the photo URLs and the document JSON from the intent, and
 * init then fetches that document. The fetch handler stores the module and document ids, counts
 * the comments written by the signed-in user, and keeps the id of the last one it finds. The like
 * button reads that count. If it is above zero, it offers to delete that comment; otherwise it
 * offers to post a "like" comment. Insert and delete both fetch the document again, whether the
 * call succeeds or fails, so the count follows the server.
 */
package com.calledor.wgc2022.atv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.adapter.PhotoViewPagerAdapter;
import com.calledor.wgc2022.net.http.GFailedHandler;
import com.calledor.wgc2022.net.http.GJSONDecoder;
import com.calledor.wgc2022.net.http.GPClient;
import com.calledor.wgc2022.util.Alert;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.LogUtil;
import com.calledor.wgc2022.util.SPUtil;
import com.calledor.wgc2022.view.HackyViewPager;
import com.calledor.wgc2022.view.ZoomGImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ra.genius.net.GBean;
import ra.genius.net.GExecutor;
import ra.genius.net.http.handler.IHttpHandler;

public class AtvShowPhotoLike extends AtvBase {


  PhotoViewPagerAdapter mAdapter = null;
  ViewPager mPager = null;
  Button btnLike = null;

  private ArrayList<String> mUrlList = new ArrayList<String>();
  // 미리 갖고있는정보
  private int mModuleID = 0;
  /**
   * Comes first from the intent JSON's "id" and is then overwritten by each document fetch.
   */
  private String mDocumentID = "";
  private JSONObject mTalkInfo = null;

  /**
   * The latest "comments" array from the document fetch.
   */
  JSONArray commentArray = null;
  /**
   * Number of comments on the document whose user_id equals the signed-in user's id; above zero
   * means the photo counts as liked.
   */
  int user_match_cnt = 0;
  /**
   * Id of the last comment found for the signed-in user; the delete call uses it.
   */
  int my_comment_id = 0;

  @Override
  protected boolean getBundle() {
    mUrlList = getIntent().getStringArrayListExtra("EXTRAS_DATA");
    if (mUrlList == null) {
      return false;
    }
    Log.i("AtvShowPhoto getBundle ", Integer.toString(mUrlList.size()));

    // The intent's JSON gives the document id needed by the first fetch in init.
    mTalkInfo = JSONUtil.createObject(getIntent().getStringExtra("EXTRAS_JSON_STRING"));
    mDocumentID = JSONUtil.getString(mTalkInfo, "id", "");

    boolean result = false;
    if (mUrlList != null) {
      if (mUrlList.size() > 0) {
        result = true;
      }
    }
    return result;
  }

  @Override
  protected void setView() {
    setView(R.layout.atv_photo_detail_like);
  }

  @Override
  protected void findView() {
    mPager = (HackyViewPager) findViewById(R.id.pager);
    btnLike = findViewById(R.id.btnLike);
  }

  @Override
  protected void init() {
    mTxtTopTitle.setVisibility(View.VISIBLE);
    mBtnTopLeftImg.setVisibility(View.VISIBLE);

    mBtnTopLeftImg.setImageResource(R.drawable.btn_top_prev);
    mBtnTopLeftImg.setBackground(null);

    mBtnTopRightImg3.setVisibility(View.GONE);
    mBtnTopRightImg3.setImageResource(R.drawable.btn_top_link);

    mAdapter = new PhotoViewPagerAdapter(this, mUrlList);
    mPager.setAdapter(mAdapter);
    mAdapter.notifyDataSetChanged();
    mPager.setCurrentItem(0);
    setTopTitle();
    // The like state is unknown until this fetch returns, and user_match_cnt stays 0 until then.
    callApi_getDocument();
  }


  private void setTopTitle() {
    mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.photo_detail) + "(" + (mPager.getCurrentItem() + 1) + "/" + mUrlList.size() + ")");
  }

  @Override
  protected void configureListener() {

    btnLike.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // A count above zero leads to the unlike confirmation, and zero leads to the like
        // confirmation.
        if (user_match_cnt > 0) {
          AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
          dlgAlert.setMessage(LangUtil.getStringFromRes(getContext(), R.string.alert_unlike))
              .setCancelable(false)
              .setPositiveButton(LangUtil.getStringFromRes(getContext(), R.string.confirm),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      // Removes the user's matched comment, which is how a like is withdrawn.
                      callApi_deleteReply(my_comment_id);
                    }
                  })
              .setNegativeButton(LangUtil.getStringFromRes(getContext(), R.string.cancel),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      dialogInterface.cancel();
                    }
                  });
          AlertDialog alert = dlgAlert.show();
          // The message view is looked up after show(), so its text can be centred.
          TextView messageText = (TextView) alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
          alert.show();
        } else {
          AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
          dlgAlert.setMessage(LangUtil.getStringFromRes(getContext(), R.string.alert_like))
              .setCancelable(false)
              .setPositiveButton(LangUtil.getStringFromRes(getContext(), R.string.confirm),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      // A comment with contents "like" is what marks the document as liked.
                      callApi_insertReply(mDocumentID, "like");
                    }
                  })
              .setNegativeButton(LangUtil.getStringFromRes(getContext(), R.string.cancel),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      dialogInterface.cancel();
                    }
                  });
          AlertDialog alert = dlgAlert.show();
          TextView messageText = (TextView) alert.findViewById(android.R.id.message);
          messageText.setGravity(Gravity.CENTER);
          alert.show();
        }
      }
    });
    mBtnTopLeftImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i1) {}

      @Override
      public void onPageSelected(int i) {
        setTopTitle();
      }

      @Override
      public void onPageScrollStateChanged(int i) {}
    });

    // The share flow works like the one on the plain photo screen: the internal-cache file is
    // copied once to the external cache, then sent by ACTION_SEND.
    mBtnTopRightImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        try {
          String url = mAdapter.getItemUrl(mPager.getCurrentItem());
          String fileName = FileUtil.getFileName(url);
          Log.i("클릭 url", url);
          Log.i("클릭 fileName", fileName);

          if (FormatUtil.isNullorEmpty(fileName)) {
            throw new Exception("파일명 없음");
          }
          String internalDir = getContext().getCacheDir().getAbsolutePath();
          String externalDir = getContext().getExternalCacheDir().getAbsolutePath();
          String internalPath = internalDir + "/" + fileName;
          String externalPath = externalDir + "/" + fileName;

          // 폴더가 없다면 생성
          File internalDirPath = new File(internalDir);
          if (!internalDirPath.isDirectory()) {
            internalDirPath.mkdir();
          }

          // 내부 임시 폴더에 해당 이미지가 존재하는지 확인 (없다면 그냥 예외)
          File internalFile = new File(internalPath);
          if (!internalFile.isFile()) {
            throw new Exception("파일아님");
          }

          // 외부 임시폴더에 해당 이미지가 있는지 확인
          File externalFile = new File(externalPath);
          if (!externalFile.isFile()) {
            // 없으면 내부임시폴더에서 복사해옴
            if (copyFile(internalFile, externalPath)) {
              Intent ishot = new Intent(Intent.ACTION_SEND);
              ishot.addCategory(Intent.CATEGORY_DEFAULT);
              ishot.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(externalFile));
              ishot.setType("image/*");
              startActivity(ishot);
            } else {
              // 복사 실패면 확인후 예외 발생
              if (!externalFile.isFile()) {
                throw new Exception("파일복사실패");
              }
            }
          } else {
            Intent ishot = new Intent(Intent.ACTION_SEND);
            ishot.addCategory(Intent.CATEGORY_DEFAULT);
            ishot.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(externalFile));
            ishot.setType("image/*");
            startActivity(ishot);
          }

        } catch (Exception e) {
          Log.i("파일 공유 실패", e.toString());
        }
      }
    });
  }

  private void setImageView(ZoomGImageView view, String url) {
    view.setCallback(null);
    String fileName = FileUtil.getFileName(url);
    view.setTag(null);
    view.setCallback(new ZoomGImageView.Callback() {
      @Override
      public void callback(int status, Object tag, Bitmap bitmap) {
        if (bitmap != null) {
          view.setImageBitmap(bitmap);
          view.setTag(url);
        }
      }
    });
    view.setImageURLCache("https://gallery.example" + url, fileName);
  }

  /**
   * Returns true only when the source exists and the whole copy was written and both streams
   * closed; a null or missing source gives false.
   */
  private boolean copyFile(File src, String toFile) {
    boolean result = false;
    FileInputStream fis = null;
    FileOutputStream fos = null;

    if (src != null && src.exists()) {
      try {
        fis = new FileInputStream(src);
        fos = new FileOutputStream(toFile);
        int bb = 1024;
        int br = 0;
        byte buffer[] = new byte[1024];
        while (true) {
          // Writes only the bytes actually read in each chunk of up to 1024, until read returns
          // -1.
          if ((br = fis.read(buffer, 0, bb)) == -1) break;
          fos.write(buffer, 0, br);
        }
        fos.close();
        fis.close();
        result = true;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (fos != null) fos.close();
          if (fis != null) fis.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return result;
  }

  // 게시판의 문서(document) 확인
  private void callApi_getDocument() {

    GPClient client = new GPClient(AtvShowPhotoLike.this, 200);
    // The document id goes in the path; before the first fetch it is the one taken from the
    // intent.
    client.setUri("https://gallery.example/api/v1/document/" + mDocumentID);
    client.addParameter("_method", "GET");

    client.addProgress();
    client.setDecoder(new GJSONDecoder(1));
    client.addHandler(new GFailedHandler() {
      @Override
      public void failedExecute(GBean bean) {
        LogUtil.d("failedExecute bean : " + bean.toString());
        LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());
        // 401 shows a no-data toast, 400 and 500 are only logged, and any other status shows a
        // generic system toast.
        if (bean.getHttpStatus() == 401) {
          Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_no_data_module));
        } else if (bean.getHttpStatus() == 400) {
          LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
        } else if (bean.getHttpStatus() == 500) {
          LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
        } else {
          Alert.toastLong(getContext(), LangUtil.getStringFromRes(getContext(), R.string.alert_system));
        }
      }
    });
    client.addHandler(new IHttpHandler() {
      @Override
      public GBean handle(GBean bean) {
        // The response entity replaces the intent's document JSON from here on.
        mTalkInfo = (JSONObject) bean.get("entity");

        commentArray = JSONUtil.getJSONArray(mTalkInfo, "comments");
        Log.i("댓글리스트 ", mTalkInfo.toString());

        mModuleID = JSONUtil.getInteger(mTalkInfo, "module_id", 0);
        // Falls back to "0" if the entity has no id.
        mDocumentID = JSONUtil.getString(mTalkInfo, "id", "0");

        // The default of -100 differs from the 0 used for comments with no user_id, so a missing
        // user record and a comment with no user_id never match.
        int my_id = JSONUtil.getInteger(SPUtil.getInstance().getUserInfo(AtvShowPhotoLike.this), "id", -100);
        // Reset on every fetch so that a refresh after delete can bring the count back to 0.
        user_match_cnt = 0;
        for (int i = 0; i < commentArray.length(); i++) {
          JSONObject tmp = JSONUtil.getJSONObject(commentArray, i);
          int work_comment_id = 0;
          int work_user_id = 0;
          work_user_id = tmp.optInt("user_id", 0);
          work_comment_id = tmp.optInt("id", 0);

          if (my_id == work_user_id) {
            // For example, with comments {id 7, user 3}, {id 9, user 5}, {id 12, user 3} and my_id
            // 3, the count becomes 2 and my_comment_id becomes 12.
            user_match_cnt = user_match_cnt += 1;
            my_comment_id = work_comment_id;
          }
        }
        return null;
      }
    });
    GExecutor.getInstance().execute(client);
  } // Api 호출 끝

  // 문서(document)에 대댓글(reply) 추가하기.
  private void callApi_insertReply(String documentId, String contents) {
    GPClient client = new GPClient(AtvShowPhotoLike.this);

    client.setUri("https://gallery.example/api/v1/comment");
    client.addParameter("_method", "POST");
    // Taken from the last successful fetch, so the comment is filed under the document's module.
    client.addParameter("module_id", mModuleID);
    client.addParameter("contents", contents);
    client.addParameter("component_type", "document");
    // The comment's target is the current document, identified by mDocumentID.
    client.addParameter("component_id", mDocumentID);

    client.addProgress();
    client.setDecoder(new GJSONDecoder(1));
    client.addHandler(new GFailedHandler() {
      @Override
      public void failedExecute(GBean bean) {
        LogUtil.d("failedExecute bean : " + bean.toString());
        LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

        // A failed insert is only logged here; 401 and other codes get no special handling.
        if (bean.getHttpStatus() != 401) {
          if (bean.getHttpStatus() == 400) {
            LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
            //파라미터 에러
          } else if (bean.getHttpStatus() == 500) {
            LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
          }
        }
        // Fetching again after a failure keeps the button state in step with the server.
        callApi_getDocument();
      }
    });
    client.addHandler(new IHttpHandler() {
      @Override
      public GBean handle(GBean bean) {
        // The refresh updates user_match_cnt, so the next press offers unlike.
        callApi_getDocument();
        return null;
      }
    });
    GExecutor.getInstance().execute(client);
  } // Api 호출 끝

  // 문서(document)에 대댓글(reply) 삭제하기.
  private void callApi_deleteReply(int commentIdx) {
    GPClient client = new GPClient(AtvShowPhotoLike.this, 200);

    // Only reached when user_match_cnt is above zero, so commentIdx is the id of a comment found
    // for this user.
    client.setUri("https://gallery.example/api/v1/comment" + "/" + commentIdx);
    client.addParameter("_method", "DELETE");

    client.addProgress();
    client.setDecoder(new GJSONDecoder(1));
    client.addHandler(new GFailedHandler() {
      @Override
      public void failedExecute(GBean bean) {
        LogUtil.d("failedExecute bean : " + bean.toString());
        LogUtil.d("failedExecute bean.getHttpStatus() : " + bean.getHttpStatus());

        if (bean.getHttpStatus() != 401) {
          if (bean.getHttpStatus() == 400) {
            LogUtil.d("API 요청에서 필수적인 parameter가 빠졌거나 중복된 모델을 추가 시도하였을 시 : 400");
            //파라미터 에러
          } else if (bean.getHttpStatus() == 500) {
            LogUtil.d("API 요청에서 존재하지 않는 모델을 열람/삭제 시도하거나 반환과정에서 오류가 발생하였을 시 : 500");
          }
        }
        // As with insert, a failure still fetches the document again so the like state matches the
        // server.
        callApi_getDocument();
      }
    });
    client.addHandler(new IHttpHandler() {
      @Override
      public GBean handle(GBean bean) {
        // After a successful delete, the refresh can drop the count to 0, so the next press offers
        // like again.
        callApi_getDocument();
        return null;
      }
    });
    GExecutor.getInstance().cancelAndExecute(client);
  } // Api 호출 끝
}
