/*
 * Plays the list built from Audio538018's resource arrays through AudioService in Robolectric,
 * sending play, pause, next, previous and stop intents the way a screen would. A local receiver
 * sorts broadcasts into state names and error messages. Tests compare those sequences with the
 * service's current item and the list's index. Time moves only through the main looper: idle()
 * delivers queued work, and finishTrack() advances the clock by one track length so completion
 * fires. The last test hands the service a list it does not hold, then runs the list manager that
 * loads it.
 */
package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/**
 * The player service driven by the intents the screens send, with the list that Audio538018 builds
 * from its track arrays. Robolectric's MediaPlayer plays every source for LENGTH ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Every source reports this duration, so advancing exactly LENGTH ms reaches a track's end.
	 */
	private static final int LENGTH = 2000;
	private static final String P = "com.valnedex.alan_songs_walker.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> states = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();
	/**
	 * STATE_CHANGED broadcasts add their state; any other broadcast the filter passes is the error
	 * broadcast, whose message goes to errors.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			} else {
				errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
			}
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private int startId;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Zero preparation delay, so a play reaches Playing within a single idle.
				return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
			}
		});
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio538018/playlist_3";
		expander = expander.fromResources(app, R.array.Audio538018_track_files, R.array.Audio538018_track_titles,
				R.array.Audio538018_track_descriptions, R.array.Audio538018_track_types);
		// The owner class set here is the screen that the notification later opens.
		expander.ownerClassName = P + "Audio538018";
		playlist = expander.build();

		controller = Robolectric.buildService(AudioService.class);
		service = controller.create().get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/** Hands the list over and sends an action as the screens do, then lets the player run. */
	private void send(String action, int trackIndex) {
		// The same list object is handed over on every send, so assertPlaying can compare items by
		// identity and read the index from the list itself.
		service.setPlaylist(playlist);
		service.startPosition = 0;
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index sends the action with no extras, as pause, stop, next and previous do
		// here.
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
			intent.putExtra(P + "extra.PLAYER_TYPE", 0);
		}
		// ++startId gives each start its own id: 1, 2, 3 and so on.
		controller.withIntent(intent).startCommand(0, ++startId);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
	}

	private void assertPlaying(int index) {
		assertEquals(AudioService.State.Playing, service.getState());
		assertSame(playlist.getItem(index), service.getCurrentItem());
		assertEquals(index, playlist.getCurrentIndex());
	}

	@Test
	public void playPauseResumeStop() {
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertPlaying(1);
		assertEquals("Middle tone", service.getNowPlayingText());
		assertEquals(LENGTH, service.getDuration());
		assertEquals(false, service.isStreaming());

		// The notification opens the list's screen, saying where it comes from.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The intent saved in the content PendingIntent names the activity and carries the
		// fromNotification flag.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio538018", opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Playing the same index after a pause resumes it, adding only Playing to the states.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// After stop no track is held, the position reads -1 and the foreground notification is
		// gone.
		assertEquals(false, service.hasTrack());
		assertEquals(-1, service.getCurrentPosition());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void nextAndPrevious() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertPlaying(1);
		send(service.getPreviousAction(), -1);
		assertPlaying(0);
		// Every skip goes through Preparing and Playing again.
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states);
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		// OFF: on to the next track, and a stop after the last.
		send(service.getPlayAction(), 1);
		finishTrack();
		assertPlaying(2);
		// Track 2 is the last one, so with repeat OFF its end stops playback.
		finishTrack();
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		finishTrack();
		assertPlaying(1);

		// ALL_TRACKS: next moves from track 1 to 2, and the end of track 2 wraps to 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getNextAction(), -1);
		finishTrack();
		assertPlaying(0);
	}

	@Test
	public void failingSourceBroadcastsError() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
				// The error is scheduled at 1000 ms, half the track, so finishTrack reaches it
				// first; playback stops, and one message with track 0's title is broadcast.
				info.scheduleErrorAtOffset(LENGTH / 2, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				return info;
			}
		});
		send(service.getPlayAction(), 0);
		finishTrack();
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states);
		assertEquals(Arrays.asList("Unable to play Low tone"), errors);
	}

	@Test
	public void playForListNotHeldLoadsItThroughItsManager() throws Exception {
		// The list is saved under the file name the load intent refers to, so the manager can read
		// it back.
		new Playlist.PlaylistLoader(playlist).save(app, "Audio538018_playlist.json");
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 2);
		play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
		play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio538018_PlaylistManager.getActionPrefix());
		play.putExtra(P + "extra.TITLE", "High tone");
		// Only the list's id, the manager's prefix, the title and a PendingIntent for loading are
		// sent, never the list itself.
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
				Audio538018_PlaylistManager.playlistIntent(app, "Audio538018_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 1);
		idle();
		// Without the list the service stays stopped but already shows the title.
		assertTrue(service.isStopped());
		assertEquals("High tone", service.getNowPlayingText());

		// The manager gets the load intent, loads the saved list and reports it to the service.
		Intent load = shadowOf(app).getNextStartedService();
		// Run synchronously; the manager reports the loaded list back, and the service then plays
		// index 2.
		Robolectric.buildIntentService(Audio538018_PlaylistManager.class, load).create().handleIntent();
		idle();
		assertTrue(playlist.hasSameId(service.getPlaylist()));
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals("High tone", service.getCurrentItem().title);
	}
}
