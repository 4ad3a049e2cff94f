package at.technikum.mti.fancycoverflow;

import android.content.Context;

/**
 * Stand-in (part of the FancyCoverFlow stand-in, see FancyCoverFlow): unit conversion.
 */
public final class c_2 {
	private c_2() {
	}

	/**
	 * dp to pixels, rounded.
	 */
	public static int a(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
