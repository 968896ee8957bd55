package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the audio screens' controls: the toolbar theme an attribute names, and the
 * colours that theme gives its text.
 */
public final class ThemeUtils {

	private ThemeUtils() {}

	/**
	 * The resource (for example a style) that the attribute points to in the context's theme, or 0
	 * when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		return ScreenUtils.getAttributeResourceId(context.getTheme(), attr);
	}

	/**
	 * The context's theme with the given theme or style applied on top, for reading its attributes.
	 */
	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The primary text colour of a themed context; white when the theme has none.
	 */
	public static int getForegroundColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * The secondary text colour of a themed context, or the fallback when the theme has none.
	 */
	public static int getSecondaryColor(Context themed, int fallback) {
		return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour a theme attribute gives (a colour, or the default of a colour list); 0 when unset.
	 */
	public static int resolveColor(Context context, int attr) {
		return resolveColor(context, attr, 0);
	}

	private static int resolveColor(Context context, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return fallback;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		if (value.resourceId != 0) {
			ColorStateList colors = context.getResources().getColorStateList(value.resourceId, context.getTheme());
			return colors.getDefaultColor();
		}
		return fallback;
	}
}
