package com.valnedex.alan_songs_walker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player that both audio screens share. It plays the items of the playlist handed to it with
 * setPlaylist, driven by the intents of the actions below, and tells the screens what it does
 * through local broadcasts (category DEFAULT). A screen binds it to read its state; the intents
 * start it, and while a track plays it stays in the foreground with the player notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.valnedex.alan_songs_walker.";

	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFY_ID = 1;

	/**
	 * The service while it runs, for the static hooks that the playlist managers call from their
	 * worker threads.
	 */
	private static volatile AudioService runningService;

	/** Start offset (ms) for the next track started; it goes back to 0 once used. */
	public int startPosition;

	private final IBinder binder = new ServiceBinder<AudioService>(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean streaming;
	private int playerType;

	/** A PLAY for a list that the service doesn't hold waits here until the manager reports it. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private BroadcastReceiver managerReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		runningService = this;
	}

	@Override
	public void onDestroy() {
		runningService = null;
		stopWaitingForPlaylist();
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				onPlayIntent(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stopWaitingForPlaylist();
				stop();
				stopSelf();
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null) {
					playlist.previous();
					play(playlist.getCurrentIndex());
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != null) {
					play(playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Called by a playlist manager (on its worker thread) once it has loaded a list; a PLAY waiting
	 * for that list plays now.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		report(playlist, true);
	}

	/**
	 * Called by a playlist manager (on its worker thread) with the list it has expanded. A PLAY
	 * waiting for that list plays now.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		report(playlist, false);
	}

	private static void report(final Playlist playlist, final boolean loaded) {
		final AudioService service = runningService;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.onPlaylistReported(playlist, loaded);
				}
			});
		}
	}

	/**
	 * A new version of the list held replaces it, at the playing item where it holds it: a loaded
	 * one only when it holds that item, an expanded one always.
	 */
	private void onPlaylistReported(Playlist reported, boolean loaded) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(reported.id)) {
			int index = pendingTrackIndex;
			stopWaitingForPlaylist();
			setPlaylist(reported);
			play(index);
		} else if (playlist != null && playlist.hasSameId(reported)) {
			int index = reported.indexOf(currentItem);
			if (index != -1) {
				reported.setCurrentIndex(index);
			}
			if (!loaded || index != -1) {
				setPlaylist(reported);
			}
		}
	}

	/**
	 * PLAY plays TRACK_INDEX of the list held. One that names a list (PLAYLIST_ID) that the service
	 * doesn't hold sends PLAYLIST_LOAD_INTENT to the list's manager and plays once the manager
	 * reports the list; the manager's ERROR broadcast (under PLAYLIST_MANAGER_PREFIX) ends the wait.
	 */
	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			stopWaitingForPlaylist();
			stop();
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
			if (prefix != null) {
				managerReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (pendingPlaylistId != null) {
							stopWaitingForPlaylist();
							broadcastError(getString(R.string.audio_service_playlist_not_loaded));
						}
					}
				};
				IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastManager.registerReceiver(managerReceiver, filter);
			}
			String title = intent.getStringExtra(EXTRA_TITLE);
			if (title != null) {
				setNowPlayingText(title);
			}
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				stopWaitingForPlaylist();
				broadcastError(getString(R.string.audio_service_playlist_not_loaded));
			}
			return;
		}
		stopWaitingForPlaylist();
		play(index);
	}

	private void stopWaitingForPlaylist() {
		pendingPlaylistId = null;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/**
	 * Plays the item at the index (the list's current one for -1). The paused current item
	 * resumes; the item already playing or preparing goes on.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		if (state != State.Stopped && AudioItem.same(item, currentItem)) {
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
			}
			return;
		}
		start(item);
	}

	private void start(AudioItem item) {
		releasePlayer();
		currentItem = item;
		setNowPlayingText(!TextUtils.isEmpty(item.title) ? item.title : item.uri);
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(player, item);
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		} catch (RuntimeException e) {
			fail();
		}
	}

	/**
	 * Points the player at the item: a bundled item at its asset under the list's audioFolder, any
	 * other item at its address, streamed. This is the one place where a cached copy of a remote
	 * item can stand in for streaming.
	 */
	private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
		if (item.isAsset()) {
			String folder = (playlist != null) ? playlist.audioFolder : null;
			String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
			AssetFileDescriptor descriptor = getAssets().openFd(path);
			try {
				mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
			} finally {
				descriptor.close();
			}
			streaming = false;
		} else {
			// A complete copy in the screens' cache ("audio_cache.dat") is played instead of the address.
			AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
			String cached = (cache != null && cache.isCached(item.uri)) ? cache.getPath(item.uri) : null;
			streaming = cached == null || !new File(cached).exists();
			mediaPlayer.setDataSource(streaming ? item.uri : cached);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
			startPosition = 0;
		}
		mediaPlayer.start();
		setState(State.Playing);
	}

	/** At the end of a track the list moves on as its repeat and shuffle modes say. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		releasePlayer();
		AudioItem next = (playlist != null) ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : null;
		if (next != null) {
			start(next);
		} else {
			stop();
			stopSelf();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (mediaPlayer == player) {
			fail();
		}
		return true;
	}

	/** The current item can't be played: the player stops and the screens get the message. */
	private void fail() {
		String text = nowPlayingText;
		stop();
		stopSelf();
		broadcastError(getString(R.string.audio_service_unable_to_play, text));
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		if (state != State.Stopped) {
			setState(State.Stopped);
			setNowPlayingText("");
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
		updateNotification();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = (text != null) ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * While a track plays the service is in the foreground with the notification; paused, the
	 * notification stays and can be swiped away; stopped, it goes. A tap opens the screen that owns
	 * the list, told that it comes from the notification.
	 */
	private void updateNotification() {
		if (state == State.Stopped) {
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(nowPlayingText)
				.setCategory(Notification.CATEGORY_TRANSPORT)
				.setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause
						: android.R.drawable.ic_media_play)
				.setOnlyAlertOnce(true)
				.setOngoing(state != State.Paused)
				.setShowWhen(false);
		if (playlist != null && playlist.name != null) {
			builder.setContentText(playlist.name);
		}
		if (playlist != null && playlist.ownerClassName != null) {
			Intent intent = new Intent();
			intent.setClassName(this, playlist.ownerClassName);
			intent.putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		Notification notification = builder.build();
		if (state == State.Paused) {
			stopForeground(false);
			notificationManager.notify(NOTIFY_ID, notification);
		} else {
			startForeground(NOTIFY_ID, notification);
		}
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** Whether the current item comes from its address rather than from the app or the cache. */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** Position in the current track (ms), -1 when none is known. */
	public int getCurrentPosition() {
		if (state == State.Playing || state == State.Paused) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	/** Length of the current track (ms), -1 when unknown (nothing prepared, a live stream). */
	public int getDuration() {
		if (state == State.Playing || state == State.Paused) {
			int duration = player.getDuration();
			return (duration > 0) ? duration : -1;
		}
		return -1;
	}

	public void seekTo(int position) {
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The list to play from. The track playing goes on; the next one comes from this list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/** The screens only ever turn auto-resume off: a track always starts at startPosition. */
	public void setAutoResume(boolean autoResume) {
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}
}
