/*
 * Rounds by adding 0.5, so 3 dp at density 1.5 becomes 5.0 and gives 5 px.
 */
package com.evletix.italk.util;

import android.content.Context;

public class DensityUtil {

	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
