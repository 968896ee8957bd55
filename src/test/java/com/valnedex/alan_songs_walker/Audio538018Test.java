/*
 * Drives the Audio538018 screen end to end under Robolectric, against real AudioService and
 * AudioCacheService instances. AsyncTasks run inline, and every media source reports a length of
 * two seconds. Each test launches the screen and calls settle after every action, so the main
 * looper drains and each service start is delivered in turn. Rows, dialogs, menus and toasts are
 * read back through small helpers, and context menu entries are picked by group id. A local HTTP
 * server supplies a remote file and a stream status page, and the tests control the page's reply
 * and count its hits.
 */
package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio538018 opened as the dashboard opens it, with the player and cache services bound and every
 * service it starts run as the system would; remote tracks come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio538018Test {
	/**
	 * Package prefix of the broadcast action names that the tests send and listen for.
	 */
	private static final String P = "com.valnedex.alan_songs_walker.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio538018> screen;
	private Audio538018 activity;
	private HttpServer server;
	private String base;
	/**
	 * Reply of the status page. It is volatile because the server's handler thread reads it while
	 * the test thread changes it between requests.
	 */
	private volatile String status = "";
	/**
	 * Counts status page requests, which arrive on the server thread, so a test can tell whether a
	 * lookup reached the server.
	 */
	private final AtomicInteger statusHits = new AtomicInteger();
	/**
	 * Last start id handed out. It is incremented before each delivery, so every start gets a new,
	 * increasing id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Runs each AsyncTask's background work inline on the calling thread, so a lookup or
		// download has finished by the time the action that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every source reports 2000 ms and no delay. That is why a track's total time shows as
		// 0:02 and a seek to 1000 shows 0:01.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		player = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// bindService to AudioService's component now returns the created player's binder, so the
		// screen talks to the same instance the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.get().onBind(null));
		// The cache binder is registered for this exact intent. Because this intent has no action,
		// settle skips action-less starts of the cache service.
		Intent cacheBind = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheBind));

		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.ogg", exchange -> {
			// Sends a fixed 3000-byte body, the length the downloaded copy is later checked
			// against.
			exchange.sendResponseHeaders(200, 3000);
			exchange.getResponseBody().write(new byte[3000]);
			exchange.close();
		});
		server.createContext("/7.html", exchange -> {
			// The counter is raised before replying, so requests whose body the client can't use
			// are still counted.
			statusHits.incrementAndGet();
			byte[] body = status.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		// Closes the screen before destroying the services. The server then stops without waiting
		// for open exchanges.
		screen.pause().stop().destroy();
		player.destroy();
		cache.destroy();
		server.stop(0);
	}

	private void launch() {
		launch(new Intent(app, Audio538018.class)); // as the dashboard's Navigator opens a screen
	}

	private void launch(Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible; only
		// then are its services settled.
		screen = Robolectric.buildActivity(Audio538018.class, intent).setup();
		activity = screen.get();
		settle();
	}

	/** Runs what the screen and the services started, as the system would, and the main loop. */
	private void settle() {
		// This first idle runs whatever the launch or action posted. The loop then delivers
		// started services one at a time and idles after each, so starts they request are handled
		// in the same call.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				// The player receives its start through its controller with the intent attached,
				// the way the system calls onStartCommand.
				player.withIntent(intent).startCommand(0, ++startId);
			} else if (name.equals(AudioCacheService.class.getName())) {
				if (intent.getAction() != null) { // not the bind
					// Action-carrying starts go straight to the cache instance that already
					// exists.
					cache.get().onStartCommand(intent, 0, ++startId);
				}
			} else {
				// Any other started service is run through the cache service test's helper.
				AudioCacheServiceTest.runIntentService(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The playlist manager reports a list, as after loading a saved one. */
	private void loadList(String[] files, String[] titles, String[] types) {
		// Builds a list the way the playlist manager does. The titles are passed both as titles
		// and as descriptions.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio538018/playlist_3";
		Audio538018_PlaylistManager.setCurrentPlaylist(expander.expand(files, titles, titles, types).build());
		// An intent with a category matches only filters that list that category, so the screen's
		// receiver must include the default category to get this report.
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(P + "Audio538018.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		settle();
	}

	private View row(int index) {
		// Returns the recycler's child at this index among its laid-out rows.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	private ContextMenuBuilder rowMenu(int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Builds the row's context menu through its OnCreateContextMenuListener, as a long press
		// would: the screen's entries first, then the adapter's track actions.
		row(index).createContextMenu(menu);
		return menu;
	}

	private List<Integer> groups(int index) {
		List<Integer> groups = new ArrayList<Integer>();
		ContextMenuBuilder menu = rowMenu(index);
		for (int i = 0; i < menu.size(); i++) {
			// Group ids in the order the entries were added.
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Long-presses the row and picks its context menu entry of the group. */
	private void pick(int index, int group) {
		ContextMenuBuilder menu = rowMenu(index);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				// onContextItemSelected must report the pick as handled, or the assertion fails
				// here.
				assertTrue(activity.onContextItemSelected(menu.getItem(i)));
				settle();
				return;
			}
		}
		// Reached when the row's menu has no entry of that group, for example pause (16) on a
		// track that is not playing.
		throw new AssertionError("no entry of group " + group + " on row " + index);
	}

	private void choose(int menuItemId) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Prepared first so the items' checked state matches the current player state, as the
		// framework does before showing the menu.
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(menuItemId));
		settle();
	}

	/** Asks for the row's track info. Robolectric's showDialog prepares a managed dialog only when it
	 * creates it, so the info dialog of an earlier request is removed first. */
	private void info(int index) {
		activity.removeDialog(2);
		// Group 6 opens the track-info dialog, as the info tests show by reading that dialog.
		pick(index, 6);
	}

	private String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden view reads as null, so a tag the file lacks is asserted as null rather than as
		// empty text.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void listsTracksAndMarksThePlayingOne() {
		// AutoPlayTrack 2 starts the third row, so only that row shows a state. The adapter gives
		// other rows a null state text, and its setText hides them.
		launch(new Intent(app, Audio538018.class).putExtra("AutoPlayTrack", 2));
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("A 440 Hz tone, bundled with the app", text(row(1), R.id.row_description));
		assertEquals("High tone", text(row(2), R.id.row_title));
		assertEquals("Playing", text(row(2), R.id.row_state));
		assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStop() {
		launch();
		AudioService service = player.get();
		assertEquals("Low tone", shown(R.id.track_title)); // a fresh launch plays the first track
		row(1).performClick();
		settle();
		assertEquals("Middle tone", shown(R.id.track_title));
		// 2000 ms from the media provider formats as 0:02. While playing, the play button is gone.
		assertEquals("0:02", shown(R.id.time_total));
		assertEquals(View.GONE, visibility(R.id.play));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// the current time blinks while paused
		int before = visibility(R.id.time_current);
		// After 500 ms of main-looper time, the paused current time must have changed visibility.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(before, visibility(R.id.time_current));

		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		click(R.id.next);
		assertEquals("High tone", shown(R.id.track_title));
		click(R.id.prev);
		// prev from High tone goes back to Middle tone. This is checked through the service's
		// now-playing text.
		assertEquals("Middle tone", service.getNowPlayingText());

		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser true marks this as the user's drag, and the service ends up at 1000 ms, shown
		// as 0:01.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		settle();
		assertEquals(1000, service.getCurrentPosition());
		assertEquals("0:01", shown(R.id.time_current));

		choose(R.id.stop);
		// Stopping through the options menu makes the play button visible again.
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void theSameListReportedAgainKeepsThePlayingTrack() {
		launch();
		row(1).performClick();
		settle();
		// The same three files and titles as the bundled list, so row 1 stays current and next
		// still moves on to the third track.
		loadList(new String[] {"tone1.ogg", "tone2.ogg", "tone3.ogg"},
				new String[] {"Low tone", "Middle tone", "High tone"}, new String[] {"audio", "audio", "audio"});
		assertEquals("Playing", text(row(1), R.id.row_state));
		click(R.id.next);
		assertEquals("High tone", player.get().getNowPlayingText());
	}

	@Test
	public void reopeningTheScreenLeavesPlaybackAlone() {
		launch();
		row(2).performClick();
		settle();
		// Closing the screen does not stop the player. The new screen binds to the same service
		// and finds it still playing the high tone.
		screen.pause().stop().destroy();
		launch();
		assertTrue(player.get().isPlaying());
		assertEquals("High tone", player.get().getNowPlayingText());
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRow() {
		launch();
		String[] files = new String[40];
		String[] types = new String[40];
		Arrays.fill(files, "tone1.ogg");
		Arrays.fill(types, "audio");
		// Forty rows of the low tone, with the high tone far down at index 35. The file names
		// double as titles.
		files[35] = "tone3.ogg";
		loadList(files, files, types);
		row(35).performClick();
		settle();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.scrollTo(0, 0);
		choose(R.id.goto_current_track);
		// The row must lie fully inside the visible span: its top at or below scrollY, and its
		// bottom at or above scrollY plus the list height.
		assertTrue(row(35).getTop() >= list.getScrollY());
		assertTrue(row(35).getBottom() <= list.getScrollY() + list.getHeight());
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
		launch();
		// The indicators cycle the modes. The first repeat tap gives one track (its toast is
		// checked), and the second gives all tracks.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());

		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		choose(R.id.repeat_mode_single);
		choose(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());

		// a new screen starts with the kept modes
		screen.pause().stop().destroy();
		launch();
		// The new screen's options menu must show the modes the service kept.
		activity.onPrepareOptionsMenu(menu = shadowOf(activity).getOptionsMenu());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void trackInfoOfBundledFileAndPlayerSurviveRecreate() {
		launch();
		// The low tone is bundled and has no artist tag, so the artist view is hidden and reads as
		// null.
		pick(0, 6);
		assertEquals("Low tone", dialogText(R.id.title_text));
		assertEquals("A 330 Hz tone, bundled with the app", dialogText(R.id.description_text));
		assertEquals(null, dialogText(R.id.artist_text));

		// recreate destroys and rebuilds the activity. The managed dialog comes back with the same
		// track, and the player keeps playing.
		screen.recreate();
		activity = screen.get();
		settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Low tone", dialogText(R.id.title_text));
		assertEquals("Low tone", shown(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertTrue(player.get().isPlaying());
	}

	@Test
	public void trackInfoOfRemoteFileAndStreamWithItsFailures() {
		// The metadata shadow answers for this exact URL, which gives the remote file an artist
		// tag.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "song.ogg"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		launch();
		loadList(new String[] {base + "song.ogg", base + "live", "missing.ogg"},
				new String[] {"Remote song", "Radio", "Lost tone"}, new String[] {"audio", "stream", "audio"});
		info(0);
		assertEquals("Test Artist", dialogText(R.id.artist_text));

		// The status line's fields map as the assertions below show: listeners 3, unique 2, peak
		// 10, maximum 100, bitrate 128. The song title comes last and is appended to the stream's
		// own title after a blank line.
		status = "<html><body>3,1,10,100,2,128,Walking Tune</body></html>";
		info(1);
		assertEquals("Radio\n\nWalking Tune", dialogText(R.id.title_text));
		assertEquals("The stream is online.\nListeners: 3 (2 unique)\nPeak listeners: 10\n"
				+ "Maximum listeners: 100\nBitrate: 128 kbps", dialogText(R.id.shoutcast_text));

		// a server that answers no status gives the bare info, and its address is not asked again
		status = "busy";
		// With no status line in the reply, only the stream's own title is shown.
		info(1);
		assertEquals("Radio", dialogText(R.id.title_text));
		assertEquals(null, dialogText(R.id.shoutcast_text));
		info(1);
		// Three lookups of the stream make two hits: the first two reach the page, and the third
		// is never sent after the busy reply.
		assertEquals(2, statusHits.get());
		assertEquals("Radio", dialogText(R.id.title_text));

		// a bundled file that can't be opened
		info(2);
		// Only the playlist's title shows, and the artist view is hidden.
		assertEquals("Lost tone", dialogText(R.id.title_text));
		assertEquals(null, dialogText(R.id.artist_text));
	}

	/** The media store's part in setting a sound: it keeps the entry and tells its type. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Every inserted entry, in order. Its 1-based position is the last path segment of the URI
		 * that insert returns.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The first insert returns the given URI with 1 appended, and getType then reads
			// rows.get(0) for it.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public String getType(Uri uri) {
			// A URI whose last segment is not a number that insert handed out throws here instead
			// of returning a type.
			return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Query returns no cursor, and update and delete change nothing.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void setsAlarmSoundAfterThePermissionSteps() {
		// Registered under the MediaStore authority, so the app's inserts into the media store
		// reach this provider.
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState("mounted");
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Writing system settings is refused at first, so the screen has to go through the
		// settings permission step.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		final List<String> results = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
		filter.addAction(P + "SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
		launch();
		// Group 3 starts setting the row's track as the alarm sound.
		pick(0, 3);

		// the system settings screen grants writing settings
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button started the manage-write-settings screen for a result. The grant is
		// set before that result is delivered.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Delivering RESULT_OK moves the screen on to requesting storage permission, which is
		// checked next.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// then the storage permission
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The shadow records the permission request without answering it, so the grant is
		// delivered by hand.
		activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		settle();

		// Exactly one broadcast, the success one; an ERROR broadcast would also have been
		// recorded.
		assertEquals(Arrays.asList(P + "SetRingtoneService.RINGTONE_SET"), results);
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		// The alarm setting holds the URI that MediaProvider.insert returned, so its last segment
		// leads back to the stored row.
		ContentValues entry = media.rows.get(Integer.parseInt(alarm.getLastPathSegment()) - 1);
		assertEquals("Low tone", entry.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(Boolean.TRUE, entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// The DATA column names the saved copy, which must exist with the expected length.
		assertEquals(4062, new File(entry.getAsString(MediaStore.MediaColumns.DATA)).length());
	}

	@Test
	public void soundRefusesLiveStreamAndMissingStorage() {
		// Storage permission is granted up front, so each pick's toast comes from the stream or
		// storage check.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		loadList(new String[] {base + "live"}, new String[] {"Radio"}, new String[] {"stream"});
		ShadowEnvironment.setExternalStorageState("mounted");
		// Group 2 asks to set the stream as the notification sound and is refused with a toast.
		pick(0, 2);
		assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState("removed");
		// Group 1 with storage removed is refused for lack of storage.
		pick(0, 1);
		assertEquals("No storage is available to save the ringtone.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTrackAndWhatIsPlaying() {
		launch();
		// Group 4 shares the row's track as plain text.
		pick(1, 4);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Middle tone", send.getStringExtra(Intent.EXTRA_TEXT));
		// The options menu's share names what the player is playing. Here that is the first track,
		// which a fresh launch plays.
		choose(R.id.share);
		assertEquals("Listening to Low tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void remoteTrackDownloadsPlaysFromCacheAndIsDeleted() {
		String url = base + "song.ogg";
		launch();
		// Stopped first, so the remote track is not playing and the adapter offers plain play
		// (group 14).
		choose(R.id.stop);
		loadList(new String[] {url}, new String[] {"Remote song"}, new String[] {"audio"});
		// The screen's five entries, then the adapter's: not playing and no copy gives play 14,
		// and a cacheable track that is not downloading gives download and play 11 and download
		// 12.
		assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 11, 12), groups(0));
		pick(0, 4);
		// A remote track's share text ends with its URL after the title.
		assertEquals("Listening to Remote song " + url,
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// The download runs inline, and the copy holds the server's 3000 bytes.
		pick(0, 12);
		File copy = new File(cache.get().getCacheItem(url).path);
		assertEquals(3000, copy.length());
		// Downloaded and not playing: play the copy (15), and as a cacheable item, delete the copy
		// (19).
		assertEquals(Arrays.asList(15, 19), groups(0).subList(5, 7));

		pick(0, 15);
		assertTrue(player.get().isPlaying());
		// Playing from the saved copy is not streaming, and the row shows the downloaded cache
		// text.
		assertFalse(player.get().isStreaming());
		assertEquals("Saved for offline", text(row(0), R.id.row_cache_state));

		pick(0, 19);
		assertFalse(copy.exists());
		// Now playing: pause 16, stop 17, play from start 18. The copy is gone and nothing is
		// downloading, so 11 and 12 come back.
		assertEquals(Arrays.asList(16, 17, 18, 11, 12), groups(0).subList(5, 10));

		// download and play: the player starts the track once its copy is in
		choose(R.id.stop);
		// Group 11 downloads the track, and once settle has run that, the player starts it from
		// the copy.
		pick(0, 11);
		assertTrue(copy.exists());
		assertTrue(player.get().isPlaying());
		assertFalse(player.get().isStreaming());
	}
}
