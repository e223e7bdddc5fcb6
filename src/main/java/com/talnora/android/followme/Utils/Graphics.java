package com.talnora.android.followme.Utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

/**
 * Sizes on the screen.
 */
public class Graphics {

	/**
	 * Rounded to the nearest whole pixel, e.g. 10 dp at density 1.5 gives 15 px.
	 */
	public static int dpToPx(Context ctx, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
	}

	/**
	 * A font size given in points, as the show's metrics give them, in sp: a point of the show's
	 * metrics is a density-independent unit (1/160 inch), the same as an sp at normal font scale.
	 */
	public static float ptToSp(Context ctx, float pt) {
		// Returned unchanged, since one point equals one sp here: 12 pt is 12 sp.
		return pt;
	}

	public static int getScreenWidthInPixels(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	/** The bounds of the text drawn at the given size (in pixels). */
	public static Rect getTextDrawDimensions(String text, float textSize) {
		// The bounds are the ink box measured from the baseline, so top is usually negative.
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}
}
