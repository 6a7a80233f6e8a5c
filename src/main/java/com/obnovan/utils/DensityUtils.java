package com.obnovan.utils;

import android.content.Context;

public class DensityUtils {
	/**
	 * dp转成px
	 * @param context
	 * @param dp
	 * @return
	 */
	public static float dpToPx(Context context,float dp){
		// density is the ratio to the 160 dpi baseline: 16 dp at density 3.0 is 48 px. The result
		// is not rounded.
		float density = context.getResources().getDisplayMetrics().density;
		return dp * density;
	}
}
