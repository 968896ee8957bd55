/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService and
 * track downloads through a bound AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers, and onStop undoes all of it after saving an expandable playlist.
 * The playlist is either built at once from resource arrays or loaded or expanded by
 * Audio538018_PlaylistManager, whose broadcasts replace the playlist field and pass it to the
 * audio service. Context-menu actions, ringtone permission steps and the track-info dialogs share
 * state through pendingPermissionType, pendingTrackIndex, pendingItem and pendingTask. Repeat and
 * shuffle modes are stored in shared preferences and read back on every query.
 */
package com.valnedex.alan_songs_walker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio538018 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Static, so every instance shares one helper; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
	
	private static boolean defaultFlag = true;
	/**
	 * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	
	/**
	 * Name of the preferences file that holds repeat and shuffle modes; list index, player state
	 * and current track go to getPreferences, the activity's own file, instead.
	 */
	private static final String PREFS_KEY = "com.valnedex.alan_songs_walker.AudioActivity";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it lies
	 * apart from the permission request codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private int controlsColor;
	/**
	 * Replaced by applyThemeColors once the toolbar theme resolves or a swatch color arrives; used
	 * as the tint for the controls and the active indicators.
	 */
	private int toolbarColor = -536870913;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo, and the share fallbacks use it
	 * for the app label.
	 */
	int appLabelRes = -1;

	/**
	 * Menu type (1 ringtone, 2 notification, 3 alarm) and track position carried across the
	 * permission dialogs and the settings screen; -1 means no request is open, and each outcome
	 * resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Set when playerConnection connects and cleared in onDestroy, so most callers check it for
	 * null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private String statusText;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	private CacheSyncTask syncTask;
	private LocalBroadcastManager broadcastManager;

	private int accentColor = -536870913;

	private View trackInfoView;

	int trackInfoScrollY;

	/**
	 * serviceBinding is set before bindService so that a second onStart does not bind again while
	 * a connection is pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	private boolean cacheServiceBound;

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the player service connects, the UI is refreshed, the service and the activity settle
	 * on one playlist, and at most one auto-play request is served.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the service; the null checks
			// below allow for audioService being null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					// A service already paused on this list restarts the blinking time label.
					if (audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// Three cases: the service has no list or an empty one and gets ours; the service has
			// a list with the same id and the activity takes over the service's instance, with its
			// index and order; otherwise the service keeps its other list untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

				} else if (playlist.hasSameId(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track index passed in the launching intent wins over plain auto-play. Both are
				// cleared so that a later rebind does not start playback again. As in
				// refreshPlaylistAdapter, auto-play never interrupts playback or a pause on this list.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			
			// Redrawn once the service is known; getShuffleMode and getRepeatMode prefer the saved
			// preference over list or service values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at "audio_cache.dat", given the activity-named file
	 * for mergeAndDelete, and then startCacheSync hands it to the adapter and reconciles item
	 * states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.mergeAndDelete("Audio538018_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// playlistLoader is cleared together with the binding flag.
			playlistLoader = null;
		}
	};

	// Toggles the current time label on and off while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// blinkVisible flips on each tick, so the label alternates between visible and
			// invisible; stopBlinking forces it back to visible.
			if (currentTimeView != null) {
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Whether the next blinker tick shows the current time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; task callbacks post dialog changes through
	 * it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reposts itself on the seek bar every 1000 ms while the service reports playing, so it stops
	 * once playback stops or the seek bar or service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					
					// A position of -1 means the service has none; the bar still receives -1 and
					// the label shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
						
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (album, artist, year)" leaving out empty parts and appends the URI for remote
	 * items; without a title it uses the URI, and it wraps the result in the listening_to string.
	 * Example: title "Song", empty album, artist "Ann", year "1999" gives "Song (Ann, 1999)". A
	 * null item gives listening_to with an empty label.
	 */
	private String describeTrack(AudioItem item) {
		String label = "";

		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name = name + album;
						if (hasArtist) name = name + ", " + artist;
						if (hasYear) name = name + ", " + year;
					} else if (hasArtist) {
						name = name + artist;
						if (hasYear) name = name + ", " + year;
					} else if (hasYear) {
						name = name + year;
					}
					name += ")";
				}

				// A space separates the title part from the URI only when the title part is not
				// empty.
				if (item.isRemote()) {
					if (name.length() > 0) name = name + " ";
					name = name + item.uri;
				}

				label = name;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Records the pending request first, because a rationale dialog or the permission result can
	 * arrive later. Without WRITE_EXTERNAL_STORAGE it asks for it, using the menu type as request
	 * code, so onRequestPermissionsResult can resume; with it, the type is mapped to a
	 * RingtoneManager type at once and the request is cleared.
	 */
	private void handleStoragePermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							// The field, not the parameter, is read here because this listener
							// runs after the dialog is answered.
							ActivityCompat.requestPermissions(Audio538018.this, new String[]
									{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;

						// Any button other than positive drops the request.
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg0) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this, new String[]
						{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// A type outside 1 to 3 starts nothing, but the request is still cleared below.
			switch (type) {
			case 1:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				// Menu type 3 is the alarm.
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean value = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			value = Settings.System.canWrite(this);
		}

		return value;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio538018_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * An unsaved mode comes back as OFF, so null is returned only when getPrefs gives null;
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			savedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return savedRepeatMode;
	}

	/**
	 * Same scheme as the repeat mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			savedShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return savedShuffleMode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions are ignored; a valid one starts playback and is logged as a "Play" event.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio538018");
	}

	/**
	 * Each entry's group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id the track position; onContextItemSelected decodes both. A null item
	 * gets a generic header and no info entry.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only where hasTelephony reports a phone.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Back from the write-settings screen: if writing is now allowed and a request is open, the
	 * storage-permission step follows; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the music controls by view id.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's list to the service and asks for the list's
					// current index, or 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(AudioService.EXTRA_TRACK_INDEX,
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio538018");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this list it moves tracks itself; otherwise only the
				// local list's index moves and the rows are redrawn; with no list a toast appears.
				if (isPlayingCurrentPlaylist()) {
					intent =
							new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, showing a toast each time.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Decodes the entries built in onCreateTrackMenu and the adapter's own groups; an item id of
	 * -1 goes straight to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean success = false;
		int which = menuItem.getItemId();
		if (which != -1) {
			int group = menuItem.getGroupId();
			Intent intent = null;
			// Track info: the item is parked in pendingItem and dialog 3 is shown, whose
			// onPrepareDialog starts the lookup.
			if (group == 6) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(which);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			} else {
				// Ringtone, notification and alarm first need the write-settings grant, obtained
				// through the settings screen, and then the storage permission.
				switch (group) {
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(1, which);
						} else {
							requestWriteSettingsPermission(1, which);
						}
					}
					break;
					
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, which);
						} else {
							requestWriteSettingsPermission(2, which);
						}
					}
					break;
					
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, which);
						} else {
							requestWriteSettingsPermission(3, which);
						}
					}
					break;
					
				case 4:
					if (shareMenuEnabled) {
						String msg = "";
						if (playlist != null) {
							AudioItem track = playlist.getItem(which);
							if (track != null) {
								msg = describeTrack(track);
								// describeTrack wraps its label in listening_to, so this fallback
								// covers only an empty result from that string.
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
								
							} else {
								Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
					
				// The remaining groups are TrackListAdapter constants; an unknown group returns
				// super's answer instead of true.
				default:
					switch (group) {
					// Download and play: the cache service gets a PendingIntent that starts
					// playback of this track, plus the download request. Items that are not
					// cacheable or that are live streams are ignored.
					case TrackListAdapter.GROUP_DOWNLOAD_AND_PLAY:
						if (playlist != null) {
							AudioItem item = playlist.getItem(which);
							if (item != null && item.isCacheable()) {
								if (!item.type.isLive()) {
									Intent autoPlayerIntent = null;
									PendingIntent autoPlayAction = null;
									// reqCode is drawn before the playlist load intent draws its
									// own, so the two PendingIntents never share a code. Without
									// FLAG_UPDATE_CURRENT, a match on request code and intent would return the
									// earlier PendingIntent with its old extras.
									int reqCode = RequestCodes.next();
									Playlist currentPlaylist = playlist;
									String title = item.title;

									autoPlayerIntent = new Intent(AudioService.ACTION_PLAY, null,
											this, AudioService.class);
									autoPlayerIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, which);
									autoPlayerIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
									// The play intent carries the list id, the manager's action
									// prefix, the title when present, and a PendingIntent wrapping
									// the manager's load intent for the saved JSON file.
									if (currentPlaylist != null) {
										autoPlayerIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID,
												currentPlaylist.id);
									}

									autoPlayerIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
											Audio538018_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										autoPlayerIntent.putExtra(AudioService.EXTRA_TITLE, title);
									}

									Intent playlistIntent =
										Audio538018_PlaylistManager.playlistIntent(this, "Audio538018_playlist.json");
									autoPlayerIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
										PendingIntent.getService(this, RequestCodes.next(), 
										playlistIntent, PendingIntent.FLAG_IMMUTABLE));

									autoPlayAction =
										PendingIntent.getService(this, reqCode, autoPlayerIntent, PendingIntent.FLAG_IMMUTABLE);

									// Without a bound cache service the same request goes out as a
									// DOWNLOAD intent with the URI, the autoplay flag and the
									// PendingIntent as extras.
									if (autoPlayAction != null) {
										if (cacheService != null) {
											cacheService.requestDownload(item.uri, false, true, autoPlayAction);
										} else {
											Intent cacheIntent =
													new Intent("com.valnedex.alan_songs_walker.AudioCache.action.DOWNLOAD",
															null, getApplicationContext(), AudioCacheService.class);
											
											cacheIntent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", item.uri);
											cacheIntent.putExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY", true);
											cacheIntent.putExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY_INTENT", autoPlayAction);
											startService(cacheIntent);
										}

										getEventPrefix();
										getActivityTitleForAnalytics();
										Analytics.logEvent("Audio", "Play", "Audio538018");
										
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
												.show();
									}
								}
							}
						}
						break;
						
					// Plain download: a direct call when the cache service is bound, else a
					// DOWNLOAD intent with autoplay false.
					case TrackListAdapter.GROUP_DOWNLOAD:
						if (playlist != null) {
							AudioItem item = playlist.getItem(which);
							if (item != null && item.isCacheable()) {
								if (!item.type.isLive()) {
									Intent cacheIntent;
									if (cacheService == null) {
										cacheIntent =
												new Intent("com.valnedex.alan_songs_walker.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(), AudioCacheService.class);
										
										cacheIntent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", item.uri);
										cacheIntent.putExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY", false);
										startService(cacheIntent);
										
									} else {
										cacheService.download(item.uri);
									}
								}
							}
						}
						break;
						
					// Cancelling needs a bound cache service; otherwise nothing happens.
					case TrackListAdapter.GROUP_CANCEL_DOWNLOAD:
						if (playlist != null && cacheService != null) {
							AudioItem item = playlist.getItem(which);
							if (item != null) {
								cacheService.cancelDownload(item.uri);
							}
						}
						break;
						
					case TrackListAdapter.GROUP_PLAY:
					case TrackListAdapter.GROUP_PLAY_DOWNLOADED:
						playTrack(which);
						getEventPrefix();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio538018");
						break;
						
					// Pause and stop act only when the service is on this list and the row is its
					// current track; the start position and auto-resume are reset before the
					// intent.
					case TrackListAdapter.GROUP_PAUSE:
						if (audioService != null &&
								playlist != null && playlist.hasSameId(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(which)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							intent =
									new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					case TrackListAdapter.GROUP_STOP:
						if (audioService != null &&
							playlist != null && playlist.hasSameId(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(which)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							intent =
									new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
						
					// For the service's current track this seeks to 0 and zeroes the stored
					// progress; for any other track only the cache service's stored progress is
					// zeroed. Rows are redrawn only when one of these ran.
					case TrackListAdapter.GROUP_PLAY_FROM_START:
						if (audioService != null && playlist != null) {
							boolean updated = false;
							if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setItemProgress(playlist.getTrackUri(which), 0);
								}
								updated = true;
							} else if (cacheService != null) {
								cacheService.setItemProgress(playlist.getTrackUri(which), 0);
								updated = true;
							}

							if (updated) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
						
					// Deletion goes through a DELETE intent when the cache service is unbound.
					case TrackListAdapter.GROUP_DELETE_DOWNLOADED:
						if (playlist != null) {
							AudioItem item = playlist.getItem(which);
							if (item != null) {
								if (cacheService == null) {
									intent = new Intent("com.valnedex.alan_songs_walker.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", item.uri);
									startService(intent);
									
								} else {
									cacheService.deleteCachedFile(item.uri);
								}
							}
						}
						break;
					default:
						success = super.onContextItemSelected(menuItem);
						return success;
					}
				}
			}
			// Every handled group reports the item as consumed.
			success = true;
		} else {
			success = super.onContextItemSelected(menuItem);
		}

		return success;
	}
	
	/**
	 * Wires the controls and list, restores dialog and track-info state from the bundle, reads the
	 * launch extras, then obtains the playlist either at once or through the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio538018_activity_title);

		// With NO_ID the inflated root keeps the id from its own layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons may already have been found, so each lookup runs only when the field is
		// still null.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value other than -1 is kept.
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelRes(this);
		}

		// restoring becomes true when the info dialog was open or a lookup was pending, which sets
		// the cached-list age below to 0.
		boolean restoring = false;
		if (savedInstanceState != null) {
			restoring = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoring;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) restoring = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// startProgressWhenReady lets onCreateOptionsMenu restart the refresh animation once
			// the menu exists.
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play applies only to a fresh start not launched from a notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// If the manager is idle, an expandable list is requested from the cached JSON file and
		// arrives by broadcast, while a fixed list is built here from four resource arrays and
		// shown at once. If the manager is busy, the list arrives through PlaylistManagerReceiver.
		if (!Audio538018_PlaylistManager.isLoading(this)) {
			int resId = R.array.Audio538018_track_types;
			int resId2 = R.array.Audio538018_track_files;
			
			playlistExpandable = Playlist.isExpandable(this, resId, resId2);
			
			if (playlistExpandable) {
				needRefreshAction = true;

				// A restore or an open track-info dialog passes 0 instead of one day.
				long expiration = restoring ? 0L : !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

				loadPlaylistCached(expiration);
				
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio538018/playlist_3";
				
				resId = R.array.Audio538018_track_files;
				resId2 = R.array.Audio538018_track_titles;
				int resId3 = R.array.Audio538018_track_descriptions;
				int resId4 = R.array.Audio538018_track_types;
				
				expander = expander.fromResources(this, resId, resId2, resId3, resId4);
				
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager works, only a fresh start recomputes expandability; a recreation
			// keeps the restored flags, and a running expansion resumes the refresh animation.
			if (savedInstanceState == null) {
				int resId = R.array.Audio538018_track_types;
				int resId2 = R.array.Audio538018_track_files;
				
				playlistExpandable = Playlist.isExpandable(this, resId, resId2);
				
				needRefreshAction = playlistExpandable;
			}
			if (Audio538018_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)
				getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track-info AlertDialog on a freshly inflated view kept in trackInfoView;
	 * dialog 3 is the indeterminate progress dialog. Both listeners of dialog 2 clear
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			
			dialog = builder.create();
			
			break;
		
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
			// the next showDialog(3) builds a new instance; with no task running it does neither.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface arg0) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;

						removeDialog(3);
					}
				}
			});
		
			dialog = progressDialog;
			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	/**
	 * The share item shows as an action when enabled; the refresh item stays only when
	 * needRefreshAction is set, and is kept in refreshMenuItem for the refresh animation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// An animation requested before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels the lookup task and drops the item and service references before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}
	
	/**
	 * Menu items for navigation, refresh, share, stop and the shuffle and repeat modes; anything
	 * left unhandled goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		
		int id = item.getItemId();
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (id) {
		// Scrolling needs the service on this list with a track and a valid current index;
		// otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (isPlayingCurrentPlaylist() && audioService.hasTrack() && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
			}
			success = true;
			break;
		
		// The scroll position is saved before the expansion request so the rebuilt list can
		// restore it.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio538018");
			success = true;
			break;
		
		// Prefers the service's now-playing text unless it is the no_track string, adding the URI
		// for a remote item; without a service track it describes the list's current item; the app
		// label is the final fallback.
		case R.id.share:
			String shareInfo = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareInfo = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareInfo.length() > 0) shareInfo = shareInfo + " ";
					shareInfo = shareInfo + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareInfo = describeTrack(playlist.getCurrentItem());
			}

			if (shareInfo.length() == 0) {
				shareInfo = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareInfo);

			startActivity(intent);
			success = true;
			break;
		
		// The shuffle items leave success false, so the item is also passed to super.
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			success = true;
			break;
		
		// Repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				success = true;
			}
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				success = true;
			}
			break;
		
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				success = true;
			}
		}
		
		if (!success) {
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	/**
	 * Saves the scroll position on each pause and clears the flag set by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for pendingItem,
	 * whose result later replaces dialog 3 with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		TextView trackTitle;
		View artistHeadingView;
		View artistLineView;
		TextView artistTextView;
		View albumHeadingView;
		View albumLineView;
		TextView albumTextView;
		View yearHeadingView;
		View yearLineView;
		TextView yearTextView;
		View shoutcastHeadingView;
		View shoutcastLineView;
		TextView shoutcastTextView;
		View descriptionHeadingView;
		View descriptionLineView;
		TextView descriptionTextView;
		switch (id) {
		case 2:
			// Filled only while the info dialog is meant to show and its view exists.
			if (!showingTrackInfo) break;
			if (trackInfoView == null) break;

			trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (trackTitle != null) {
				trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			artistLineView = trackInfoView.findViewById(R.id.artist_line);
			artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each field has a heading, a line and a text view; all three are hidden when the
			// value is empty.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
				if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
				if (artistLineView != null) artistLineView.setVisibility(View.GONE);
				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}

			albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			albumLineView = trackInfoView.findViewById(R.id.album_line);
			albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
				if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
				if (albumLineView != null) albumLineView.setVisibility(View.GONE);
				if (albumTextView != null) albumTextView.setVisibility(View.GONE);
			}

			yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			yearLineView = trackInfoView.findViewById(R.id.year_line);
			yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
				if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
				if (yearLineView != null) yearLineView.setVisibility(View.GONE);
				if (yearTextView != null) yearTextView.setVisibility(View.GONE);
			}

			shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
				if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
				if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
				if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
			}

			descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
				if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					
					// Posted so the scroll runs after the dialog lays out, restoring the offset
					// saved in onSaveInstanceState.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
				if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
				if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
			}

			break;
		// Live streams are looked up with TrackLookupTask unless their URL is the last one that
		// failed, which is shown at once with MediaInfo.empty(); a null result records the URL in
		// lastBadHtml so the next request skips the lookup.
		case 3:
			final AudioItem infoItem = pendingItem;
			if (infoItem != null) {
				if (infoItem.type.isLive()) {
					if (isNewBadHtml(infoItem.uri)) {
						pendingItem = infoItem;
						MediaLookupService.ResultListener callback = new MediaLookupService.ResultListener() {
							@Override
							public void onError(String url, int errorCode) {
								onResult(null);
							}

							@Override
							public void onResult(MediaInfo status) {
								// onError arrives here as a null status.
								if (status == null) {
									lastBadHtml = infoItem.uri;
								}
								showTrackInfo(infoItem, status);
							}
						};

						TrackLookupTask lookupTask = new TrackLookupTask(callback);
						pendingTask = lookupTask;
						lookupTask.execute(new String[] { infoItem.uri });
					}
					else
					{
						showTrackInfo(infoItem, MediaInfo.empty());
					}
				}
				else
				{
					// Other items read tags through AssetMetadataTask for assets or StreamInfoTask
					// otherwise; both report to the same callback.
					pendingItem = infoItem;
					MetadataListener callback = new MetadataListener() {
						@Override
						public void onMetadata(TrackMetadata metadata) {
							// Missing metadata becomes an empty TrackMetadata, and an empty title
							// falls back to the item's title.
							final TrackMetadata tags = metadata != null ? metadata : new TrackMetadata();
							final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
							pendingTask = null;
							// The identity check drops results for an item whose request was
							// cancelled or replaced in the meantime.
							if ((handler != null) && (pendingItem == infoItem)) {
								pendingItem = null;
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = (title != null && title.length() > 0) ? title : infoItem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = infoItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (infoItem.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						pendingTask = assetTask;
						try {
							String filename = infoItem.uri;
							// An asset path gets the list's audioFolder as prefix when that is set
							// and not empty.
							String audioFolder = playlist.audioFolder;
							if ((audioFolder != null) && (!"".equals(audioFolder)))
							{
								filename = audioFolder + "/" + filename;
							}
							// openFd throws IOException when the asset cannot be opened; the
							// handler below then shows the dialog with the item's own fields only.
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										fillStreamTrackInfo(infoItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						pendingTask = streamTask;
						streamTask.execute(new String[]{ infoItem.uri });
					}
				}
			} else if (handler != null) {
				// No item to look up: the progress dialog is just removed.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int resId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				}

				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int resId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				}

				MenuItem subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		// Request codes 1 to 3 are the menu types used by handleStoragePermission; type 3 again
		// becomes the alarm type.
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// The pending request is cleared on every result, including codes passed to super.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * For an expandable list the manager's saved status decides: an expanded list is expanded
	 * again and a saved list is reloaded; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdBannerLoader.reset();

			PlaylistStatus status = Audio538018_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				
			} else if (status == PlaylistStatus.SAVED) {
				// A saved list is asked for with a maximum age of one day.
				loadPlaylistCached(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * pendingItem is saved so onCreate can restore it and count the recreation as restoring; the
	 * dialog's scroll offset is taken only while the info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds the player service with a START intent unless bound or binding, binds the cache
	 * service and keeps bindService's result as its flag, then registers each receiver only if it
	 * is not registered yet.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);
		
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent serviceIntent = new Intent("com.valnedex.alan_songs_walker.audio.action.START",
						null, this, AudioService.class);
			
				serviceIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		// cacheServiceBound reflects whether binding started, before onServiceConnected sets it
		// again.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);

			filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
			filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
			filter.addAction(AudioService.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);

			filter.addAction(SetRingtoneService.ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The rows follow the cache: a state change, a finished, deleted, failed or cancelled
		// download, and the cache index once it is loaded.
		if (cacheServiceReceiver == null) {
			// Any of these actions makes AudioCacheServiceReceiver run a full cache sync.
			IntentFilter filter = new IntentFilter("com.valnedex.alan_songs_walker.AudioCache.broadcast.STATUS_CHANGE");

			filter.addAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.DELETED");
			filter.addAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.ERROR");
			filter.addAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.valnedex.alan_songs_walker.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// Runs after registration so the UI matches the service's current state.
		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable list unless the manager is busy, cancels the sync task before
	 * cacheService is cleared, unbinds, unregisters, and forgets cached views so later lookups
	 * find them again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Audio538018_PlaylistManager.isBusy(this)) {
				savePlaylist();
			}
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the controls background alone; color goes to applyThemeColors, where
	 * -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int color) {
		if (swatchColor != -1) {
			controlsColor = swatchColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(color);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Loaded and expanded lists both replace the playlist, keep the saved modes, go to the service
	 * and refresh the rows; a loaded list is also saved back and refreshes the playback UI. A list
	 * that could not be loaded is expanded instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean useServicePlaylist = false;
			if ("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// list shown until now.
				useServicePlaylist =
						(audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().hasSameId(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio538018_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// savePlaylist sets the manager's current playlist to this one and asks the
					// manager to write it to the JSON file.
					savePlaylist();

					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.State.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				useServicePlaylist =
						(audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().hasSameId(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio538018_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the animation even when the manager has no list to hand over.
				stopRefreshAnimation();
			} else if ("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				
			} else if ("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status string names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * True when the service holds a list with the same id as this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean value = audioService != null && playlist != null && 
				playlist.hasSameId(audioService.getPlaylist());
		
		return value;
	}

	/**
	 * Each cache broadcast restarts the sync, which cancels a sync still running.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}

	/**
	 * Broadcasts for another list are ignored; the rest update seek bar, time label, title,
	 * buttons and blinking.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
				
			if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra(AudioService.EXTRA_STATE);

				intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);

				// A missing or unknown state string throws here.
				AudioService.State state = AudioService.State.valueOf(stateString);
				
				switch (state) {
				case Stopped:
					// onStop clears seekBar, so it is looked up again.
					if (seekBar == null) {
						seekBar = ((SeekBar) findViewById(R.id.seekbar));
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked after a stop unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Only a pause blinks the time label; the other states stop the blinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				
				// Rows are redrawn after each state change so their play and pause marks follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlayingText = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);

				// Empty text becomes no_track; while the service is stopped new text is blanked
				// unless the title shows no_track, matching the Stopped branch above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.State.Stopped) &&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				
				setTrackTitle(nowPlayingText);
			} else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
				
			} else if (AudioService.BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by startCacheSync before execute; the background work reads the activity's playlist
		 * and services through it.
		 */
		Audio538018 activity;

		/**
		 * For each tracked item, a downloaded flag without a usable present file is cleared, and a
		 * DOWNLOADED state without the flag gets it if the file exists or falls back to NONE.
		 * Example: a downloaded item whose file was deleted gets its flag cleared and changed
		 * becomes true, so onPostExecute redraws the rows.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				// canUseCache gates whether a cached file counts as usable; canAutoDownload lets
				// queued items start downloading.
				boolean cacheUsable = NetworkChecker.canUseCache();
				boolean autoDownload = NetworkChecker.canAutoDownload();

				if (activity.audioService != null) {
					boolean matchesCurrentPlaylist =
							activity.playlist.hasSameId(activity.audioService.getPlaylist());

					// When the service plays another list, the comparison item is
					// AudioItem.empty().
					AudioItem currentAudioItem =
							(matchesCurrentPlaylist) ? activity.audioService.getCurrentItem()
									: AudioItem.empty();

					int itemCount = activity.playlist.size();

					for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean serviceItemMatchesCurrent =
									item.matches(currentAudioItem);

							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								
								if (cacheItem.downloaded) {
									if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.filename))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (cacheUsable && activity.isCachedFilePresent(cacheItem.filename)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}
								
								CacheItem.State newState = cacheItem.state;
								// Queued items start downloading when allowed; PLAYING or
								// STREAMING items that are not the service's current item on this
								// list become STOPPED.
								if ((autoDownload) && (newState == CacheItem.State.QUEUED)) {
									if (item.isCacheable()) {
										if (!item.type.isLive()) {
											activity.cacheService.download(item.uri);
										}
									}
								}
								else if (((newState == CacheItem.State.PLAYING) || 
										(newState == CacheItem.State.STREAMING)) && 
										((!matchesCurrentPlaylist) || (!serviceItemMatchesCurrent))) {
									
									activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
									changed = true;
								}
							}
							// The service's current item is marked STREAMING or PLAYING while
							// playing and PAUSED while paused.
							if ((matchesCurrentPlaylist) && (serviceItemMatchesCurrent)) {
								boolean streaming;
								
								if (activity.audioService.isPlaying()) {
									streaming = activity.audioService.isStreaming();
									if (streaming) {
										activity.cacheService.setItemState(uri, CacheItem.State.STREAMING);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.State.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run.
					int itemCount = activity.playlist.size();

					for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									if (cacheUsable && activity.isCachedFilePresent(cacheItem.filename)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && activity.isCachedFilePresent(cacheItem.filename)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.State.NONE);
									}
								}
								
								changed = true;
							}
						}
					}
				}
				
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the rows only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SetRingtoneService.RINGTONE_SET.equals(action)) {
				
			} else if (SetRingtoneService.ERROR.equals(action)) {
				
			}
		}
	}

	/**
	 * These views are looked up lazily by the helpers below; onStop clears trackTitleView and
	 * seekBar.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView trackTitleView;

	private TextView currentTimeView;
	
	private SeekBar seekBar;

	private TextView totalTimeView;

	/**
	 * True when a refresh animation was requested before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; set for expandable lists.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	
	/**
	 * True while the info dialog is meant to show; saved across recreation.
	 */
	boolean showingTrackInfo;
	
	private MenuItem refreshMenuItem;

	private boolean retainingInstance;

	/**
	 * The list shown in the rows; may differ from the list the service plays.
	 */
	private Playlist playlist;

	private AudioCacheApi playlistLoader;

	/**
	 * Cleared once an auto-play request has been served.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Whether the list comes from the playlist manager rather than straight from resource arrays.
	 */
	private boolean playlistExpandable;

	/**
	 * Contents of the info dialog, filled by the metadata callback or fillStreamTrackInfo and
	 * saved across recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being looked up; the metadata callback compares it by identity.
	 */
	AudioItem pendingItem;

	/**
	 * volatile, so a write on any thread is visible to the others.
	 */
	volatile String lastBadHtml;

	/**
	 * The running lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;

	/**
	 * With -1 the foreground color of the toolbar theme is used, and a missing theme attribute
	 * keeps the previous value; any other value is used as is. accentColor is the theme's
	 * secondary color derived from toolbarColor, or toolbarColor itself.
	 */
	private void applyThemeColors(int color) {
		int toolbarTheme;
		if (color == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			toolbarColor = color;
		}

		accentColor = toolbarColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
		}

		// Controls and time labels are tinted with toolbarColor; the two indicators use
		// accentColor.
		ImageView iv_play = (ImageView) findViewById(R.id.play);
		if (iv_play != null) {
			iv_play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView iv_pause = (ImageView) findViewById(R.id.pause);
		if (iv_pause != null) {
			iv_pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv_track = (TextView) findViewById(R.id.track_title);
		if (tv_track != null) {
			tv_track.setTextColor(toolbarColor);
		}
		
		TextView current_time_tv = (TextView) findViewById(R.id.time_current);
		if (current_time_tv != null) {
			current_time_tv.setTextColor(toolbarColor);
		}
		
		ImageView iv_prev = (ImageView) findViewById(R.id.prev);
		if (iv_prev != null) {
			iv_prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView iv_next = (ImageView) findViewById(R.id.next);
		if (iv_next != null) {	
			iv_next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView iv_indic_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv_indic_shuffle != null) {
			iv_indic_shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView iv_indic_repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv_indic_repeat != null) {
			iv_indic_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView total_time_tv = (TextView) findViewById(R.id.time_total);
		if (total_time_tv != null) {
			total_time_tv.setTextColor(toolbarColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for TYPE_RINGTONE. Each failure shows its own toast.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without telephony are refused the phone ringtone.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item, the list's audio folder and the ringtone
					// type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
					intent.putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.audioFolder);
					intent.putExtra(SetRingtoneService.RINGTONE_TYPE, ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	// The rows show the bound cache service's items; CacheSyncTask brings their states in line with
	// the files and the player first.
	private void startCacheSync() {
		TrackListAdapter adapter = (recyclerView != null) ? (TrackListAdapter) recyclerView.getAdapter() : null;
		if (adapter != null) {
			adapter.setCache(cacheService);
		}
		// A sync still running is cancelled, so its result no longer redraws the rows.
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	/**
	 * Seeds the manager with a list built only from path, modes and owner, then sends EXPAND with
	 * the four resource arrays and the JSON file name. The answer comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio538018_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio538018/playlist_3";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio538018_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538018_track_files);
		intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538018_track_titles);
		intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538018_track_descriptions);
		intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538018_track_types);

		intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.FILENAME", "Audio538018_playlist.json");
		// Asks the manager to write the expanded list to the JSON file as well.
		intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with the activity as context and both listeners, or swaps
	 * in the new list; then syncs the cache and restores the scroll position before any auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio538018));
			
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				
				// A launch-intent track wins over auto-play from 0; either starts only when the
				// service is stopped, or paused on another list.
				if (autoPlayTrack >= 0) {
					boolean sameServicePlaylist = playlist.hasSameId(audioService.getPlaylist());
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameServicePlaylist))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					
				} else if (autoPlayOnStart) {
					boolean sameServicePlaylist = playlist.hasSameId(audioService.getPlaylist());
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameServicePlaylist))) {
						playTrack(0);
					}
				} else {
					// With no request pending, autoPlayOnStart is left as it is; with audioService
					// still null all flags stay for playerConnection to serve.
					return;
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Sets the local index first; playback starts only when the adapter has an item at that index
	 * and the service is known.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		boolean valid = (adapter != null ? adapter.getItem(index) : null) != null;
		if (valid) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
				startService(intent);

				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				// Without a live binding the play intent is also used to bind again; otherwise the
				// UI is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * loadSavedShuffleMode defaults to SEQUENTIAL, so the fallbacks below run only when the
	 * preferences are null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: saved preference, then list, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * A null TelephonyManager counts as having telephony; PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Asks the manager to load the saved JSON list if it is no older than maxAgeMillis; the
	 * receiver takes PLAYLIST_LOADED as the new list and answers PLAYLIST_NOT_LOADED by expanding.
	 */
	private void loadPlaylistCached(long maxAgeMillis) {
		Intent intent = new Intent("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.action.LOAD",
				null, this, Audio538018_PlaylistManager.class);

		intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.FILENAME", "Audio538018_playlist.json");
		intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package;
	 * onActivityResult continues with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.valnedex.alan_songs_walker"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		}, 
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * False for a null URL or the URL of the last failed lookup.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Needs a bound cache service and a non-empty name, and checks for the file at the service's
	 * cache path.
	 */
	private boolean isCachedFilePresent(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCachePath(filename)).exists();
	}

	/**
	 * Scrolls to the saved first item, 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
	 * stored as 0.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstItem =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstItem);

					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Nothing is handed over without both a service and a loaded list.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's list differs from this one but shares the loaded list's id,
				// its current track is located in the loaded list. Example: the service's index 4
				// no longer holds its current item X, and X sits at 2 in the loaded list, so the
				// loaded list's index becomes 2.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.hasSameId(loadedPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is reused when it still points at its current item;
					// otherwise the item is searched for by identity and then by URI.
					if (trackIndex == -1
							|| !AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentServiceItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentServiceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The loaded list takes the service's state so rows and the saved state match the
				// player.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Applies the mode to the service and the local list, redraws the indicator and stores it;
	 * menu items pass a null message, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE reorders the local list; the service's list is shuffled separately unless it already
	 * has the local order. SEQUENTIAL only changes the mode field here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null) servicePlaylist.shuffle();
				else if (!servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * statusText is kept even when the view is missing, so onSaveInstanceState can save it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button id.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesno, DialogInterface.OnCancelListener oncancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		builder.setMessage(message).setPositiveButton(android.R.string.ok, yesno)
				.setNegativeButton(android.R.string.cancel, yesno).setOnCancelListener(oncancel).create().show();
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are valid; any other throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int typeStringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeStringId = R.string.ringtone;            
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStringId = R.string.notification_sound;    
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeStringId = R.string.alarm_sound;
			break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		} 
		
		return getString(typeStringId);
	}

	/**
	 * With a real status the title gets the song title after an empty line, and the stream block
	 * lists status, listeners, peak, maximum and bitrate on separate lines. Example: item "Radio"
	 * with song "Tune" gives "Radio", an empty line, then "Tune". Artist, album and year are
	 * cleared.
	 */
	private void fillStreamTrackInfo(AudioItem item, MediaInfo status) {
		String shoutcastInfo;
		// MediaInfo.empty() is compared by reference and counts as no status.
		if ((status != null) && (status != MediaInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (status.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + status.getSongTitle()
					: item.title;

			shoutcastInfo = getString((status.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)) + 
					lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)) + 
					lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)) + 
					lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending lookup, then on the handler swaps the progress dialog for the info dialog
	 * scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final MediaInfo status) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A single Toast is reused and only its text changes between messages.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise the request waits in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean waitForReady = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			waitForReady = false;
		}
		startProgressWhenReady = waitForReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up each time since onStop clears it; without a seek bar in the layout
	 * nothing is updated.
	 */
	private void refreshPlaybackUi() {
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) {
			// With the service on this list the bar is enabled and sized to the track's duration;
			// the title is replaced only when none is shown or it shows no_track.
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((trackTitleView == null) || (statusText == null) || 
							(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					String displayCurrentTime;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						displayCurrentTime = TimeFormat.format(currentTime);
					} else {
						seekBar.setProgress(0);
						displayCurrentTime = "0:00";
					}
					setCurrentTimeText(displayCurrentTime);

					String displayTotalTime = "0:00";
					int totalTime = audioService.getDuration();

					if (totalTime != -1) {
						displayTotalTime = TimeFormat.format(totalTime);
					}
					setTotalTimeText(displayTotalTime);

					// progressUpdater takes over from here while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while the service is on this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser &&
								audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String displayCurrentTime = TimeFormat.format(progress);
							setCurrentTimeText(displayCurrentTime);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Otherwise the controls reset to an empty state and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.valnedex.alan_songs_walker.Audio538018.PlaylistManager.action.SAVE",
				null, this, Audio538018_PlaylistManager.class);

		intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.FILENAME", "Audio538018_playlist.json");
		// The manager reads the list to save from its current-playlist slot, so it is set before
		// the intent goes out.
		Audio538018_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Does nothing until the time label has been found; it leaves the label visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause shows; pause needs playback on this list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing) && (isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
	 * toolbarColor, and ALL_TRACKS the plain icon in toolbarColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int repeatModeColor = 0;
			int repeatModeIconId = 0;
			switch (repeatMode) {
			case OFF:
				repeatModeColor = accentColor;
				repeatModeIconId = R.drawable.ic_repeat_black_24dp;
				break;

			case ONE_TRACK:
				repeatModeColor = toolbarColor;
				repeatModeIconId = R.drawable.ic_repeat_one_black_24dp;
				break;

			case ALL_TRACKS:
				repeatModeColor = toolbarColor;
				repeatModeIconId = R.drawable.ic_repeat_black_24dp;
				int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatButton.setColorFilter(primary);
				break;

			default:
				repeatModeColor = accentColor;
				repeatModeIconId = R.drawable.ic_repeat_black_24dp;
				break;
			}
			Drawable drawable = getResources().getDrawable(repeatModeIconId);
			repeatButton.setImageDrawable(drawable);
			repeatButton.setColorFilter(repeatModeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon tinted with accentColor; SHUFFLE keeps the current icon and
	 * tints it with toolbarColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int shuffleModeColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleModeColor = accentColor;
				break;
			case SHUFFLE:
				shuffleModeColor = toolbarColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(shuffleModeColor, PorterDuff.Mode.SRC_IN);
		}
	}
}
