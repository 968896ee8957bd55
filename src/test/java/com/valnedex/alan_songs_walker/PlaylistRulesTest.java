/*
 * Tests Playlist navigation, shuffle, HTTP expansion and cancelling against a local HttpServer,
 * started before each test on a free loopback port. Two contexts serve fixed M3U and PLS bodies. A
 * third, /slow.m3u, counts down one latch when hit, then holds the exchange open until a second
 * latch is released or ten seconds pass, which lets the cancel test catch expansion mid-request.
 * stopServer releases that latch before stopping, so no handler thread stays blocked.
 */
package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules that playlist playback rests on: moving through a list, expansion over HTTP, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	private HttpServer server;
	private String base;
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One titled entry with a relative path, a blank line, then an absolute URL on another
		// host. The relative path is expected to resolve against the server base.
		serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,First remote\nfirst.ogg\n\nhttp://other.example.invalid/second.ogg\n");
		// The PLS entry is root-relative, so it resolves to base plus /third.ogg.
		serve("/list.pls", "[playlist]\nNumberOfEntries=1\nFile1=/third.ogg\nTitle1=Third remote\nVersion=2\n");
		server.createContext("/slow.m3u", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Counted down before blocking, so the test knows the expander is inside this
				// request before it cancels.
				requested.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void serve(String path, final String body) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes = body.getBytes("UTF-8");
				// The length given is the byte count, which sendResponseHeaders needs, not the
				// character count.
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}

	@After
	public void stopServer() {
		// Released first so the /slow.m3u handler returns at once instead of holding its thread
		// until the ten-second wait ends.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Three audio tracks, a, b and c, starting at index 0; callers pass a null shuffle mode when
	 * they want the given order.
	 */
	private static Playlist list(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
		expander.repeatMode = repeatMode;
		expander.shuffleMode = shuffleMode;
		return expander.expand(new String[] { "a.ogg", "b.ogg", "c.ogg" }, new String[] { "A", "B", "C" },
				new String[] { "", "", "" }, new String[] { "audio", "audio", "audio" }).build();
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		Playlist off = list(Playlist.RepeatMode.OFF, null);
		// With OFF from index 0, next gives b and then c; at the end it gives null and the index
		// stays at 2.
		assertEquals("b.ogg", off.next(Playlist.AdvanceMode.AUTOMATIC).uri);
		assertEquals("c.ogg", off.next(Playlist.AdvanceMode.MANUAL).uri);
		assertNull(off.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertEquals("a.ogg", off.previous().uri);

		Playlist one = list(Playlist.RepeatMode.ONE_TRACK, null);
		one.setCurrentIndex(2);
		// ONE_TRACK repeats the current track on an automatic advance, but a manual advance moves
		// on, wrapping from c to a.
		assertEquals("c.ogg", one.next(Playlist.AdvanceMode.AUTOMATIC).uri);
		assertEquals("a.ogg", one.next(Playlist.AdvanceMode.MANUAL).uri);

		Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, null);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: forward from c to a, then back from a to c.
		assertEquals("a.ogg", all.next(Playlist.AdvanceMode.AUTOMATIC).uri);
		assertEquals("c.ogg", all.previous().uri);
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist shuffled = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		shuffled.setCurrentIndex(1);
		// Shuffled from index 1. The loop collects every index reached by manual next until null,
		// and three distinct indices show no track was repeated or skipped.
		shuffled.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(shuffled.getCurrentIndex());
		while (shuffled.next(Playlist.AdvanceMode.MANUAL) != null) {
			played.add(shuffled.getCurrentIndex());
		}
		assertEquals(3, played.size());
		assertFalse(shuffled.hasSameOrder(list(Playlist.RepeatMode.OFF, null)));
		assertTrue(shuffled.hasSameOrder(shuffled));
	}

	@Test
	public void playlistEntriesAreExpandedOverHttp() {
		Application app = RuntimeEnvironment.getApplication();
		// Judged from each screen's track-type and file arrays: Audio553531's can be expanded,
		// Audio538018's cannot.
		assertTrue(Playlist.isExpandable(app, R.array.Audio553531_track_types, R.array.Audio553531_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio538018_track_types, R.array.Audio538018_track_files));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Screen/list";
		Playlist playlist = expander.expand(
				new String[] { "a.ogg", base + "/list.m3u", base + "/list.pls", base + "/missing.m3u", base + "/live" },
				new String[] { "Bundled", "M3U", "PLS", "Missing", "Live" }, new String[] { "", "", "", "", "" },
				new String[] { "audio", "playlist", "playlist", "playlist", "stream" }).build();
		assertEquals("Screen/list", playlist.id);
		assertEquals("Screen/list", playlist.audioFolder);
		// Five entries become six items: the M3U yields two, the PLS one, and the missing playlist
		// and the live stream stay single.
		assertEquals(6, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals(base + "/first.ogg", playlist.getTrackUri(1));
		assertEquals("First remote", playlist.getItem(1).title);
		assertEquals("http://other.example.invalid/second.ogg", playlist.getTrackUri(2));
		// The second M3U entry has no EXTINF line, so it takes the title of its playlist entry,
		// M3U.
		assertEquals("M3U", playlist.getItem(2).title);
		assertTrue(playlist.getItem(2).isCacheable());
		assertEquals(base + "/third.ogg", playlist.getTrackUri(3));
		assertEquals("Third remote", playlist.getItem(3).title);
		// a playlist entry that can't be read stays a plain item
		assertEquals(base + "/missing.m3u", playlist.getTrackUri(4));
		assertFalse(playlist.getItem(4).isCacheable());
		assertTrue(playlist.getItem(5).type.isLive());
		assertFalse(playlist.getItem(5).isCacheable());
	}

	@Test
	public void cancelStopsExpansionAndLoadFromAnotherThread() throws Exception {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				expander.expand(new String[] { base + "/slow.m3u", "b.ogg" }, new String[] { "Slow", "B" },
						new String[] { "", "" }, new String[] { "playlist", "audio" });
			}
		});
		worker.start();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// The worker is blocked inside the /slow.m3u request. Cancelling from this thread must let
		// it return, since join waits at most five seconds.
		assertTrue(expander.isRunning());
		expander.cancel();
		worker.join(5000);
		assertFalse(expander.isRunning());
		assertTrue(expander.isCancelled());
		assertEquals(1, expander.build().size());

		Application app = RuntimeEnvironment.getApplication();
		new Playlist.PlaylistLoader(list(Playlist.RepeatMode.OFF, null)).save(app, "cancel.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Setting CANCEL before load makes the load end cancelled, so getPlaylist gives null
		// although cancel.json exists.
		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		loader.load(app, "cancel.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.getPlaylist(app));
	}
}
