/*
 * Runs Audio553531 under Robolectric with a real AudioService, AudioCacheService and its playlist
 * manager, covering where its behavior departs from the other audio screen. A single local HTTP
 * server answers every path: paths ending in .m3u get the current m3u field, and any other path
 * gets a stream status body. A default ProxySelector routes only *.invalid hosts to that server.
 * After each action, deliver drains started services, handing the manager's and the player's
 * intents to their instances. Track-info lookups run on worker threads, so those tests poll with
 * await while idling the main looper.
 */
package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio553531 where its path differs from Audio538018's: its list is expanded through its manager
 * (a remote playlist entry), its track-info callbacks, its auto-play and blinker. The data's
 * placeholder hosts (*.invalid) reach a server on 127.0.0.1 through a proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio553531Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ProxySelector proxies;
	/**
	 * The remote playlist the server returns. Its two titled entries become tracks 4 and 5 of the
	 * six-row list, and tests replace it before a refresh.
	 */
	private String m3u = "#EXTM3U\n#EXTINF:-1,Remote one\none.ogg\n#EXTINF:-1,Remote two\ntwo.ogg\n";
	private AudioService service;
	private Audio553531_PlaylistManager manager;
	private AudioCacheService cache;
	private ActivityController<Audio553531> controller;
	private Audio553531 screen;

	@Before
	public void setUp() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any path not ending in .m3u, such as a stream's status request, gets the same body,
			// whose last field is the song title.
			byte[] body = (path.endsWith(".m3u") ? m3u : "<body>3,1,10,100,2,128,Night song</body>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// Keeps the previous default so tearDown can restore it.
		proxies = ProxySelector.getDefault();
		final Proxy local = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Hosts under .invalid go to the local server through an HTTP proxy; every other
				// host connects directly.
				return Collections.singletonList(uri.getHost().endsWith(".invalid") ? local : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		// Created once per test and driven directly, without a controller.
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		startCache();
		// deliver hands the manager's intents to this instance.
		manager = Robolectric.buildService(Audio553531_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(proxies);
		server.stop(0);
		// Clears the cache map registration the way startCache does before each new service, so
		// the next cache service reads its index from its file.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	/** A new cache service, as in a new process: its index is read again from its file. */
	private void startCache() {
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// The new instance replaces the earlier binding for the cache intent, so a screen opened
		// afterwards binds to it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen as the dashboard does and lets it load or expand its list. */
	private Audio553531 open(Intent intent) {
		controller = Robolectric.buildActivity(Audio553531.class, intent).setup();
		screen = controller.get();
		deliver();
		return screen;
	}

	/**
	 * Runs the intents the screen and the services sent: the manager's on its worker, the player's
	 * on the service, the cache's downloader, loader and saver as the system runs them.
	 */
	private void deliver() {
		idle();
		// idle() is the loop's update step, so whatever each delivery posts runs before the next
		// started service is taken.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String target = intent.getComponent().getClassName();
			if (target.equals(Audio553531_PlaylistManager.class.getName())) {
				// The manager's intent runs synchronously on the test thread.
				manager.onHandleIntent(intent);
			} else if (target.equals(AudioService.class.getName())) {
				// Every player start is given start id 1.
				service.onStartCommand(intent, 0, 1);
			} else if (!target.equals(AudioCacheService.class.getName())) {
				AudioCacheServiceTest.runIntentService(intent);
			}
		}
	}

	/** Long-presses the row and picks the entry of the group (the action) from its context menu. */
	private void pick(int group, int index) {
		// The long press shows the context menu as a dialog whose list holds the MenuItems. Note
		// the argument order: group first, then row.
		screen.recyclerView.getChildAt(index).performLongClick();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
				// Clicking the list entry invokes that menu item.
				entries.performItemClick(null, i, i);
				return;
			}
		}
		fail("no entry of group " + group);
	}

	/** Lets the lookups' worker threads and the main thread run until done holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so
		// results posted by the workers get handled.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Waits for the track-info dialog and returns the text of one of its views, "" when hidden. */
	private String info(int id) throws InterruptedException {
		// Waits for the screen's showingTrackInfo flag before reading the latest dialog.
		await(() -> screen.showingTrackInfo);
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/**
	 * Closes the track-info dialog as the back key does. Robolectric's showDialog prepares a dialog
	 * only when it creates it, so the closed one is dropped for the next request.
	 */
	private void closeInfo() {
		ShadowDialog.getLatestDialog().cancel();
		screen.removeDialog(2);
		idle();
	}

	@Test
	public void listIsExpandedByItsManagerAndRefreshSpinsUntilTheNewListArrives() {
		open(new Intent());
		Playlist list = Audio553531_PlaylistManager.getCurrentPlaylist();
		// two chimes, the remote file, the live stream, and the remote playlist's two tracks
		assertEquals(6, list.size());
		assertEquals("Remote two", list.getItem(5).title);
		// The adapter shows all six tracks.
		assertEquals(6, screen.recyclerView.getAdapter().getItemCount());
		assertSame(list, service.getPlaylist());
		// a fresh launch plays the first track
		assertEquals(AudioService.State.Playing, service.getState());
		assertSame(list.getItem(0), service.getCurrentItem());

		// One untitled entry replaces the two remote tracks, so the list shrinks from 6 to 5.
		m3u = "#EXTM3U\nthree.ogg\n";
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
		// The refresh item's action view stays expanded until deliver brings the manager's new
		// list.
		assertTrue(refresh.isActionViewExpanded());
		deliver();
		assertFalse(refresh.isActionViewExpanded());
		Playlist refreshed = Audio553531_PlaylistManager.getCurrentPlaylist();
		assertNotSame(list, refreshed);
		assertEquals(5, refreshed.size());
		assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
		// The service is handed the new list object and keeps playing.
		assertSame(refreshed, service.getPlaylist());
		assertEquals(AudioService.State.Playing, service.getState());

		// a remote playlist that can't be read stays one plain entry
		server.stop(0);
		// With the server down, the playlist entry can't be expanded.
		menu.performIdentifierAction(R.id.refresh, 0);
		deliver();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, service.getPlaylist().size());
		// The unexpanded entry keeps its own title at index 4, so there are still five rows.
		assertEquals("Sample playlist", service.getPlaylist().getItem(4).title);
	}

	private String rowState(int index) {
		return ((TextView) screen.recyclerView.getChildAt(index).findViewById(R.id.row_state)).getText().toString();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		deliver();
	}

	@Test
	public void playingTrackKeepsItsPlaceWhenTheScreenIsRecreated() {
		open(new Intent());
		// Row 4 is the remote playlist's first track.
		screen.recyclerView.getChildAt(4).performClick();
		deliver();
		controller.recreate();
		screen = controller.get();
		deliver();
		assertEquals(4, service.getPlaylist().getCurrentIndex());
		assertEquals("Playing", rowState(4));
		tap(R.id.pause);
		tap(R.id.play);
		// Pause then play resumes the same track.
		assertEquals("Remote one", service.getCurrentItem().title);
		tap(R.id.next);
		assertEquals("Remote two", service.getCurrentItem().title);
	}

	@Test
	public void refreshThatMovesThePlayingTrackKeepsPlayingIt() {
		open(new Intent());
		// Row 5 is Remote two.
		screen.recyclerView.getChildAt(5).performClick();
		deliver();
		// The reversed order moves Remote two to index 4.
		m3u = "#EXTM3U\n#EXTINF:-1,Remote two\ntwo.ogg\n#EXTINF:-1,Remote one\none.ogg\n";
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		deliver();
		// The current index follows the track to its new place, and next then reaches Remote one
		// at index 5.
		assertEquals(4, service.getPlaylist().getCurrentIndex());
		assertEquals("Playing", rowState(4));
		tap(R.id.next);
		assertEquals("Remote one", service.getCurrentItem().title);
	}

	private String cacheState(int index) {
		return ((TextView) screen.recyclerView.getChildAt(index).findViewById(R.id.row_cache_state)).getText().toString();
	}

	@Test
	public void rowFollowsTheCacheThroughADownloadADeleteAndAnError() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open(new Intent().putExtra("fromNotification", true));
		// Group 12 queues a download of row 2.
		pick(12, 2);
		idle();
		// Until deliver runs the downloader, the item is QUEUED.
		assertEquals("Waiting to download", cacheState(2));
		deliver();
		assertEquals("Saved for offline", cacheState(2));
		pick(19, 2);
		deliver();
		// After the delete, the adapter's null cache text shows as an empty TextView.
		assertEquals("", cacheState(2));
		server.stop(0);
		pick(12, 2);
		deliver();
		// With the server stopped, the download ends in ERROR.
		assertEquals("Download failed", cacheState(2));
	}

	@Test
	public void copyRemovedWhileTheAppWasClosedIsNotShownAsSaved() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open(new Intent().putExtra("fromNotification", true));
		pick(12, 2);
		deliver();
		String url = service.getPlaylist().getItem(2).uri;
		File copy = new File(cache.getCacheItem(url).path);
		controller.pause().stop().destroy();
		// Destroying the cache service and deleting its copy leaves the index file naming a file
		// that is gone; startCache then reads that index again.
		cache.onDestroy();
		assertTrue(copy.delete());
		startCache();
		open(new Intent().putExtra("fromNotification", true));
		// The reread index no longer marks the item as downloaded, so the row shows no cache
		// state.
		assertFalse(cache.getCacheItem(url).downloaded);
		assertEquals("", cacheState(2));
	}

	@Test
	public void autoPlayDoesNotInterruptPlayback() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio538018/playlist_3";
		Playlist other = expander.fromResources(app, R.array.Audio538018_track_files, R.array.Audio538018_track_titles,
				R.array.Audio538018_track_descriptions, R.array.Audio538018_track_types).build();
		service.setPlaylist(other);
		// Plays the other list's second track through the service's play action with the track
		// index extra.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.valnedex.alan_songs_walker.extra.TRACK_INDEX", 1), 0, 1);
		idle();
		assertEquals(AudioService.State.Playing, service.getState());

		open(new Intent());
		assertEquals(6, Audio553531_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(AudioService.State.Playing, service.getState());
		assertSame(other, service.getPlaylist());
		// The screen still expands its own six-track list, but the service keeps the other list
		// and the same item.
		assertSame(other.getItem(1), service.getCurrentItem());
	}

	@Test
	public void currentTimeBlinksWhilePaused() {
		open(new Intent());
		View time = screen.findViewById(R.id.time_current);
		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertEquals(AudioService.State.Paused, service.getState());
		// After one more Blinker.INTERVAL_MS, the time must be in the opposite visibility state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Blinker.INTERVAL_MS));
		int first = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Blinker.INTERVAL_MS));
		assertTrue(first != time.getVisibility());

		screen.findViewById(R.id.play).performClick();
		deliver();
		assertEquals(AudioService.State.Playing, service.getState());
		// Once playing, the time is still visible three intervals later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Blinker.INTERVAL_MS));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamAndOfABundledFile() throws InterruptedException {
		open(new Intent().putExtra("fromNotification", true));
		// Group 6 on row 3 asks for the live stream's info.
		pick(6, 3);
		// The stream's title and the song title from the status body are joined by two line
		// separators.
		assertEquals("Live sample stream" + System.lineSeparator() + System.lineSeparator() + "Night song", info(R.id.title_text));
		assertTrue(info(R.id.shoutcast_text).contains("128"));
		closeInfo();
		pick(6, 0);
		assertEquals("Chime one", info(R.id.title_text));
		assertEquals("A bundled chime", info(R.id.description_text));
	}

	@Test
	public void trackInfoFailuresLeaveTheScreenRight() throws InterruptedException {
		open(new Intent().putExtra("fromNotification", true));
		server.stop(0);
		pick(6, 3);
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// No dialog with id 3 was shown, and the failed address was kept in lastBadHtml.
		assertNull(shadowOf(screen).getDialogById(3));
		Playlist list = service.getPlaylist();
		assertEquals(list.getItem(3).uri, screen.lastBadHtml);
		// the address that failed is not asked again: its info shows without the server's status
		pick(6, 3);
		// Shown without asking the server, so there is no status text.
		assertEquals("Live sample stream", info(R.id.title_text));
		assertEquals("", info(R.id.shoutcast_text));
		closeInfo();
		// a bundled file that can't be opened shows its title and description only
		list.getItem(1).uri = "missing.ogg";
		pick(6, 1);
		assertEquals("Chime two", info(R.id.title_text));
		assertEquals("", info(R.id.artist_text));
		assertEquals("Another bundled chime", info(R.id.description_text));
	}
}
