package com.calledor.wgc2022.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calledor.wgc2022.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageView that loads an image URL on a background thread and hands the bitmap to its
 * Callback on the main thread. The view does not show the bitmap itself; the callback does.
 */
public class GImageView extends ImageView {

	public interface Callback {
		/**
		 * @param status HTTP status of the download (200 when read from the cache, 0 when no answer came)
		 * @param tag    the tag given to setImageURL, or the file name given to setImageURLCache
		 * @param bitmap the decoded image, null when loading failed
		 */
		void callback(int status, Object tag, Bitmap bitmap);
	}

	private Callback mCallback = null;

	public GImageView(Context context) {
		super(context);
	}

	public GImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The callback is read when the load ends, so setting null (or another callback) before then
	 * keeps an older load from reaching the old one.
	 */
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public void setImageURL(String url, Object tag) {
		load(url, null, tag);
	}

	/**
	 * Loads from getCacheDir()/name when that file exists; otherwise downloads the URL into it first.
	 * The name is handed back as the callback's tag.
	 */
	public void setImageURLCache(String url, String name) {
		load(url, new File(getContext().getCacheDir(), name), name);
	}

	private void load(final String url, final File cacheFile, final Object tag) {
		// Bound to the main looper, so the callback runs on the UI thread whichever thread called
		// load.
		final Handler handler = new Handler(Looper.getMainLooper());
		// Every call starts its own thread. Loads are neither cancelled nor ordered, so two loads
		// on one view may call back in either order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				Bitmap bitmap = null;
				try {
					// An existing cache file is decoded with no request and reported as status
					// 200.
					if (cacheFile != null && cacheFile.isFile()) {
						status = 200;
					} else {
						HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
						// The status is read before the body. For an error status getInputStream
						// throws, so status keeps the code and bitmap stays null.
						status = con.getResponseCode();
						InputStream in = con.getInputStream();
						if (cacheFile == null) {
							bitmap = BitmapFactory.decodeStream(in);
						} else {
							// The body is copied to the file unchanged and decoded from the file
							// below.
							OutputStream out = new FileOutputStream(cacheFile);
							byte[] buf = new byte[8192];
							int n;
							while ((n = in.read(buf)) != -1) {
								out.write(buf, 0, n);
							}
							out.close();
						}
						in.close();
					}
					if (cacheFile != null) {
						// A file that does not decode gives a null bitmap.
						bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
					}
				} catch (Exception e) {
					// Every failure still reaches the callback, with the status as far as it got.
					LogUtil.e("GImageView load failed " + url + " : " + e);
				}

				final int finalStatus = status;
				final Bitmap finalBitmap = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Callback callback = mCallback;
						if (callback != null) {
							callback.callback(finalStatus, tag, finalBitmap);
						}
					}
				});
			}
		}).start();
	}
}
