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

/**
 * Serves as the click listener for the control buttons and as both TrackListAdapter listeners;
 * refreshList passes this activity to the adapter three times, so row taps arrive in
 * onTrackSelected and row menus in onCreateTrackMenu and onContextItemSelected.
 */
public class Audio553531 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener
{
    //------------------------------------------------------------------------------------------
    //  Constants
    //------------------------------------------------------------------------------------------

    private static final long DAY_MILLISECS = 24L * 60L * 60L * 1000L;
    /**
     * One file name shared by the LOAD, SAVE and EXPAND requests to the playlist manager and by
     * the reload intent that download-and-play nests in its PendingIntent, so all of them point at
     * the same saved list.
     */
    private static final String PLAYLIST_FILENAME = "Audio553531_playlist.json";

    //------------------------------------------------------------------------------------------
    //  Fields
    //------------------------------------------------------------------------------------------

    int appLabelRes = -1;
    /**
     * Set-as request waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound,
     * with the track index beside it; -1 in either means nothing waits. Both survive the trip to
     * the settings screen or permission dialog and are cleared once that answer is handled or
     * refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart; STREAM is only the value before the first
     * start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the visible
     * toast's text instead of queueing a new toast per tap.
     */
    private Toast toast = null;

    /**
     * Both begin as the same ARGB value; applyColor replaces them, activeColor for play, pause,
     * prev, next and the time and title texts, inactiveColor for shuffle and repeat while they are
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last toolbar swatch received, painted as the controls background; stays 0 until a swatch
     * other than -1 arrives.
     */
    private int toolbarSwatch;

    /**
     * serviceBound turns true in playConnection.onServiceConnected, serviceBinding when
     * bindService is called. onStart binds only when both are false, which keeps a second bind
     * from going out while the first is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the track context menu entries and the share action bar item. Ringtone
     * additionally needs hasTelephony in onCreateTrackMenu, and each set-as and share case in
     * onContextItemSelected checks its switch again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its rows and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset shown by the track info dialog; all are written into the saved state
     * and read back in onCreate, so the dialog can be refilled after recreation without a new
     * lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details dialog 3 is fetching. Saved as a Parcelable; a restored non-null value
     * tells onCreate that a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and set to null when a result, fallback or open failure ends the lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Failure runnable posted on handler when dialog 3 opens without an item; kept so
     * cancelTrackInfoToast can take it off the queue.
     */
    private UnableTrackInfoToast trackInfoToast;
    /**
     * URI checked by isNewBadHtml; a live item whose URI equals it skips TrackLookupTask and goes
     * straight to onMediaInfoResult with empty info. volatile makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Chooses the playlist route: true sends loads, expansions and saves through
     * Audio553531_PlaylistManager, false builds the list from resource arrays in onCreate.
     * onRestart and onStop act on the playlist only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * True after a fresh launch that did not come from a notification. The first refreshList or
     * service connection that finds both a playlist and a bound service settles it and clears it,
     * so track 0 is auto-played at most once per activity instance.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the refresh menu entry, null when the menu has none. refreshSpinning records
     * a spinner request made while refreshItem was missing, so onCreateOptionsMenu can start it
     * later; needsRefresh decides whether the refresh entry stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needsRefresh;
    /**
     * True while dialog 2 is meant to be open; its OK and cancel handlers clear it, and when it
     * was saved true onCreate passes 0 instead of a day to the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The list the activity shows and plays. Replaced by the manager's result in
     * PlaylistManagerReceiver, or by the service's own instance in playConnection when the ids
     * match, so later shuffle and repeat changes land on the object the service plays.
     */
    private Playlist currentPlaylist;

    private AudioCacheApi cacheApi;

    /**
     * Local broadcast manager obtained in onCreate; the four receivers below are registered with
     * it in onStart and removed in onStop, and a null receiver field means it is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility toggle for the blinking current-time view, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the thread that constructs it, the main thread for activities;
     * used to post dialog and toast work for the track info lookups.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Takes
     * precedence over track 0 autoplay and is reset to -1 once refreshList or playConnection has
     * acted on it.
     */
    private int autoPlayTrackIndex = -1;

    //------------------------------------------------------------------------------------------
    //  Views
    //------------------------------------------------------------------------------------------

    private ImageButton playButton;
    /**
     * Control views are looked up lazily with findViewById and cached; setTrackTitle,
     * setCurrentTimeText and setTotalTimeText fill a missing cache on first use, and onStop drops
     * titleView and seekBar so they are looked up again after the next start.
     */
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;

    //------------------------------------------------------------------------------------------
    //  Services
    //------------------------------------------------------------------------------------------

    private AudioCacheService audioCacheService;
    /**
     * Service instances taken from the binders in the two ServiceConnections; each is null until
     * its connection reports in.
     */
    private AudioService audioService;
    /**
     * True from a successful bindService call in onStart until onStop unbinds;
     * cacheConnection.onServiceDisconnected also clears it.
     */
    private boolean cacheBound;

