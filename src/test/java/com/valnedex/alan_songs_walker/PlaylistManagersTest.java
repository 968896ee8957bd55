/*
 * Runs one test over five playlist-manager IntentService classes, each with action and broadcast
 * prefixes built from its owner name. Intents go through onHandleIntent by reflection on the test
 * thread, then the main looper is idled so local broadcasts reach a receiver that records them.
 * The shared current playlist is set and read through each manager's static methods, and its
 * status through shared preferences named after the prefix. The steps run in order on one manager
 * (expand, save, load, cancel), each relying on files and state left by the step before.
 */
package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each playlist manager driven by the intents a screen sends (LOAD, EXPAND, SAVE, CANCEL). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Extra keys share this one prefix across all managers, unlike actions and broadcasts, which
	 * carry the owner's name.
	 */
	private static final String EXTRA = "com.valnedex.alan_songs_walker.PlaylistManager.extra.";

	/**
	 * Each row gives the owner name used in the prefixes and the manager class; name {0} labels
	 * each run with its owner.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{ "Audio538018", Audio538018_PlaylistManager.class },
				{ "Audio553531", Audio553531_PlaylistManager.class },
				{ "Audioplayer_1585771948_fcbceceab0", Audioplayer_1585771948_fcbceceab0_PlaylistManager.class },
				{ "Audioplayer_1587818607_3e5b7755c4", Audioplayer_1587818607_3e5b7755c4_PlaylistManager.class },
				{ "Audioplayer_1587818829_382693e483", Audioplayer_1587818829_382693e483_PlaylistManager.class },
		});
	}

	private final String prefix;
	private final Class<? extends IntentService> managerClass;
	/**
	 * Filled by the receiver on the main looper and cleared at the start of each handle call, so
	 * it holds only one intent's broadcasts.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private IntentService manager;

	public PlaylistManagersTest(String owner, Class<? extends IntentService> managerClass) {
		// For owner Audio553531 this gives
		// com.valnedex.alan_songs_walker.Audio553531.PlaylistManager., to which action. or
		// broadcast. and a name are appended.
		this.prefix = "com.valnedex.alan_songs_walker." + owner + ".PlaylistManager.";
		this.managerClass = managerClass;
	}

	private Intent intent(String action) {
		return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), managerClass);
	}

	/** Handles the intent as the worker thread does, then delivers the local broadcasts. */
	private Intent handle(Intent intent) throws Exception {
		received.clear();
		// onHandleIntent is protected, so it is reached by reflection. Invoking it directly runs
		// the work synchronously on this thread.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		// Broadcasts are posted to the main looper, and idling it delivers them before received is
		// read. The method returns the last broadcast, or null if none came.
		shadowOf(Looper.getMainLooper()).idle();
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	private String status() {
		// The preferences file is the prefix without its trailing dot, e.g.
		// com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
				.getString("STATUS", null);
	}

	private Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = managerClass.getDeclaredMethod(name, types);
		method.setAccessible(true);
		// A null receiver means only static methods can be called this way.
		return method.invoke(null, args);
	}

	@Test
	public void loadExpandSaveCancelByIntent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The service is created but never started; intents reach it only through handle and
		// onStartCommand.
		manager = Robolectric.buildService(managerClass).create().get();
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		try {
			// EXPAND, as a screen sends it: the template list in the static slot, the arrays by id;
			// the player holding the template takes the expanded list
			Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
			template.path = "Audio538018/playlist_3";
			call("setCurrentPlaylist", new Class<?>[] { Playlist.class }, template.build());
			// The player gets the same instance that getCurrentPlaylist returns, so the identity
			// check after EXPAND shows that the player now holds the expanded list.
			player.get().setPlaylist((Playlist) call("getCurrentPlaylist", new Class<?>[0]));
			Intent expand = intent("EXPAND");
			expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio538018_track_files);
			expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio538018_track_titles);
			expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio538018_track_descriptions);
			expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio538018_track_types);
			expand.putExtra(EXTRA + "FILENAME", "list.json");
			expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			handle(expand);
			// SAVE_AFTER_EXPANDING makes one EXPAND produce two broadcasts: expanded, then saved.
			assertEquals(2, received.size());
			assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
			assertEquals("Audio538018/playlist_3", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
			assertEquals("SAVED", status());
			Playlist expanded = (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
			assertEquals(3, expanded.size());
			assertTrue(player.get().getPlaylist() == expanded);
			assertEquals("Audio538018/playlist_3", expanded.audioFolder);

			// SAVE of the current list, then LOAD: fresh within the max age, stale past it, missing
			assertEquals(prefix + "broadcast.PLAYLIST_SAVED", handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json")).getAction());
			// 86400000 ms is one day, so a file just saved counts as fresh.
			Intent load = intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
			Intent loaded = handle(load);
			assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
			assertEquals("FRESH", status());
			Playlist reloaded = (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
			assertTrue(reloaded != expanded && reloaded.isSame(expanded));
			assertEquals("Middle tone", reloaded.getItem(1).title);
			// Sleeping 20 ms makes saved.json older than the 5 ms max age set next, so the same
			// file is reported STALE.
			Thread.sleep(20);
			// load is changed in place: putExtra overwrites the earlier max age, and the later
			// loads keep the 5 ms value and change only the filename.
			Intent stale = handle(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
			assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
			assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
			Intent missing = handle(load.putExtra(EXTRA + "FILENAME", "none.json"));
			assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
			assertEquals("NOT_FOUND", status());
			// The two kinds of manager name their status reader differently: Audio538018 uses
			// loadStatus and the others readStatus, both static and taking a ContextWrapper.
			assertEquals(PlaylistStatus.NOT_FOUND, call(managerClass == Audio538018_PlaylistManager.class ? "loadStatus" : "readStatus",
					new Class<?>[] { android.content.ContextWrapper.class }, app));

			// a damaged file ends in ERROR_LOADING
			OutputStream out = app.openFileOutput("damaged.json", Context.MODE_PRIVATE);
			// The JSON stops right after the items array opens, so parsing the file fails.
			out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
			out.close();
			Intent damaged = handle(load.putExtra(EXTRA + "FILENAME", "damaged.json"));
			assertEquals("ERROR_LOADING", damaged.getStringExtra(EXTRA + "STATUS"));
			assertEquals("ERROR_LOADING", status());

			// CANCEL arrives through onStartCommand on the main thread; a load after it ends cancelled
			manager.onStartCommand(intent("CANCEL"), 0, 1);
			Intent cancelled = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
			assertEquals(prefix + "broadcast.ERROR", cancelled.getAction());
			assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
			assertEquals("CANCELLED_LOADING", status());

			// an EXPAND queued before a CANCEL ends cancelled, with one error
			manager = Robolectric.buildService(managerClass).create().get();
			manager.onStartCommand(intent("CANCEL"), 0, 1);
			handle(expand);
			// Only one broadcast arrives: no PLAYLIST_SAVED follows, although the expand intent
			// still asks to save.
			assertEquals(1, received.size());
			assertEquals("CANCELLED_EXPANDING", status());
		} finally {
			// Cleaning up in finally keeps a failed assertion from leaving the player alive or the
			// receiver registered.
			player.destroy();
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
	}
}
