package com.valnedex.alan_songs_walker;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents with equal
 * intents never share one and never hand back each other's extras.
 */
public final class RequestCodes {

	private static int nextCode;

	private RequestCodes() {}

	public static synchronized int next() {
		return ++nextCode;
	}
}
