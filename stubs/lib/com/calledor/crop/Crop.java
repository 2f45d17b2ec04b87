// Stand-in for the maker's photo library com.calledor.crop (not served), written from the app's
// callers: takes a picture with the camera or picks one from the gallery, hands the caller the
// picture's file path, size and rotation, and gives a small upright bitmap of it (getScaleBitmap).
package com.calledor.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Crop {

    public interface ICropCallBack {
        void onResult(String path, int width, int height, int degree);
    }

    /** Longest side of the bitmaps getScaleBitmap gives. */
    private static final int MAX_SIZE = 1024;

    private final Activity mActivity;
    /** Request code of the camera; the gallery uses the next one. */
    private final int mRequestCode;
    private File mCameraFile;

    public Crop(Activity activity, int requestCode) {
        mActivity = activity;
        mRequestCode = requestCode;
    }

    /** The camera writes the picture into a new file of the cache dir, shared through the app's FileProvider. */
    public void takeCamera() {
        mCameraFile = newFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".provider", mCameraFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, mRequestCode);
    }

    public void takeGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        mActivity.startActivityForResult(intent, mRequestCode + 1);
    }

    /**
     * Calls back only for this Crop's own request codes with RESULT_OK. A picked picture is first
     * copied into a file of the cache dir, so the caller always gets a file path.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICropCallBack callBack) {
        if (resultCode != Activity.RESULT_OK || (requestCode != mRequestCode && requestCode != mRequestCode + 1)) {
            return;
        }
        try {
            File file = mCameraFile;
            if (requestCode == mRequestCode + 1) {
                file = newFile();
                InputStream in = mActivity.getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                out.close();
                in.close();
            }
            String path = file.getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int degree = 0;
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degree = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degree = 270; break;
            }
            callBack.onResult(path, options.outWidth, options.outHeight, degree);
        } catch (Exception e) {
            Log.e("Crop", "picture not read", e);
        }
    }

    /** Decodes the picture at most MAX_SIZE on its longest side (halving) and turns it upright by degree. */
    public Bitmap getScaleBitmap(String path, int width, int height, int degree) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(width, height) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private File newFile() {
        return new File(mActivity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
    }
}
