/*
 * Abstract base for tab bars: subclasses supply the findView, init and listeners hooks and
 * setTabOn, and the base constructors call none of them. The class holds one TabClickListener.
 * Each ClickMenu binds a fixed position and forwards clicks, together with that position, to the
 * listener, doing nothing while no listener is set.
 */
package com.calledor.wgc2022.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.calledor.wgc2022.common.InterfaceSet;

public abstract class TabBaseView extends LinearLayout {


    public TabBaseView(Context context) {
        super(context);
    }

    public TabBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract void findView();

    protected abstract void init();

    protected abstract void listeners();


    /**
     * Replaced by each setOnTabListener call, and read by every ClickMenu at click time, so a
     * listener set later still receives clicks.
     */
    private InterfaceSet.TabClickListener mListener = null;


    public void setOnTabListener(InterfaceSet.TabClickListener listener) {
        mListener = listener;
    }


    public abstract void setTabOn(int idx);


    public class ClickMenu implements View.OnClickListener {

        private int position = 0;

        public ClickMenu(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null)
                mListener.onClick(v, position);
        }

    }


}
