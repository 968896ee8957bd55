package com.valnedex.alan_songs_walker;

import java.util.Locale;

/**
 * Formats a playback position or duration given in milliseconds: "m:ss", or "h:mm:ss" from one hour
 * on. For example 75000 gives "1:15" and 3725000 gives "1:02:05". A negative time gives "0:00".
 */
public final class TimeFormat {

	private TimeFormat() {}

	public static String format(int millis) {
		int totalSeconds = millis > 0 ? millis / 1000 : 0;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
