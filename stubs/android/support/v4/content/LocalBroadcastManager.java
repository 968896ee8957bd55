// Stand-in for the support library's android.support.v4.content.LocalBroadcastManager
// (support-core-utils): in-process broadcasts, delivered on the main thread to every registered
// receiver whose IntentFilter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private static final class Record {
		final IntentFilter filter;
		final BroadcastReceiver receiver;
		boolean dead;

		Record(IntentFilter filter, BroadcastReceiver receiver) {
			this.filter = filter;
			this.receiver = receiver;
		}
	}

	private final Context appContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Record> records = new ArrayList<>();

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	/** The one manager of the application that the context belongs to. */
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new LocalBroadcastManager(appContext);
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		records.add(new Record(filter, receiver));
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = records.size() - 1; i >= 0; i--) {
			if (records.get(i).receiver == receiver) {
				records.remove(i).dead = true;
			}
		}
	}

	/**
	 * Queues the intent for every receiver whose filter matches it; they get it on the main thread,
	 * unless unregistered first. Returns whether any receiver matched.
	 */
	public synchronized boolean sendBroadcast(final Intent intent) {
		final ArrayList<Record> matching = new ArrayList<>();
		for (Record record : records) {
			if (record.filter.match(appContext.getContentResolver(), intent, true, "LocalBroadcastManager") >= 0) {
				matching.add(record);
			}
		}
		if (matching.isEmpty()) {
			return false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Record record : matching) {
					if (!record.dead) {
						record.receiver.onReceive(appContext, intent);
					}
				}
			}
		});
		return true;
	}
}
