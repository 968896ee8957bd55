package com.valnedex.alan_songs_walker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents with equal
 * intents never share one and never hand back each other's extras. The count starts from the clock,
 * so codes from an earlier run of the process are not reused either.
 */
public final class RequestCodes {

	private static final AtomicInteger nextCode =
			new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) & 0x3FFFFFFF));

	private RequestCodes() {}

	public static int next() {
		return nextCode.incrementAndGet();
	}
}
