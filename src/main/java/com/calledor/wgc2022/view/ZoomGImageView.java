package com.calledor.wgc2022.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A GImageView that fits its image to the view and zooms it with two fingers (1x to 4x); a zoomed
 * image is moved with one finger, and while it is zoomed the parent (the photo pager) is kept from
 * taking the touches.
 */
public class ZoomGImageView extends GImageView implements ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * mScale always stays within 1 to MAX_SCALE.
	 */
	private static final float MAX_SCALE = 4f;

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mScale = 1f;
	private float mLastX, mLastY;

	public ZoomGImageView(Context context) {
		super(context);
		mScaleDetector = new ScaleGestureDetector(context, this);
		// MATRIX makes the drawing follow setImageMatrix alone.
		setScaleType(ScaleType.MATRIX);
	}

	/** Centres the whole image in the view at scale 1. */
	private void fit() {
		Drawable d = getDrawable();
		// Before layout the width is 0, and onSizeChanged fits again once the size is known.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
		mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		mScale = 1f;
		setImageMatrix(mMatrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image always starts fitted at scale 1.
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Moving goes on from the finger that stays down.
				int keep = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(keep);
				mLastY = event.getY(keep);
				break;
			case MotionEvent.ACTION_MOVE:
				// The image pans only when zoomed and not mid-pinch. The last point is still
				// updated so a pan starts without a jump.
				if (!mScaleDetector.isInProgress() && mScale > 1f) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					setImageMatrix(mMatrix);
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
		}
		// At scale 1 the pager may take swipes again.
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(mScale > 1f);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// For example, scale 3.5 with factor 1.5 gives 5.25, which is clamped to 4.
		float scale = Math.max(1f, Math.min(mScale * detector.getScaleFactor(), MAX_SCALE));
		if (scale == 1f) {
			// Reaching 1 re-fits instead of scaling, which also undoes any pan.
			fit();
		} else {
			// The matrix already holds mScale, so scale by the ratio: going from 2 to 3 scales by
			// 1.5 about the focus point.
			mMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
			mScale = scale;
			setImageMatrix(mMatrix);
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
