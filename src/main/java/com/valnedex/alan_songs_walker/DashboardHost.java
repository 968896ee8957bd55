package com.valnedex.alan_songs_walker;

import android.content.Context;

/**
 * What a dashboard gives its adapter: the classes of its items and the helper that binds them.
 */
public interface DashboardHost {
	String[] getClassNamesArray(Context context);

	ItemBindingUtils getItemBindingUtils();
}
