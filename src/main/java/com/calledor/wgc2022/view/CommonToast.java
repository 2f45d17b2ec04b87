/*
 * Shows a toast whose view is inflated from the custom_toast layout, carries the given text and is
 * centered vertically.
 */
package com.calledor.wgc2022.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calledor.wgc2022.R;

public class CommonToast extends Toast {

    Context mContext;

    public CommonToast(Context context){
        super(context);
        mContext = context;
    }

    public void showToast(String msg, int showTime){
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root parameters are not applied.
        final View toastDesign = inflater.inflate(R.layout.custom_toast, null);
        TextView text = toastDesign.findViewById(R.id.text);
        text.setText(msg);
        show(this, toastDesign, showTime);
    }

    private void show(Toast toast, View toastDesign, int showTime){
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // Toast.setDuration takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG, and showTime is passed
        // to it unchanged.
        toast.setDuration(showTime);
        toast.setView(toastDesign);
        toast.show();
    }
}
