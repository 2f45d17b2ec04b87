// Stand-in for ScalableLayout (com.ssomai.android.scalablelayout), written from the app's callers,
// which only show or hide it: a plain LinearLayout (horizontal unless the layout says otherwise)
// holding the bottom tab bar.
package com.ssomai.android.scalablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScalableLayout extends LinearLayout {

    public ScalableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
