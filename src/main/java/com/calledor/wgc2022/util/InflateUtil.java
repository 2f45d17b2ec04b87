/*
 * Inflates layoutId through the context's LayoutInflater; a non-null root gets the new view
 * attached and is itself returned.
 */
package com.calledor.wgc2022.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class InflateUtil {

	public static View inflate(Context context, int layoutId, ViewGroup root) {
		return LayoutInflater.from(context).inflate(layoutId, root);
	}
}
