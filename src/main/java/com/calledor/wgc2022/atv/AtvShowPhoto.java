/*
 * Shows a swipeable pager of photos whose URL strings arrive in the intent's "EXTRAS_DATA" list,
 * with a title of the form label "(page/total)" and a share button. getBundle loads the list and
 * reports whether it has any entries, findView binds the pager, and init builds the adapter over
 * that same list. init therefore needs both of those to have run first. The share button looks up
 * the visible photo's file in the app's internal cache, copies it to the external cache if it is
 * not there yet, and sends it with ACTION_SEND as a file Uri.
 */
package com.calledor.wgc2022.atv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.calledor.wgc2022.R;
import com.calledor.wgc2022.adapter.PhotoViewPagerAdapter;
import com.calledor.wgc2022.util.FileUtil;
import com.calledor.wgc2022.util.FormatUtil;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.view.HackyViewPager;
import com.calledor.wgc2022.view.ZoomGImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class AtvShowPhoto extends AtvBase {


  PhotoViewPagerAdapter mAdapter = null;
  ViewPager mPager = null;

  /**
   * Replaced in getBundle by the intent's list, so this empty initial list is only a placeholder
   * until then.
   */
  private ArrayList<String> mUrlList = new ArrayList<String>();

  @Override
  protected boolean getBundle() {
    // Null when the intent carries no "EXTRAS_DATA" extra, which makes getBundle return false at
    // once.
    mUrlList = getIntent().getStringArrayListExtra("EXTRAS_DATA");
    if (mUrlList == null) {
      return false;
    }
    Log.i("AtvShowPhoto getBundle ", Integer.toString(mUrlList.size()));

    // Only the first entry is logged, because the break ends the loop after one pass.
    if (mUrlList.size() > 0) {
      for (int i = 0; i < mUrlList.size(); i++) {
        Log.i("mUrlList " + i + "번째 ", mUrlList.get(i));
        break;
      }
    }
    // Result is true only for a non-empty list; an empty list gives false even though it is not
    // null.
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
    setView(R.layout.atv_photo_detail);

  }

  @Override
  protected void findView() {
    // The cast requires the pager view in atv_photo_detail to be a HackyViewPager.
    mPager = (HackyViewPager) findViewById(R.id.pager);
  }

  @Override
  protected void init() {
    mTxtTopTitle.setVisibility(View.VISIBLE);
    mBtnTopLeftImg.setVisibility(View.VISIBLE);

    mBtnTopLeftImg.setImageResource(R.drawable.ic_arrow_back_white);
    mBtnTopLeftImg.setBackground(null);

    mBtnTopRightImg3.setVisibility(View.GONE);
    mBtnTopRightImg3.setImageResource(R.drawable.btn_top_link);


    // The adapter gets the same list object that setTopTitle reads, so the total in the title
    // matches the page count.
    mAdapter = new PhotoViewPagerAdapter(this, mUrlList);
    mPager.setAdapter(mAdapter);
    mAdapter.notifyDataSetChanged();
    // Starting on page 0 makes the first title read "(1/n)".
    mPager.setCurrentItem(0);
    setTopTitle();
  }


  private void setTopTitle() {
    // Page index is zero-based, so one is added; for example, the third of five photos gives
    // getCurrentItem() 2 and the title ends in "(3/5)".
    mTxtTopTitle.setText(LangUtil.getStringFromRes(getContext(), R.string.photo_detail_en) + "(" + (mPager.getCurrentItem() + 1) + "/" + mUrlList.size() + ")");
  }

  @Override
  protected void configureListener() {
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
        // Each page change rebuilds the title from the pager's new current item.
        setTopTitle();
      }

      @Override
      public void onPageScrollStateChanged(int i) {}
    });

    mBtnTopRightImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        try {
          // The last path part of the visible page's URL serves as the file name in both cache
          // folders.
          String url = mAdapter.getItemUrl(mPager.getCurrentItem());
          String fileName = FileUtil.getFileName(url);
          Log.i("클릭 url", url);
          Log.i("클릭 fileName", fileName);

          if (FormatUtil.isNullorEmpty(fileName)) {
            // A missing name is thrown so the shared catch below handles it; nothing is shared.
            throw new Exception("파일명 없음");
          }
          String internalDir = getContext().getCacheDir().getAbsolutePath();
          // getExternalCacheDir() can return null when external storage is unavailable; the
          // resulting exception is only logged by the catch.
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
          // Sharing depends on the image already sitting in the internal cache under this name;
          // otherwise the click ends in the catch.
          if (!internalFile.isFile()) {
            throw new Exception("파일아님");
          }

          // 외부 임시폴더에 해당 이미지가 있는지 확인
          File externalFile = new File(externalPath);
          // Once the external copy exists, later shares of the same photo skip the copy and send
          // it straight away.
          if (!externalFile.isFile()) {
            // 없으면 내부임시폴더에서 복사해옴
            if(copyFile(internalFile, externalPath)) {
              Intent ishot = new Intent(Intent.ACTION_SEND);
              ishot.addCategory(Intent.CATEGORY_DEFAULT);
              ishot.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(externalFile));
              ishot.setType("image/*");
              startActivity(ishot);
            }
            else {
              // 복사 실패면 확인후 예외 발생
              if(!externalFile.isFile()) {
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
          // Every failure on this path is only logged, with no message to the user.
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
   * Returns true only when src exists and the whole copy was written and closed.
   */
  private boolean copyFile(File src, String toFile) {
    // Stays false for a null or missing source, so no destination file is created then.
    boolean result = false;
    FileInputStream fis = null;
    FileOutputStream fos = null;

    if (src != null && src.exists()) {
      try {
        fis = new FileInputStream(src);
        // Opening the output truncates any existing file at toFile before the copy.
        fos = new FileOutputStream(toFile);
        int bb = 1024;
        int br = 0;
        byte buffer[] = new byte[1024];
        // Copies in chunks of up to 1024 bytes and writes only the count read; for example, a
        // 2500-byte file goes as 1024, 1024 and 452 bytes, then read returns -1.
        while (true) {
          if ((br = fis.read(buffer, 0, bb)) == -1) break;
          fos.write(buffer, 0, br);
        }
        fos.close();
        fis.close();
        // Set only after both closes succeed, so a failure while reading, writing or flushing
        // leaves false.
        result = true;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Also closes streams left open when an exception skipped the closes above.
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
}
