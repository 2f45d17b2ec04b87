/*
 * Static image and display helpers: dp to pixel conversion, screen size, EXIF rotation, bitmap
 * rotation, and prefixing a host to relative image paths. getPhotoOrientationDegree and
 * getRotatedBitmap work as a pair to turn a camera photo upright.
 */
package com.calledor.wgc2022.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;

public class ImageUtil {

	public static float dipToPixel(Context context, float dip) {
		// Scales by the display density, e.g. 10dp on a density of 2.0 returns 20.0f.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * 화면 크기 {가로, 세로} (pixel)
	 */
	public static int[] getDisplaySize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * 사진 파일의 EXIF 방향을 회전 각도(0, 90, 180, 270)로 읽는다.
	 */
	public static int getPhotoOrientationDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Flipped or transposed orientations, a missing tag and read failures all give 0, so
			// such a photo is left unrotated.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return 0;
	}

	public static Bitmap getRotatedBitmap(Bitmap bitmap, int degree) {
		if (bitmap == null || degree == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.setRotate(degree);
		// Returns a new filtered bitmap. The input bitmap is not recycled here.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	// 올릴 파일
	public static File toFile(String path) {
		return new File(path);
	}

	/**
	 * 주소가 있는 URL 은 그대로, 경로만 있으면 host 를 앞에 붙인다.
	 */
	public static String wrapImgUrl(String url, String host) {
		// null comes back as null, and only full http or https addresses pass unchanged. For
		// example, "/img/a.png" becomes host + "/img/a.png".
		if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return host + url;
	}
}
