/*
 * Drives AudioCacheService in Robolectric against a loopback HTTP server with four paths: a small
 * track, an HTML page, a 500 error, and a large response that stalls until a latch opens. A local
 * broadcast receiver records every cache broadcast and the status names they carry. The tests
 * check those records along with the service's cache entries and the files on disk. bind()
 * recreates the service and selects the cache files, and settle() runs the intent services the
 * cache service started on the test thread, so queued downloads finish before assertions. tearDown
 * clears the static cache-map registry for the three file names the tests use.
 */
package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** AudioCacheService bound and driven as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action, broadcast and extra name the tests build.
	 */
	private static final String P = "com.valnedex.alan_songs_walker.";
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Filled in setUp with a repeating byte pattern, so byte-for-byte checks catch a wrong or
	 * shifted copy, not only a wrong length.
	 */
	private static final byte[] TRACK = new byte[3000];
	/**
	 * 3 MiB, or 3,145,728 bytes: /long.ogg sends all but its last 1024 bytes, which leaves the
	 * download unfinished but well under way.
	 */
	private static final int BIG = 3 * 1024 * 1024;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<String> states = new ArrayList<>();
	/**
	 * Holds the /long.ogg handler before its last 1024 bytes; it is counted down by the cancel
	 * test and again in tearDown, so no handler thread stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Keeps every broadcast in arrival order; STATUS_CHANGE broadcasts also add their status extra
	 * to states, which tests compare as a whole sequence.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				states.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
	};
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Each byte is its index modulo 256; for example, index 300 holds 44.
		for (int i = 0; i < TRACK.length; i++) {
			TRACK[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.ogg", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
			exchange.sendResponseHeaders(200, TRACK.length);
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		server.createContext("/page.ogg", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// The declared length matches the 6-byte body, so only the HTML content type sets this
			// response apart from a track.
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes());
			exchange.close();
		});
		server.createContext("/broken.ogg", exchange -> {
			// Length -1 sends the 500 status with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.createContext("/long.ogg", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
			// The announced length BIG is what the progress test expects as the notification's
			// maximum.
			exchange.sendResponseHeaders(200, BIG);
			OutputStream out = exchange.getResponseBody();
			try {
				out.write(new byte[BIG - 1024]);
				out.flush();
				// Blocks with 1024 bytes still owed, so the client sees partial progress until
				// release opens.
				release.await();
				out.write(new byte[1024]);
			} catch (Exception e) {
				// the client went away
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE",
				"DELETED", "ERROR", "CANCELLED", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		bind();
	}

	@After
	public void tearDown() {
		// Opened first, so a /long.ogg handler that is still waiting can finish before the server
		// stops.
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		controller.destroy();
		AudioCacheService.registerCacheMap(CACHE_FILE, null);
		AudioCacheService.registerCacheMap("Audio538018_cache.dat", null);
		AudioCacheService.registerCacheMap("other.dat", null);
		server.stop(0);
	}

	/** Binds the service as the screens' cacheConnection does and picks the same cache files. */
	private void bind() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind is called directly and the service is taken back from the binder's reference, so
		// the test holds the very instance a bound screen would use.
		ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
		service = (AudioCacheService) binder.serviceRef.get();
		service.setCurrentFilename(CACHE_FILE);
		service.mergeAndDelete("Audio538018_cache.dat");
		// Runs any intent services that the file choice and the merge started, and delivers their
		// broadcasts before a test begins.
		settle();
	}

	/** Sends an intent as the screens send it when the service isn't bound. */
	private void send(String action, String url) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// Calls onStartCommand directly with start id 1 instead of starting the service, then
		// settles so the request has run before send returns.
		service.onStartCommand(intent.putExtra(P + "extra.FROM_URI", url), 0, 1);
		settle();
	}

	/** Runs the services that the cache service started (as the system would) and delivers broadcasts. */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Loops until no started service is left, since a service run here can start further ones;
		// idling after each run delivers what it broadcast.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// Starts of AudioService are taken off the queue without being run.
			if (!name.equals(AudioService.class.getName())) {
				runIntentService(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Handles the intent on this thread as the intent service it names does on its worker. */
	static void runIntentService(Intent intent) {
		try {
			// asSubclass throws ClassCastException for a class that is not an IntentService;
			// handleIntent runs onHandleIntent synchronously.
			Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
					.asSubclass(IntentService.class), intent).create().handleIntent();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each time so
		// results posted from background threads arrive; the final assert fails if the condition
		// never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private Intent last(String action) {
		// Keeps the latest matching broadcast, so the result is null when none was sent.
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
				found = intent;
			}
		}
		return found;
	}

	private String download() {
		String url = base + "track.ogg";
		send("DOWNLOAD", url);
		return url;
	}

	@Test
	public void downloadsRemoteTrackIntoCache() throws Exception {
		String url = download();
		// The status sequence shows the request passed through the queue to the downloader and
		// back.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
		CacheItem item = service.getCacheItem(url);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);
		assertEquals(item.path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(item.path).toPath()));
		// the screens look the copy up by the entry's file name
		assertEquals(item.path, service.getCachePath(item.filename));
	}

	@Test
	public void audioServicePlaysTheCachedCopy() throws Exception {
		String url = download();
		List<DataSource> played = new ArrayList<>();
		// Records every data source the player opens and reports a 1000 ms track, so preparation
		// succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		player.get().setPlaylist(new Playlist(List.of(new AudioItem(url, "Remote", "", AudioItem.Type.AUDIO))));
		Intent play = new Intent(player.get().getPlayAction(), null, app, AudioService.class);
		player.withIntent(play.putExtra(P + "extra.TRACK_INDEX", 0)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one source, the cached file's path, shows the player never opened the URL
		// itself.
		assertEquals(List.of(DataSource.toDataSource(service.getCachePath(url))), played);
		assertFalse(player.get().isStreaming());
		player.destroy();
	}

	@Test
	public void cachedCopyIsReusedThenDeleted() throws Exception {
		String url = download();
		String path = service.getCachePath(url);
		// For a cached URL the request returns true without starting any service; the answer
		// arrives only as an ALREADY_IN_CACHE broadcast after settle.
		assertTrue(service.requestDownload(url, false, true, null));
		assertNull(shadowOf(app).peekNextStartedService());
		settle();
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
		assertTrue(shadowOf(service).isForegroundStopped());

		send("DELETE", url);
		// The DELETED broadcast is polled for rather than assumed to have arrived after settle.
		await(() -> last("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(service.hasCachedFile(url));
		// Deletion removes the file but keeps the URL's entry in the map.
		assertTrue(service.isTracked(url));
	}

	@Test
	public void cancelThatComesBeforeTheDownloadRunsReportsNoError() {
		String url = base + "track.ogg";
		broadcasts.clear();
		// The cancel comes while the download request is still only queued; settle then runs it,
		// and the test expects no ERROR broadcast and a finished download.
		assertTrue(service.download(url));
		service.cancelDownload(url);
		settle();
		assertNull(last("ERROR"));
		assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(url).state);
	}

	@Test
	public void entriesGatheredBeforeTheFirstCacheFileIsChosenAreKept() {
		// Recreated without bind, so no cache file has been chosen when download is called.
		controller.destroy();
		AudioCacheService.registerCacheMap(CACHE_FILE, null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		String url = base + "track.ogg";
		assertTrue(service.download(url));
		service.setCurrentFilename(CACHE_FILE);
		assertTrue(service.isTracked(url));
	}

	@Test
	public void cacheSurvivesRestartOfTheService() throws Exception {
		String url = download();
		assertEquals(CACHE_FILE, last("SAVED").getStringExtra(P + "extra.FILENAME"));
		String path = service.getCachePath(url);
		controller.destroy();
		// a new process starts with an empty registry
		AudioCacheService.registerCacheMap(CACHE_FILE, null);
		bind();
		assertEquals(CACHE_FILE, last("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.hasCachedFile(url));
		assertEquals(path, service.getCachePath(url));
		assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(url).state);
	}

	@Test
	public void oldScreenCacheIsMergedAndDeleted() throws Exception {
		controller.destroy();
		AudioCacheService.registerCacheMap(CACHE_FILE, null);
		app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();
		String url = base + "track.ogg";
		File copy = new File(app.getFilesDir(), "copy.ogg");
		Files.write(copy.toPath(), TRACK);
		// An old map marks the URL cached at copy.ogg and is written to Audio538018_cache.dat,
		// where bind's mergeAndDelete finds it.
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		old.setPath(url, copy.getPath());
		old.setCached(url, true);
		File oldFile = app.getFileStreamPath("Audio538018_cache.dat");
		old.write(oldFile);
		bind();
		// The old file's removal is polled for; the merged entry keeps the old path, and the old
		// name leaves the registry.
		await(() -> !oldFile.exists());
		assertTrue(service.hasCachedFile(url));
		assertEquals(copy.getPath(), service.getCachePath(url));
		assertNull(AudioCacheService.getCacheMap("Audio538018_cache.dat"));
	}

	@Test
	public void downloadOfAnEarlierCacheFileIsRecordedInIt() throws Exception {
		String url = base + "track.ogg";
		assertTrue(service.download(url));
		// The downloader's start is taken off the queue while CACHE_FILE is current, and only runs
		// after the switch to other.dat.
		Intent request = shadowOf(app).getNextStartedService();
		service.setCurrentFilename("other.dat");
		settle();
		// The result must land in CACHE_FILE on disk, not in the current map, while DOWNLOADED
		// still names the URL.
		Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
		settle();
		assertFalse(service.isTracked(url));
		assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		assertTrue(AudioCacheMap.read(app.getFileStreamPath(CACHE_FILE)).isCached(url));
	}

	@Test
	public void runningDownloadShowsProgressAndCanBeCancelled() throws Exception {
		String url = base + "long.ogg";
		assertTrue(service.download(url));
		Intent request = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Progress above 0 shows bytes were counted, while the server's stall keeps the count
		// below the 3,145,728-byte maximum.
		await(() -> shadowOf(manager).getNotification(R.id.audio_download_notification)
				.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
		assertEquals(BIG, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(CacheItem.State.DOWNLOADING, service.getCacheItem(url).state);

		service.cancelDownload(url);
		// The cancel starts the downloader again; that start is delivered with start id 2 while
		// the first download is still blocked.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		downloader.destroy();
		// Releasing the server lets the blocked read end, so the partial file can be removed.
		release.countDown();
		File file = new File(service.getCachePath(url));
		await(() -> !file.exists());
		assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(url).state);
		assertFalse(service.hasCachedFile(url));
	}

	@Test
	public void refusedContentTypeAndServerErrorEndInErrors() {
		for (String name : new String[] {"page.ogg", "broken.ogg"}) {
			String url = base + name;
			send("DOWNLOAD", url);
			assertEquals(CacheItem.State.ERROR, service.getCacheItem(url).state);
			assertFalse(new File(service.getCachePath(url)).exists());
		}
		List<String> messages = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("ERROR")) {
				messages.add(intent.getStringExtra(P + "extra.FILE"));
			}
		}
		// The last two ERROR broadcasts follow the loop's order: the content-type refusal first,
		// then the HTTP status.
		assertTrue(messages.toString(), messages.get(messages.size() - 2).contains("text/html"));
		assertTrue(messages.toString(), messages.get(messages.size() - 1).contains("HTTP 500"));
	}
}
