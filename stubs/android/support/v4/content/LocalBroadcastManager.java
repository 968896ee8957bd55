// Stand-in for the support library's android.support.v4.content.LocalBroadcastManager
// (support-core-utils): in-process broadcasts, delivered on the main thread to every registered
// receiver whose IntentFilter matches. a(Intent) is the shrunk name of sendBroadcast(Intent) that
// some callers keep.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class LocalBroadcastManager {
	private static final int MSG_EXEC_PENDING_BROADCASTS = 1;

	private static final Object lock = new Object();
	private static LocalBroadcastManager instance;

	private static final class ReceiverRecord {
		final IntentFilter filter;
		final BroadcastReceiver receiver;
		boolean broadcasting;
		boolean dead;

		ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
			this.filter = filter;
			this.receiver = receiver;
		}
	}

	private static final class BroadcastRecord {
		final Intent intent;
		final ArrayList<ReceiverRecord> receivers;

		BroadcastRecord(Intent intent, ArrayList<ReceiverRecord> receivers) {
			this.intent = intent;
			this.receivers = receivers;
		}
	}

	private final Context appContext;
	private final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receivers = new HashMap<>();
	private final HashMap<String, ArrayList<ReceiverRecord>> actions = new HashMap<>();
	private final ArrayList<BroadcastRecord> pendingBroadcasts = new ArrayList<>();
	private final Handler handler;

	/** The one manager of the application that the context belongs to. */
	public static LocalBroadcastManager getInstance(Context context) {
		synchronized (lock) {
			Context appContext = context.getApplicationContext();
			if (instance == null || instance.appContext != appContext) {
				instance = new LocalBroadcastManager(appContext);
			}
			return instance;
		}
	}

	private LocalBroadcastManager(Context context) {
		appContext = context;
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_EXEC_PENDING_BROADCASTS) {
					executePendingBroadcasts();
				} else {
					super.handleMessage(msg);
				}
			}
		};
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (receivers) {
			ReceiverRecord entry = new ReceiverRecord(filter, receiver);
			ArrayList<ReceiverRecord> filters = receivers.get(receiver);
			if (filters == null) {
				filters = new ArrayList<>(1);
				receivers.put(receiver, filters);
			}
			filters.add(entry);
			for (int i = 0; i < filter.countActions(); i++) {
				String action = filter.getAction(i);
				ArrayList<ReceiverRecord> entries = actions.get(action);
				if (entries == null) {
					entries = new ArrayList<>(1);
					actions.put(action, entries);
				}
				entries.add(entry);
			}
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (receivers) {
			ArrayList<ReceiverRecord> filters = receivers.remove(receiver);
			if (filters == null) {
				return;
			}
			for (ReceiverRecord filter : filters) {
				filter.dead = true;
				for (int i = 0; i < filter.filter.countActions(); i++) {
					String action = filter.filter.getAction(i);
					ArrayList<ReceiverRecord> entries = actions.get(action);
					if (entries != null) {
						for (int k = entries.size() - 1; k >= 0; k--) {
							ReceiverRecord rec = entries.get(k);
							if (rec.receiver == receiver) {
								rec.dead = true;
								entries.remove(k);
							}
						}
						if (entries.isEmpty()) {
							actions.remove(action);
						}
					}
				}
			}
		}
	}

	/**
	 * Queues the intent for every receiver whose filter matches it; they get it on the main thread.
	 * Returns whether any receiver matched.
	 */
	public boolean sendBroadcast(Intent intent) {
		synchronized (receivers) {
			String action = intent.getAction();
			String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
			String scheme = intent.getScheme();
			Set<String> categories = intent.getCategories();
			ArrayList<ReceiverRecord> entries = actions.get(action);
			if (entries == null) {
				return false;
			}
			ArrayList<ReceiverRecord> matching = null;
			for (ReceiverRecord receiver : entries) {
				if (receiver.broadcasting) {
					continue;
				}
				int match = receiver.filter.match(action, type, scheme, intent.getData(), categories,
						"LocalBroadcastManager");
				if (match >= 0) {
					if (matching == null) {
						matching = new ArrayList<>();
					}
					matching.add(receiver);
					receiver.broadcasting = true;
				}
			}
			if (matching == null) {
				return false;
			}
			for (ReceiverRecord receiver : matching) {
				receiver.broadcasting = false;
			}
			pendingBroadcasts.add(new BroadcastRecord(intent, matching));
			if (!handler.hasMessages(MSG_EXEC_PENDING_BROADCASTS)) {
				handler.sendEmptyMessage(MSG_EXEC_PENDING_BROADCASTS);
			}
			return true;
		}
	}

	/** The shrunk name of {@link #sendBroadcast(Intent)}. */
	public boolean a(Intent intent) {
		return sendBroadcast(intent);
	}

	private void executePendingBroadcasts() {
		while (true) {
			BroadcastRecord[] broadcasts;
			synchronized (receivers) {
				if (pendingBroadcasts.isEmpty()) {
					return;
				}
				broadcasts = pendingBroadcasts.toArray(new BroadcastRecord[0]);
				pendingBroadcasts.clear();
			}
			for (BroadcastRecord broadcast : broadcasts) {
				for (ReceiverRecord rec : broadcast.receivers) {
					if (!rec.dead) {
						rec.receiver.onReceive(appContext, broadcast.intent);
					}
				}
			}
		}
	}
}
