package com.valnedex.alan_songs_walker;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every {@link #INTERVAL_MS} ms between {@link #start()} and
 * {@link #stop()}; the audio screens use it to flash the current time while playback is paused.
 */
public class Blinker {

	static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts ticking; a second start while running does not add a second loop.
	 */
	public void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
