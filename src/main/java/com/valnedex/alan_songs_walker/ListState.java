package com.valnedex.alan_songs_walker;

/**
 * The dashboard grid's saved scroll: kept when the grid is left, applied when it is built again,
 * and cleared when an item is opened.
 */
public final class ListState {
	public static boolean restoreScroll;
	public static int scrollPosition;

	private ListState() {
	}
}
