package com.dorrador.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours taken from the current theme. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour a theme attribute holds, or 0 when the theme has none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A reference attribute carries a resourceId and is loaded as a colour resource. An inline
		// colour literal is already in data.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	/** The resource id a theme attribute refers to, or 0 when the theme has none. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary colour of a theme (overlay) style, falling back to the context's theme. */
	public static int getThemeColor(Context context, int themeResId) {
		TypedArray a = context.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
		try {
			return a.getColor(0, 0);
		}
		finally {
			// This is in finally so the TypedArray is recycled even if getColor throws.
			a.recycle();
		}
	}

	/** Black or white, whichever reads better on the given colour. */
	public static int getContrastColor(int color) {
		// This is a brightness from 0 to 255. Pure red (255,0,0) gives 76245/1000 = 76, so it gets
		// white. Yellow (255,255,0) gives 225, so it gets black.
		int yiq = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		return yiq >= 128 ? Color.BLACK : Color.WHITE;
	}

	/** The active colour faded halfway toward the theme colour. */
	public static int getInactiveColor(int themeColor, int activeColor) {
		// Color.rgb makes the result opaque, so any alpha of either input is dropped. White with
		// black gives (127,127,127).
		return Color.rgb((Color.red(themeColor) + Color.red(activeColor)) / 2,
				(Color.green(themeColor) + Color.green(activeColor)) / 2,
				(Color.blue(themeColor) + Color.blue(activeColor)) / 2);
	}
}
