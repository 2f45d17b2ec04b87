package com.calledor.wgc2022.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that takes the width it is given and sets its height from the image's aspect ratio.
 */
public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// Without a drawable or a known width, measure normally. This also avoids dividing by
		// zero.
		if (d == null || d.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// e.g. a 400x300 image given 1080 of width is 810 high.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored, and the integer division rounds down.
		setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
	}
}