    //------------------------------------------------------------------------------------------
    //  Utils
    //------------------------------------------------------------------------------------------

    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    private static boolean defaultFlag = true;
    /**
     * Text last put in the title view; kept even when the view is missing, saved as "StatusText"
     * and restored in onCreate.
     */
    private String statusText;

//! ---------------------------------------------------------------------------------------------
//! region Overrides
//! ---------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio553531_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen;
        // the result code is not read, only whether writing is now allowed.
        if (request == 50)
        {
            if (canWriteSettings())
            {
                // Access granted and a set-as request is waiting: continue with the storage
                // permission step for the same type and track.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                // Still not allowed: drop the waiting request so a later permission answer does
                // not act on it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view)
    {
        // Dispatches on the id of the tapped control; onCreate attaches this listener to play,
        // pause, prev, next, shuffle and repeat.
        if (view == null)
        {
            return;
        }
        int viewID = view.getId();

        // Play hands the activity's playlist to the service and starts at its current index, or 0
        // without a playlist, from position 0. Nothing happens before the service is bound.
        if (viewID == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int index = 0;
                if (currentPlaylist != null)
                {
                    index = currentPlaylist.getCurrentIndex();
                }
                intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
                // Player type 0 is the same value onStart passes when binding.
                intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio553531");
            }
        }
        else if (viewID == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewID == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewID == R.id.prev)
        {
            // When the service plays this playlist, the service moves to the previous track;
            // otherwise only the local playlist's current index moves and the list is redrawn to
            // show it, without starting playback.
            if (isPlayingCurrent())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            {
                if (currentPlaylist != null)
                {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewID == R.id.next)
        {
            if (isPlayingCurrent())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            {
                if (currentPlaylist != null)
                {
                    // Same split as prev; the local step uses AdvanceMode.MANUAL.
                    currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
        }
        else if (viewID == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffle = getShuffleMode();

            // Toggles between the two shuffle modes with a toast of the new state; e.g. SEQUENTIAL
            // becomes SHUFFLE with the shuffle-on text.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewID == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeat = getRepeatMode();

            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (repeat)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }


    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indices are ignored; any other index goes to playTrackAt, which reads the item
        // from the adapter.
        if (index < 0)
        {
            return;
        }
        playTrackAt(index);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio553531");
    }


    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // Builds the long-press menu for one row. The track index is stored as each entry's item
        // id and the action as its group id, 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info,
        // and onContextItemSelected reads both back. The TrackListAdapter group constants handled
        // there are not added by this method.
        if ((currentPlaylist == null) || !currentPlaylist.isValidIndex(index))
        {
            return;
        }
        AudioItem item = currentPlaylist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The track info entry is offered only when the index resolves to an item, whose title
            // then heads the menu.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs a phone radio; hasTelephony treats a missing TelephonyManager as present.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index set in onCreateTrackMenu; -1 means the entry did not
        // come from a track menu, and it goes to the superclass.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    // Set-as flow: with write-settings access go straight to the storage
                    // permission step, otherwise remember type and index and ask for
                    // write-settings first, which onActivityResult resumes. Cases 2 and 3 follow
                    // the same path with their own type.
                    if (canWriteSettings())
                    {
                        setAsWithPermission(1, index);
                    } else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(2, index);
                    } else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(3, index);
                    } else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }

            case 4:
            {
                if (shareMenuEnabled)
                {
                    // Share builds plain text from describeItem and starts an ACTION_SEND activity
                    // with it; a missing playlist or item shows an error toast and sends nothing.
                    Intent sendIntent = null;

                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(index);

                        if (audioItem != null)
                        {
                            String body = describeItem(audioItem);
                            if (body.length() == 0)
                            {
                                body = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case 6:
            {
                // Info stores the item and opens progress dialog 3; onPrepareDialog for that
                // dialog starts the actual lookup.
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case TrackListAdapter.GROUP_DOWNLOAD_AND_PLAY:
            {
                if (currentPlaylist == null)
                {
                    break;
                }

                AudioItem audioItem = currentPlaylist.getItem(index);

                // Download-and-play applies only to items that are cacheable and not live. The
                // cache service is handed a PendingIntent that starts PLAY for this index.
                if (!((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLive()))
                {
                    // Every PendingIntent here gets its own request code from RequestCodes.next().
                    // Equal request codes with equal intents would share one PendingIntent token,
                    // and flags without FLAG_UPDATE_CURRENT keep the first extras, so a reused code could deliver an older
                    // track index.
                    int afterID = RequestCodes.next();
                    // The playlist id, manager prefix and title go into the PLAY intent along with
                    // the index; the title is left out when null or empty.
                    Playlist playlist = currentPlaylist;
                    String title = audioItem.title;
                    Intent afterIntent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
                    afterIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
                    afterIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                    if (playlist != null)
                    {
                        afterIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
                    }
                    afterIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio553531_PlaylistManager.getIntentPrefix());
                    if ((title != null) && !title.isEmpty())
                    {
                        afterIntent.putExtra(AudioService.EXTRA_TITLE, title);
                    }

                    // A LOAD intent for the saved playlist file is nested inside the PLAY intent
                    // as a second PendingIntent with its own request code.
                    Intent loadIntent = Audio553531_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                    afterIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    PendingIntent afterPending = PendingIntent.getService(this, afterID, afterIntent, PendingIntent.FLAG_IMMUTABLE);
                    // With the cache service bound, requestDownload is called directly; otherwise
                    // the service is started with a DOWNLOAD intent carrying the URI, the autoplay
                    // flag and the same PendingIntent.
                    if (afterPending != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri, false, true, afterPending);
                        } else
                        {
                            Intent cacheIntent = new Intent("com.valnedex.alan_songs_walker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY_INTENT", afterPending);
                            startService(cacheIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio553531");
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case TrackListAdapter.GROUP_DOWNLOAD:
            {
                if (currentPlaylist == null)
                {
                    break;
                }
                AudioItem audioItem = currentPlaylist.getItem(index);

                if (!(audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive()))
                {
                    Intent intent = null;

                    // Plain download mirrors the above without autoplay: unbound sends a DOWNLOAD
                    // intent with AUTOPLAY false, bound calls download directly.
                    if (audioCacheService == null)
                    {
                        intent = new Intent("com.valnedex.alan_songs_walker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.valnedex.alan_songs_walker.extra.AUTOPLAY", false);
                    } else
                    {
                        audioCacheService.download(audioItem.uri);
                    }
                    if (intent != null)
                    {
                        startService(intent);
                    }
                }
                break;
            }

            case TrackListAdapter.GROUP_CANCEL_DOWNLOAD:
            {
                if (currentPlaylist == null)
                {
                    break;
                }
                // Cancelling needs the bound service; unlike download and delete there is no
                // intent fallback.
                if (audioCacheService == null)
                {
                    break;
                }
                AudioItem audioItem = currentPlaylist.getItem(index);

                if (audioItem == null)
                {
                    break;
                }
                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }

            // Both play entries share onTrackSelected's path, without its negative-index check.
            case TrackListAdapter.GROUP_PLAY:
            case TrackListAdapter.GROUP_PLAY_DOWNLOADED:
            {
                playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio553531");
                break;
            }

            case TrackListAdapter.GROUP_PAUSE:
            {
                boolean canPause = false;
                // Pause and stop act only on the track the service holds: same playlist id and the
                // row is the current index. startPosition is reset and auto-resume switched off
                // before the intent goes out.
                if ((audioService != null) && (currentPlaylist != null))
                {
                    canPause = currentPlaylist.hasSameId(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index);
                }
                if (canPause)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case TrackListAdapter.GROUP_STOP:
            {
                boolean canStop = false;
                if ((audioService != null) && (currentPlaylist != null))
                {
                    canStop = currentPlaylist.hasSameId(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index);
                }
                if (canStop)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case TrackListAdapter.GROUP_PLAY_FROM_START:
            {
                // Play-from-start needs a bound player and a playlist. For the current track it
                // seeks to 0 and clears saved progress; for another track it clears saved progress
                // only while the cache service is bound. The list is redrawn only when something
                // changed.
                if ((audioService == null) || (currentPlaylist == null))
                {
                    break;
                }
                boolean isUpdated = false;
                boolean isCurrentTrack = currentPlaylist.hasSameId(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(index);

                if (isCurrentTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(currentPlaylist.getTrackUri(index), 0);
                    }
                    isUpdated = true;
                } else
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(currentPlaylist.getTrackUri(index), 0);
                        isUpdated = true;
                    }
                }
                if (isUpdated)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case TrackListAdapter.GROUP_DELETE_DOWNLOADED:
            {
                if (currentPlaylist == null)
                {
                    break;
                }
                AudioItem audioItem = currentPlaylist.getItem(index);

                if (audioItem == null)
                {
                    break;
                }
                // Delete removes the cached file directly through the bound cache service, or by a
                // DELETE intent when unbound.
                if (audioCacheService == null)
                {
                    Intent cacheIntent = new Intent("com.valnedex.alan_songs_walker.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.valnedex.alan_songs_walker.extra.FROM_URI", audioItem.uri);
                    startService(cacheIntent);
                } else
                {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Reached by every group case, including those whose guards broke out early without
        // acting, so those items count as handled too.
        return true;
    }


    @Override
    public void onCreate(Bundle state)
    {
        // Setup order matters: controls are inflated and wired before the recycler is set up,
        // saved state is read before the playlist route is chosen, and colors are applied last,
        // once every tinted view exists.
        super.onCreate(state);
        Intent intent;

        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean isLookupRestored = false;

        setToolbarTitle(R.string.Audio553531_activity_title);

        // The controls come from a ViewStub. NO_ID leaves the inflated root's own id in place
        // instead of replacing it; if inflation returns null the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setControlsVisible toggles them; the other
        // buttons only need the click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        // Fixed size tells RecyclerView that adapter changes do not change its own size; the
        // layout manager is kept for scrolling to saved or current positions.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label resource as not yet resolved.
        if (appLabelRes == -1)
        {
            appLabelRes = AppInfo.getLabelRes(this);
        }
        // Keys mirror onSaveInstanceState. A restored pendingItem means a lookup was running,
        // which makes the playlist load below use a zero age limit.
        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                isLookupRestored = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is put back before the service connects; updateControls may
                // replace it later.
                setTrackTitle(statusText);
            }
            // refreshSpinning is restored so onCreateOptionsMenu can resume a spinner that was
            // showing.
            refreshSpinning = state.getBoolean("StartProgressWhenActionReady");
            needsRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }


        intent = getIntent();
        boolean isStartedFromNotification = false;

        if (intent != null)
        {
            // A notification launch suppresses the default track 0 autoplay but not an explicit
            // AutoPlayTrack index.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            isStartedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Also false after any recreation with saved state, so a rotation does not start playback
        // again.
        autoPlayPending = (state == null) && !isStartedFromNotification;

        // If the manager is neither loading nor expanding, this activity starts the work:
        // expandable lists are loaded from file, others are built right here.
        if (!Audio553531_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553531_track_types, R.array.Audio553531_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // Age limit: 0 when a track info lookup or dialog is being restored, otherwise
                // DAY_MILLISECS, 24 × 60 × 60 × 1000 = 86,400,000 ms. PlaylistManagerReceiver
                // handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
                long stalenessMillis = isLookupRestored || showingTrackInfo ? 0L : DAY_MILLISECS;
                requestPlaylistLoad(stalenessMillis);
            } else
            {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes, and shown at once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio553531/playlist_2";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio553531_track_files,
                        R.array.Audio553531_track_titles,
                        R.array.Audio553531_track_descriptions,
                        R.array.Audio553531_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                currentPlaylist = tracksExpander.build();
                refreshList();
            }
        } else
        {
            // The manager is already busy, so the playlist arrives through
            // PlaylistManagerReceiver. On a fresh start the expandable flag is recomputed since no
            // saved state holds it; a running expansion shows the spinner.
            if (state == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553531_track_types, R.array.Audio553531_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio553531_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Current rotation stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyColor(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs: 2 is the track info dialog, 3 the indeterminate lookup progress; both
        // are filled in onPrepareDialog, which runs on each showDialog.
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // saved as open and not brought back after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a task exists; removeDialog(3) discards the
                        // dialog so the next lookup builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon when enabled, otherwise removed from the
        // menu.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // With a refresh action the item is kept and a spinner requested earlier is started now
        // that the item exists; otherwise the item is removed and refreshItem cleared, so spinner
        // calls only set the flag.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshSpinner();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is reloaded into the same content ad layout used in onCreate.
        AdBannerLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onDestroy()
    {
        // Cancels any running lookup and drops the lookup item and the service reference taken
        // from the binder.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;
        int itemID = item.getItemId();

        switch (itemID)
        {
            case R.id.goto_current_track:
            {
                // Scrolls to the current track only when the service plays this playlist, has a
                // track loaded and the index is in range; anything else shows a toast.
                if (isPlayingCurrent() && audioService.hasTrack() && currentPlaylist.isValidIndex(currentPlaylist.getCurrentIndex()))
                {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                } else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;
            }

            case R.id.refresh:
            {
                // The first visible position is saved before expanding so refreshList can scroll
                // back once the new list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio553531");
                isHandled = true;
                break;
            }

            case R.id.share:
            {
                String listenTo = "";

                // Prefers the service's now-playing text, skipped when it equals the no-track
                // string; a remote item's URI follows after a space. Example: text "Song" gives
                // the listening_to string filled with "Song", then " " and the URI.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();

                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
                    {
                        listenTo = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (listenTo.length() > 0)
                        {
                            listenTo += " ";
                        }
                        listenTo += audioItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                {
                    // Without a loaded track the playlist's current item is described; with
                    // neither, the app label fills the text below.
                    listenTo = describeItem(currentPlaylist.getCurrentItem());
                }
                if (listenTo.length() == 0)
                {
                    listenTo = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listenTo);
                startActivity(sendIntent);
                isHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // The shuffle entries set the mode without a toast; isHandled stays false here, so
                // the item also goes to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat entries take effect only with a playlist present; otherwise the item
                // falls through to the superclass.
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }


            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            }
        }
        // Items not matched above, or left unhandled, go to the superclass.
        return isHandled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll position and playback index are written each time the activity leaves the
        // foreground.
        saveListPosition();
        // Leaving the foreground ends the retain window opened by a configuration change.
        retaining = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing of a managed dialog, so the fields are read again every time.
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View line, heading;

        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo && (trackInfoView != null))
                {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // The title row is filled on every showing, with a fallback text when the
                        // title is null or empty.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream info and description share one pattern: a
                    // non-empty value shows heading, divider and text, while an empty or null
                    // value hides all three.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied via post, after the view has been laid
                            // out with its new text.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:
            {
                // Dialog 3 being shown is what begins the lookup. Live streams use TrackLookupTask
                // unless the URI equals lastBadHtml; other items use AssetMetadataTask or
                // StreamInfoTask with a metadata callback.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            MediaLookupService.ResultListener listener = new TrackLookupCallback(this, item);
                            TrackLookupTask task = new TrackLookupTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        } else
                        {
                            // A repeated bad URI skips the lookup and shows the dialog with empty
                            // info at once.
                            onMediaInfoResult(item, MediaInfo.empty());
                        }
                    } else
                    {
                        pendingItem = item;
                        MetadataListener listener = new MetadataCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String assetPath = item.uri;
                                String playlistFolder = currentPlaylist.audioFolder;
                                // Assets are opened relative to the playlist's audio folder when
                                // it is set; e.g. folder "tracks" and URI "a.mp3" open
                                // "tracks/a.mp3", while an empty folder opens "a.mp3".
                                if ((playlistFolder != null) && !"".equals(playlistFolder))
                                {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException e)
                            {
                                // Opening the asset failed: the lookup is cleared and
                                // TrackInfoFallback is posted to run after this callback returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else if (handler != null)
                {
                    // No item to look up: the failure runnable is posted and kept in
                    // trackInfoToast for cancelling.
                    handler.post(trackInfoToast = new UnableTrackInfoToast(this));
                }
                break;
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                // Checks the radio entry for the current mode each time the menu opens; shuffle
                // picks off for SEQUENTIAL and on otherwise.
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS select their own.
                int id = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // Request codes 1, 2 and 3 come from setAsWithPermission; a grant runs
                // setAsRingtone for the waiting track with the matching RingtoneManager type. An
                // empty result array counts as denied.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every outcome, granted or not, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return: EXPANDED status expands again from
        // resources, SAVED reloads the file with a one-day limit, and other statuses leave the
        // list alone.
        if (playlistExpandable)
        {
            AdBannerLoader.reset();

            PlaylistStatus status = Audio553531_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DAY_MILLISECS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        AudioItem pending = pendingItem;

        // pendingItem is saved only when present, so its absence tells onCreate that no lookup was
        // running.
        if (pending != null)
        {
            outState.putParcelable("GettingTrackInfo", pending);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read from its view only while it is showing;
        // otherwise no offset is written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Player mode is read again from preferences on each start.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Binding with the START action and player type 0 creates the service if needed;
        // serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.valnedex.alan_songs_walker.audio.action.START", null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // bindService's return value says whether binding began; false leaves cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null, and onStop nulls it after
        // unregistering, so start and stop stay paired. This one takes state, position,
        // now-playing text, track and error broadcasts.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);

            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Results from SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);

            filter.addAction(SetRingtoneService.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The rows follow the cache: a state change, a finished, deleted, failed or cancelled
        // download, and the cache index once it is loaded.
        if (cacheServiceReceiver == null)
        {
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
        // Before playConnection reports in, audioService may be null and this shows the idle
        // controls.
        updateControls();
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable list is saved on each stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio553531_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToDisk();
        }
        // Cancelling makes the task's onPostExecute skip its redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding follows a bind, connected or not. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // Unbinding does not deliver onServiceDisconnected, so the cache service reference is
            // cleared here.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up fresh; the spinner is hidden
        // and its flag cleared.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionColor)
    {
        // -1 means no swatch, and the controls keep their background. actionColor may also be -1,
        // in which case applyColor uses the theme accent.
        if (swatchColor != -1)
        {
            // The swatch is kept and painted as the controls' background.
            toolbarSwatch = swatchColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        // Icons and texts are tinted again with the action color, or with theme colors when it is
        // -1.
        applyColor(actionColor);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

//endregion

//! ---------------------------------------------------------------------------------------------
//! region Methods
//! ---------------------------------------------------------------------------------------------

    // A swatch of -1 means: take the accent color from the toolbar theme.
    private void applyColor(int swatch)
    {
        // Example: with -1 and a toolbar theme, activeColor becomes that theme's foreground; when
        // no toolbar theme resolves, activeColor keeps its previous value.
        if (swatch == -1)
        {
            int toolbarStyleID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            int foregroundColor;

            if (toolbarStyleID != 0)
            {
                Context wrapper = ThemeUtils.getThemedContext(this, toolbarStyleID);

                foregroundColor = ThemeUtils.getForegroundColor(wrapper);

                activeColor = foregroundColor;
            }
        } else
        {
            activeColor = swatch;
        }
        // inactiveColor starts as activeColor and, when a toolbar theme exists, becomes the
        // theme's secondary color derived from it.
        inactiveColor = activeColor;

        int toolbarStyleID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleID != 0)
        {
            Context wrapper = ThemeUtils.getThemedContext(this, toolbarStyleID);
            inactiveColor = ThemeUtils.getSecondaryColor(wrapper, activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // Shuffle and repeat get the inactive tint here; updateShuffleIcon and
            // updateRepeatIcon tint them again for their mode.
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }


    /**
     * Write-settings access is a runtime grant only from API 23 (M); below that it is reported as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean writeOK = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeOK = Settings.System.canWrite(this);
        }
        return writeOK;
    }


    // An answer has arrived, so the lookup is over: no task is kept and no item waits for the
    // fallback.
    void cancelTrackInfoFallback()
    {
        trackInfoTask = null;
        pendingItem = null;
    }


    // Track info is about to show, so a queued failure toast is dropped.
    void cancelTrackInfoToast()
    {
        handler.removeCallbacks(trackInfoToast);
        trackInfoToast = null;
    }


    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it to
     * PLAYLIST_FILENAME afterwards. A playlist built with the path, load mode, current modes and
     * owner class is handed over through the manager's static setter first. The spinner stays on
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553531_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio553531/playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio553531_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553531_track_files);
        intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553531_track_titles);
        intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553531_track_descriptions);
        intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553531_track_types);
        intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }


    /**
     * Returns "audio_event", lowercasing "Audio" at each call.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Mode preferences (REPEAT_MODE, PLAYLIST_MODE) live in their own file, apart from the
     * activity's getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.valnedex.alan_songs_walker.AudioActivity", MODE_PRIVATE);
    }


    /**
     * loadRepeatPref returns null only when getPrefs does, since a missing key yields OFF; so the
     * playlist, service and OFF fallbacks below are reached only in that case.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    /**
     * Same order as getRepeatMode: the stored value, SEQUENTIAL when nothing is stored, and the
     * playlist and service fallbacks only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShufflePref();

        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Reports telephony unless a TelephonyManager exists and says the phone type is NONE; a null
     * manager counts as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Collapsing the action view ends the spinner; the flag is cleared even when there is no item.
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
        {
            refreshItem.collapseActionView();
        }
        refreshSpinning = false;
    }


    /**
     * False for a null URI or one equal to lastBadHtml, so onPrepareDialog skips the network
     * lookup for those.
     */
    private boolean isNewBadHtml(String uri)
    {
        boolean isNew = true;

        if ((uri == null) || uri.equals(lastBadHtml))
        {
            isNew = false;
        }
        return isNew;
    }


    private boolean isPlayingCurrent()
    {
        // True only when the bound service holds a playlist that hasSameId this one. Prev, next,
        // the seek bar and the broadcasts defer to the service only in that case.
        return (audioService != null) && (currentPlaylist != null) &&
                currentPlaylist.hasSameId(audioService.getPlaylist());
    }


    /**
     * True when external storage reports MEDIA_MOUNTED; setAsRingtone shows a toast and stops
     * otherwise.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if the stored text is not a constant name; a
            // missing key gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(modeText);
        }
        return repeatMode;
    }


    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeText);
        }
        return mode;
    }


    /**
     * Builds the share text. Example: title "Song", album "A", no artist, year "1999" gives "Song
     * (A, 1999)"; artist "B" alone gives "Song (B)". A remote item appends a space and its URI.
     * Without a title the URI alone is used, or an empty string, and the result is wrapped in the
     * listening_to string in each case.
     */
    private String describeItem(AudioItem item)
    {
        String listeningTo = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else
            {
                String text = item.uri;

                if ((text != null) && (text.length() > 0))
                {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }


    /**
     * Sets the playlist's current index before reading the adapter's item at the same index, then
     * sends PLAY for that index when both the item and the service exist.
     */
    private void playTrackAt(int index)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        // Playback starts only with a bound service and an item from the adapter. startPosition is
        // reset and autoplay switched off before the PLAY intent goes out.
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
            startService(intent);
            // titleView is dropped so the next setTrackTitle or updateControls looks it up again.
            titleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind it, and
            // playConnection updates the controls on connect.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playConnection, BIND_AUTO_CREATE);
            } else
            {
                updateControls();
            }
        }
    }


    /**
     * Creates the adapter on the first call and afterwards swaps its playlist, then restores the
     * scroll position, starts a cache sync and settles autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio553531));
        } else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        syncCache();
        // Autoplay waits for both a playlist and a bound service; if the service is missing,
        // playConnection makes the same decision when it connects.
        if ((currentPlaylist != null) && (audioService != null))
        {
            // Example: AutoPlayTrack 3 with the service stopped plays track 3 and resets the index
            // to -1; with the service playing, nothing starts and the index is still reset.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = currentPlaylist.hasSameId(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else
            {
                // Without a pending autoplay there is nothing to decide, and the flag is already
                // false.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isSamePlaylist = currentPlaylist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
            }
            // Cleared after the decision, whether anything played or not, so later refreshes do
            // not start playback again.
            autoPlayPending = false;
        }
    }


    /**
     * The age limit goes to the manager in milliseconds; PlaylistManagerReceiver handles the
     * answer.
     */
    private void requestPlaylistLoad(long stalenessMillis)
    {
        Intent intent = new Intent("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.action.LOAD", null, this, Audio553531_PlaylistManager.class);

        intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.MAX_AGE_MILLISECS", stalenessMillis);
        startService(intent);
    }


    private void requestWriteSettings(int type, int index)
    {
        // The waiting request is stored before the dialog so onActivityResult can resume it after
        // the settings screen.
        pendingRequestCode = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener permitListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case Dialog.BUTTON_POSITIVE:
                    {
                        // OK opens the system write-settings page for this package with request
                        // code 50; Cancel, back or any other button clears the waiting request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valnedex.alan_songs_walker"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), permitListener, cancelListener);
    }


    /**
     * The blinker may have left the current time invisible, so stopping it also shows the view
     * again; nothing happens until currentTimeView has been looked up.
     */
    private void resetTitleBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the saved first visible row, 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible and is stored as 0. The playlist's player state and
            // current track go into the same commit.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent goes
     * out.
     */
    private void savePlaylistToDisk()
    {
        Intent intent = new Intent("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.action.SAVE", null, this, Audio553531_PlaylistManager.class);

        intent.putExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio553531_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }


    /**
     * Checks run in order: mounted storage, a playlist, an item at a valid index, not a live
     * stream, and for ringtones a phone radio; each failure shows its own toast. Success starts
     * SetRingtoneService with the item, the playlist's audio folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (isStorageMounted())
        {
            if (currentPlaylist != null)
            {
                AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
                        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, currentPlaylist.audioFolder);
                        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void setAsWithPermission(int type, int trackIndex)
    {
        // The waiting request is recorded first, since the permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            DialogInterface.OnClickListener permitListener;
            DialogInterface.OnCancelListener cancelListener;

            // When Android asks for a rationale, a dialog explains first and OK requests the
            // permission with pendingRequestCode as request code; otherwise the request goes out
            // at once with type as request code. Both hold the same 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                permitListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case Dialog.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio553531.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), permitListener, cancelListener);
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else
        {
            // Permission already held: the type maps to RingtoneManager's ringtone, notification
            // or alarm type, other values do nothing, and the waiting request is cleared.
            switch (type)
            {
                case 1:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Of the buttons found, exactly one of play and pause is visible: pause only while playing and
     * the service holds this playlist, play in every other case.
     */
    private void setControlsVisible(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrent();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Looked up once and cached; the blinker and resetTitleBlink use the same field.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }


    /**
     * Applies the mode to the service and the activity's playlist, updates the icon, stores it
     * under REPEAT_MODE and shows msg when non-empty; menu calls pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }


    /**
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling each for
     * SHUFFLE, and stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shouldShuffle = true;

                // A service playlist with the same order as the local one, for instance the same
                // object just shuffled above, is not shuffled again, which keeps both orders
                // equal.
                if ((currentPlaylist != null) && playlist.hasSameOrder(currentPlaylist))
                {
                    shouldShuffle = false;
                }
                if (shouldShuffle)
                {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }


    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }


    /**
     * statusText is stored even when the view is missing, so it is saved and restored with the
     * instance.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }


    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Without a menu item the request is kept in refreshSpinning, and onCreateOptionsMenu starts
     * the spinner once the item exists.
     */
    private void showRefreshSpinner()
    {
        boolean spinnerPending = true;
        if (refreshItem != null)
        {
            refreshItem.expandActionView();
            spinnerPending = false;
        }
        refreshSpinning = spinnerPending;
    }


    /**
     * Null or empty messages are skipped; one Toast is created lazily and reused.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    /**
     * Ends a lookup with its result, as onPrepareDialog does directly for a repeated bad URI. The
     * task and pending item are cleared at once; the dialog work is posted to handler.
     */
    void onMediaInfoResult(AudioItem item, final MediaInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    String infoText;

                    // A null result or the shared empty instance shows only the item's title and
                    // description; the stream info text stays empty, so its row is hidden.
                    if ((info == null) || (info == MediaInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        infoText = "";
                    } else {
                        String text, newline = System.getProperty("line.separator");

                        text = info.getSongTitle();
                        if ((text.length() > 0))
                        {
                            // A song title from the stream follows after two line separators; e.g.
                            // item "Radio" and song "Tune" give "Radio", a blank line, then
                            // "Tune".
                            trackInfoTitle = item.title + newline + newline + text;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream figures: online for a non-zero status, current and
                        // unique listeners, peak, maximum and bitrate.
                        infoText = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Artist, album and year are emptied so values from an earlier lookup are
                    // hidden; showDialog(2) then runs onPrepareDialog with these fields.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.checkState();
                // When the service plays a different list whose id also differs from the new one,
                // the method returns and leaves the service untouched.
                if (!svcPlaylist.isSame(currentPlaylist))
                {
                    if (!svcPlaylist.hasSameId(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is used only if the item there matches the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item, then by URI. Example: index 2 holds another item after a reorder, the
                    // current item is found at 5, and 5 becomes the new list's index.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.same(svcPlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // When the service already had a playlist, its state is copied into the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // The service then receives the new list, starting from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    // The rows show the bound cache service's items; CacheSyncTask brings their states in line with
    // the files and the player first.
    private void syncCache()
    {
        TrackListAdapter adapter = (recyclerView != null) ? (TrackListAdapter)recyclerView.getAdapter() : null;
        if (adapter != null)
        {
            adapter.setCache(audioCacheService);
        }
        // The previous sync is cancelled; its loop stops at the next item and its result is not
        // applied.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        // owner is set before execute, since doInBackground reads the activity's fields through
        // it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }


    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String typeName(int type)
    {
        int typeID = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeID = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeID = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeID = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(typeID);
    }


    // The fields were just filled and showDialog(2) draws them through onPrepareDialog; the new
    // info starts at the top.
    void updateTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }


    private void updateControls()
    {
        // The seek bar is looked up on each call, since onStop drops it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Active branch, taken while the service plays this playlist: the bar's maximum
            // becomes the track duration and the title is filled when none is shown.
            if ((audioService != null) && isPlayingCurrent())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentDuration;
                    int currentPosition = audioService.getCurrentPosition();

                    // -1 from getCurrentPosition, or from getDuration below, shows 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentDuration = TimeFormat.format(currentPosition);
                    } else
                    {
                        currentPosition = 0;
                        seekBar.setProgress(currentPosition);
                        currentDuration = "0:00";
                    }
                    setCurrentTimeText(currentDuration);

                    // Displaying Total Duration time
                    currentPosition = audioService.getDuration();
                    String totalDuration;
                    if (currentPosition != -1)
                    {
                        totalDuration = TimeFormat.format(currentPosition);
                    } else
                    {
                        totalDuration = "0:00";
                    }
                    setTotalTimeText(totalDuration);
                    // Starts the once-a-second progress updates while playing; progressUpdater
                    // posts itself again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // A new listener on each call; only user drags seek, and only while this playlist
                // is still current, so progress set by code never seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrent())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Play or pause follows the service's playing state.
                setControlsVisible(audioService.isPlaying());
            } else
            {
                // Idle branch: bar and times reset to 0:00, the no-track title is shown, blinking
                // stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setControlsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;

            // OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the
            // active tint, ALL_TRACKS the plain icon in the active tint.
            switch (mode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                // SHUFFLE keeps the current image and only switches to the active tint; SEQUENTIAL
                // resets the image and tints it inactive.
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

//endregion

//! ---------------------------------------------------------------------------------------------
//! region Broadcast receivers
//! ---------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies playback broadcasts to the controls; each broadcast is ignored unless the
         * service plays this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrent())
            {
                return;
            }
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action))
            {
                String stateName = intent.getStringExtra(AudioService.EXTRA_STATE);
                intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the state extra is missing or not a known state name.
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state)
                {
                    // Stopped resets bar, time, buttons and blinking, and blanks a real title
                    // while keeping the no-track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setControlsVisible(false);
                        resetTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the pause button early along with the service's now-playing
                    // text.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setControlsVisible(true);
                        resetTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Playing runs a full updateControls, which also restarts the progress
                    // updates.
                    case Playing:
                    {
                        updateControls();
                        setControlsVisible(true);
                        resetTitleBlink();
                        break;
                    }

                    case Paused:
                    {
                        setControlsVisible(false);
                        // Paused starts the blinker; resetTitleBlink stops it in the other
                        // states.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                }
                // Every state change redraws the rows so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action))
            {
                // Position changes move the bar and time only when the seek bar is cached.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no-track string; while stopped, a real title is blanked
                // instead of replaced.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                } else
                {
                    if ((audioService != null) && audioService.getState() == AudioService.State.Stopped)
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action))
            {

            } else if (AudioService.BROADCAST_ERROR.equals(action))
            {
                // Errors replace the title with the service's message.
                String msg = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }


    /**
     * Any cache broadcast triggers a full syncCache, which cancels a sync already running.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            syncCache();
        }
    }


    /**
     * Applies playlist manager results: LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isSameList is worked out before currentPlaylist is replaced, so it compares the
                // service's list with the old one; a service without a playlist counts as same and
                // is handed the new list below.
                boolean isSameList;
                if (audioService == null)
                {
                    isSameList = false;
                } else
                {
                    Playlist playlist = audioService.getPlaylist();
                    isSameList = playlist == null || playlist.hasSameId(currentPlaylist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio553531_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    // The stored repeat and shuffle modes overwrite whatever the loaded playlist
                    // carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the new list already carries
                    // the service's current index when rows are drawn.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved straight back to file; the expanded branch below does
                    // not save, as expandPlaylist asks the manager to save after expanding.
                    savePlaylistToDisk();
                    if (isSameList)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null)
                    {
                        // A paused track on this playlist brings back the blinking time.
                        if (isPlayingCurrent() && (audioService.getState() == AudioService.State.Paused))
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded: build it from resources.
                expandPlaylist();
            } else if ("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSameList;
                if (audioService == null)
                {
                    isSameList = false;
                } else
                {
                    Playlist playlist = audioService.getPlaylist();
                    isSameList = playlist == null || playlist.hasSameId(currentPlaylist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio553531_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSameList)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops after an expansion result, also when no playlist was
                // available.
                hideRefreshSpinner();
            } else if ("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.valnedex.alan_songs_walker.Audio553531.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.valnedex.alan_songs_walker.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        default:
                        {
                            break;
                        }

                        // Only ERROR_EXPANDING needs action; other statuses are ignored, and
                        // valueOf throws for an unknown name.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Registered in onStart for both SetRingtoneService results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if (SetRingtoneService.RINGTONE_SET.equals(action))
            {
            } else if (SetRingtoneService.ERROR.equals(action))
            {
            }
        }
    }
//endregion

//! ---------------------------------------------------------------------------------------------
//! region Nested classes
//! ---------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Reconciles the cache service's per-track states with files on disk and with the player,
         * on a background thread; syncCache sets owner. doInBackground returns whether anything
         * changed, and onPostExecute redraws the list in that case unless cancelled.
         */
        Audio553531 owner;


        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The activity's fields are read from the background thread through owner.
            Playlist playlist = owner.currentPlaylist;
            boolean needUpdate = false;

            if ((playlist != null) && (owner.audioCacheService != null))
            {
                // cacheReady gates the file checks; canAutoDownload gates starting queued
                // downloads.
                boolean cacheReady = NetworkChecker.canUseCache();
                boolean canAutoDownload = NetworkChecker.canAutoDownload();

                if (owner.audioService != null)
                {
                    boolean isSame = owner.currentPlaylist.hasSameId(owner.audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty() and isSame
                    // is false, so no row receives player states.
                    AudioItem current = isSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.currentPlaylist.size();

                    needUpdate = false;
                    // The loop checks isCancelled per item, so a newer sync stops this one partway
                    // through the list.
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(current);

                            // Untracked URIs get no cache changes here but can still receive
                            // player states below.
                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                // hasFile is true only once the cache is set up, with a non-empty
                                // file name whose cache file exists. A flagged entry without it
                                // loses its flag.
                                if (cacheItem.downloaded)
                                {
                                    boolean hasFile = cacheReady && (owner.audioCacheService != null) && (cacheItem.filename != null) &&
                                            (cacheItem.filename.length() > 0) &&
                                            new File(owner.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (!hasFile)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag gets the flag when its
                                    // file exists and drops to NONE when not; either way the list
                                    // is redrawn.
                                    boolean hasFile = cacheReady && (owner.audioCacheService != null) && (cacheItem.filename != null) &&
                                            (cacheItem.filename.length() > 0) &&
                                            new File(owner.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (hasFile)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued items start downloading when the network allows auto
                                // download, skipping non-cacheable and live ones.
                                if (canAutoDownload && (state == CacheItem.State.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive())
                                    {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING) || (state == CacheItem.State.STREAMING))
                                {
                                    // A PLAYING or STREAMING row that is not the service's current
                                    // track is set to STOPPED, clearing play states left from
                                    // earlier tracks.
                                    boolean setToStopped = true;

                                    if (isSame && isCurrent)
                                    {
                                        setToStopped = false;
                                    }
                                    if (setToStopped)
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; other service states leave it unchanged.
                            if (isSame && isCurrent)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a bound player only the file checks run; no downloads start and no
                    // play states change.
                    int count = owner.currentPlaylist.size();

                    needUpdate = false;
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean hasFile = cacheReady && (owner.audioCacheService != null) && (cacheItem.filename != null) &&
                                            (cacheItem.filename.length() > 0) &&
                                            new File(owner.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (!hasFile)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    boolean hasFile = cacheReady && (owner.audioCacheService != null) && (cacheItem.filename != null) &&
                                            (cacheItem.filename.length() > 0) &&
                                            new File(owner.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (hasFile)
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // needUpdate is boxed to Boolean, which onPostExecute casts back.
            return needUpdate;
        }


        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needUpdate = (Boolean)result;
            // A cancelled task skips the redraw.
            if (!isCancelled() && needUpdate)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


//endregion

//! ---------------------------------------------------------------------------------------------
//! region Callbacks
//! ---------------------------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable()
    {
        // Updates bar and time from the service each second while playing; the chain ends when
        // playback stops, the seek bar has been dropped, or the service reference is null.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    String currentDuration;
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentDuration = TimeFormat.format(currentPosition);
                    } else
                    {
                        seekBar.setProgress(currentPosition);
                        currentDuration = "0:00";
                    }
                    setCurrentTimeText(currentDuration);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Toggles the current time between visible and invisible on each tick; started while paused
     * and stopped by resetTitleBlink.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Takes the cache service from its binder, calls setCurrentFilename and mergeAndDelete with
     * the two cache file names, then runs the first sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            // cacheBound is set again here; onStart had already set it from bindService's return.
            cacheBound = true;

            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553531_cache.dat");
            // The first sync runs as soon as the cache service is available, so rows pick up its
            // states.
            syncCache();
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With the flag cleared, onStop skips unbindService for this connection.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Completes the audio service binding and reconciles playlists: an empty service gets the
     * activity's list, and one with the same id replaces the activity's list so both share one
     * object. Deferred autoplay and icon updates follow.
     */
    private ServiceConnection playConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Controls are updated before the playlists are reconciled, with isPlayingCurrent
            // judged against the list the activity had.
            updateControls();

            if (audioService != null)
            {
                if (isPlayingCurrent() && (audioService.getState() == AudioService.State.Paused))
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            if ((currentPlaylist != null) && (audioService != null))
            {
                Playlist playlist = audioService.getPlaylist();
                // Service with no playlist or an empty one: give it the activity's list, starting
                // at 0 with auto-resume off.
                if ((playlist == null) || (playlist.size() == 0))
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (currentPlaylist.hasSameId(playlist))
                {
                    // Same id: adopt the service's instance so index, order and state follow the
                    // service, and show it in the adapter.
                    currentPlaylist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Autoplay deferred from onCreate runs here when refreshList ran before the
                // service was bound. An explicit AutoPlayTrack index wins over track 0. As in
                // refreshList, it starts only when the service is stopped, or paused on a different
                // playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist.hasSameId(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed last, once getShuffleMode and getRepeatMode can also fall back
            // to the now-bound service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; serviceBinding stays true, so onStop still unbinds.
            serviceBound = false;
        }
    };
//endregion
}
