/*
 * A link span that draws like URLSpan but turns off the underline after the parent class sets it.
 */
package com.calledor.wgc2022.util;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan {
	public URLSpanNoUnderline(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
