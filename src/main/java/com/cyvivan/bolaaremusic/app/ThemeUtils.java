package com.cyvivan.bolaaremusic.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Colours the screens take from their theme. */
public final class ThemeUtils {

	/** The resource a theme attribute points to, 0 when it is unset. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	/** The style's android:textColorPrimary, white when it has none. */
	public static int getThemeForegroundColor(Context context, int styleRes) {
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/** The colour of active controls: the theme colour made opaque. */
	public static int getPrimaryColor(int themeColor) {
		return themeColor | 0xFF000000;
	}

	/** The colour of inactive controls: the theme colour at alpha 0x8A, else the active colour. */
	public static int getSecondaryColor(int themeColor, int primaryColor) {
		return themeColor == 0 ? primaryColor : themeColor & 0x00FFFFFF | 0x8A000000;
	}

	/** The colour value of a theme attribute, 0 when it is unset. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
