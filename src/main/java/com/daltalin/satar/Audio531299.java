/*
 * Runs an audio playlist screen: it gets its playlist either from string-array resources or from
 * the Audio531299_PlaylistManager service, lists it in a RecyclerView, and forwards play, pause,
 * seek, skip, shuffle and repeat to a bound AudioService. A second binding to AudioCacheService
 * backs per-track download, cancel, delete and rewind actions, and CacheSyncTask reconciles cache
 * states with storage and with the player. Both bindings and three local broadcast receivers live
 * between onStart and onStop. Setting a track as a system sound needs a write-settings grant and a
 * storage permission before SetRingtoneService starts, and track details load in background tasks
 * behind managed dialogs.
 */
package com.daltalin.satar;

import android.Manifest;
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * Registers itself as the click listener of the control buttons and, through PlaylistAdapter, as
 * the listener for row taps and row context menus, so every user action on the screen ends up in
 * one of this class's handlers.
 */
public class Audio531299 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Launch-intent extra holding a zero-based track index to play once both the playlist and the
     * playback service are ready; onCreate copies it into autoPlayTrack, and a missing extra gives
     * -1, meaning no auto play.
     */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Context menu group ids name the action chosen on a track, while the item id carries the
     * track position. Groups 1 to 3 double as runtime-permission request codes so
     * onRequestPermissionsResult can tell which sound type was being set. Groups 11 to 19 are
     * written as literals in onCreateItemContextMenu and onContextItemSelected.
     */
    protected static final int CONTEXT_MENU_GROUP_SOUND_RINGTONE = 1;
    protected static final int CONTEXT_MENU_GROUP_SOUND_NOTIFICATION = 2;
    protected static final int CONTEXT_MENU_GROUP_SOUND_ALARM = 3;
    protected static final int CONTEXT_MENU_GROUP_SHARE = 4;
    protected static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds the matching dialog and
     * onPrepareDialog fills it or starts the fetch that will fill it.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys under which onSaveInstanceState stores track-info, refresh and status state, so
     * onCreate can restore them after the activity is recreated.
     */
    private final static String STATE_GET_TITLE_ITEM = "GettingTrackInfo";
    private final static String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_REFRESH_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached for the material style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Index of this class's name inside the activity_000_classes array, found once in onCreate; it
     * stays -1 when the class is not listed, and it is passed to ActivityTitles.getTitle for the
     * share text fallback.
     */
    int activityIndex = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog is open; its OK button and its cancel listener clear it, it
     * is saved with the instance state, and onPrepareDialog checks it before filling the view.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description in the track-info dialog, captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog; reset to 0 for each new
     * track.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track-info dialog, written by showTrackInfo or by the
     * tag-reading callback and read by onPrepareDialog; a null or empty value hides that section
     * together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream uri compared by hasNewHtml to decide whether a live stream's metadata must be
     * fetched; saved and restored with the instance state. Being volatile, a write on one thread
     * is seen by reads on another.
     */
    volatile String lastHtml;
    protected RecyclerView playlistView;
    /**
     * Item whose track info is being fetched; set before the progress dialog is shown and cleared
     * when the fetch completes or is cancelled. It is saved as a Parcelable, so after recreation
     * onCreate still treats a track-info request as in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata, asset or stream info task, kept so the progress dialog's cancel
     * listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Sound type and track index carried across the asynchronous write-settings screen and
     * permission dialogs; -1 in both means nothing is waiting, and each path that ends a request
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Service instances taken from their binders on connection; onServiceDisconnected clears only
     * the matching bound flag and leaves these references in place.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding and cacheBinding mark a bindService call whose connection has not arrived
     * yet, so onStart does not bind twice and onStop still unbinds; serviceBound and cacheBound
     * mark a live connection.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the playlist is loaded and expanded by the playlist manager rather than built from
     * resources; decided in onCreate, restored after recreation, and checked by onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast on
     * screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * View references looked up lazily; onStop sets seekBar and trackTitleView to null so they are
     * looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Tints for the controls; applyToolbarColors replaces both from the toolbar theme or the
     * supplied toolbar color, and the indicators use the primary color for an active mode and the
     * secondary one otherwise.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBinding = false;
    /**
     * needRefresh keeps the refresh item in the options menu and is true only for an expandable
     * playlist; refreshProgress records a spinner request made before the menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean needRefresh;
    private boolean refreshProgress;
    /**
     * Refresh action found in onCreateOptionsMenu; null until the menu is built and whenever the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoad pendingLoad;
    /**
     * When true, track 0 is played once both the playlist and the service are available; onCreate
     * starts it false, and onServiceConnected or refreshPlaylistView clear it after acting.
     */
    private boolean playFirstPending;
    /**
     * Set when the activity hands over a retained instance for a configuration change, and cleared
     * again in onPause.
     */
    private boolean configChanging;
    /**
     * Switches for the per-track context menu entries and the toolbar share action; each is also
     * checked again when its menu action is handled.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Last text set as the track title, kept even when the title view is absent; saved with the
     * instance state and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;
    /**
     * Visibility that the blink timer gives the current-time view on its next tick; flipped after
     * each tick.
     */
    private boolean textVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and used to fill its
     * fields and to read its scroll position.
     */
    private View trackInfoView;
    /**
     * Sync task started after each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index to auto-play from the launch intent; consumed once by refreshPlaylistView or
     * onServiceConnected, which then reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService: it takes the service, refreshes the controls, reconciles this
     * activity's playlist with the one the service holds, runs any pending auto play, then
     * repaints the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can give null; each later use of audioService in this callback is
            // guarded by a null check.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons before the playlists are
            // reconciled; when the service is not playing this playlist it shows the no-track
            // state.
            updateFromService();

            // Start blinking the current time while playback is paused.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTextHider();
            }

            // Three outcomes: a non-empty service playlist that isSameAs this one replaces the
            // activity's copy so both share one object; an empty or absent service playlist is
            // replaced by this one; a non-empty different playlist is left untouched so the
            // service keeps playing it.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Adopt the service's copy of the same playlist.
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;

                        // startPosition 0 and auto-resume off stop the service from jumping to a
                        // remembered position when the next track is started from this screen.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the same shared object so the highlighted row
                        // follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // If a track is being auto-played, that takes precedence over playFirstPending.
                if (autoPlayTrack >= 0) {
                    // This runs only inside the playlist check above, so a connection that arrives
                    // before the playlist has loaded leaves autoPlayTrack set for
                    // refreshPlaylistView to use later.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Indicators are repainted from the stored preferences, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: it points the service at the shared cache file, asks
     * AudioCacheLoader to merge this activity's own file into it, and starts a CacheSyncTask,
     * which needs cacheService to be set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one it had open.
            // The guard on a literal's length is always true; the block switches the service to
            // "audio_cache.dat".
            if ("audio_cache.dat".length() > 0) {
                // A null cacheMap means no file is open yet, so the shared file is opened with
                // false. With a map open under another name, an unnamed map is switched with true,
                // while a named one is first saved and closed under its own name before the
                // switch.
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.switchToFile("audio_cache.dat", true);
                        }
                        else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.switchToFile("audio_cache.dat", false);
                        }
                    }
                }
                else
                    cacheService.switchToFile("audio_cache.dat", false);
            }

            // Merge this activity's own cache file into the shared one and delete it.
            // The merge runs only once, while this activity's own file is unmerged and is not the
            // one currently open.
            if ("Audio531299_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, "Audio531299_cache.dat")
                && !"Audio531299_cache.dat".equals(cacheService.currentFileName)) {
                // The merge and delete are done by a separate AudioCacheLoader service started
                // from the cache service's context, so the work is not tied to this activity's
                // lifetime.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.daltalin.satar.extra.FILENAME", "Audio531299_cache.dat");
                intent.putExtra("com.daltalin.satar.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A new task per connection; onStop cancels it and drops the reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio531299.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingLoad is cleared together with the bound flag.
            cacheBound = false;
            pendingLoad = null;
        }
    };
    /**
     * Blink timer for the current-time view while paused: each run flips its visibility,
     * startTextHider schedules the first run after the timer's interval, and resetTextHider
     * cancels it and makes the view visible again.
     */
    private HidingTimer hidingTimer = new HidingTimer(new Runnable() {
        @Override
        public void run() {
            // Starting from textVisible false, the first tick hides the view and the next one
            // shows it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, moving the seek bar and the time text; it
     * reposts itself only while isPlaying is true, so pausing or stopping ends the loop without an
     * explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int currentPos = audioService.getCurrentPosition();
            // A position of -1 means the service cannot report one yet; the time text then shows
            // 0:00.
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                setCurrentTime(TimeFormatter.format(currentPos));
            }
            else {
                seekBar.setProgress(currentPos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * Builds share text for an item: the title, then the non-empty year, artist and album in
     * parentheses joined by commas, then the uri when the item is a URL; with no title the uri
     * alone is used. For example title Song, year 1999, no artist and album Best give Song (1999,
     * Best), which is then placed into the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String year = item.year;
                String artist = item.artist;
                String album = item.album;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                nowPlaying = title;
                if (hasYear || hasArtist || hasAlbum) {
                    nowPlaying += " (";
                    if (hasYear) {
                        nowPlaying += year;
                        if (hasArtist)
                            nowPlaying += ", " + artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                    }
                    else
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                    }
                    else
                    if (hasAlbum)
                        nowPlaying += album;
                    nowPlaying += ")";
                }
                if (item.isUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        
        // A null item, or one with neither title nor uri, formats listening_to with an empty
        // string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * type is the context menu group of the sound (ringtone, notification, alarm) and is also used
     * as the permission request code, so onRequestPermissionsResult can map it back.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        // Stored before the check so the rationale dialog and onRequestPermissionsResult, which
        // run later, still know the sound type and the track.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        // Already granted: the sound is set at once and the pending values are cleared, since no
        // permission callback will follow.
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case CONTEXT_MENU_GROUP_SOUND_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_SOUND_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_SOUND_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            // Android 6.0 Marshmallow introduced the new runtime permissions system.
            boolean showRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            
            // The rationale dialog's positive button requests the permission with
            // pendingRequestCode as the request code; any other button or a cancel clears the
            // pending values.
            if (showRationale) {
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio531299.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                }
                                break;
                            
                            default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale needed: the request is made directly, with the menu group as
                // request code, so onRequestPermissionsResult can map it back to a RingtoneManager
                // type.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, type);
            }
        }
    }

    /**
     * Asks the playlist manager to read Audio531299_playlist.json, accepting a saved file no older
     * than periodMillis; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long periodMillis) {
        // Start PlaylistManager to load the playlist file.
        Intent serviceIntent = new Intent("com.daltalin.satar.Audio531299.PlaylistManager.action.LOAD", null,
            this, Audio531299_PlaylistManager.class);

        serviceIntent.putExtra("com.daltalin.satar.PlaylistManager.extra.FILENAME", "Audio531299_playlist.json");
        serviceIntent.putExtra("com.daltalin.satar.PlaylistManager.extra.MAX_AGE_MILLISECS", periodMillis);
        startService(serviceIntent);
    }

    /**
     * Fills the track-info fields for a live stream and shows the info dialog. The task reference
     * and the pending item are cleared at once, while the UI work is posted to the handler so it
     * runs on the UI thread even when this is called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null info, or the object ShoutcastInfo.empty() returns, leaves only the
                    // item title and an empty server section, which hides it.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        final String newline = System.getProperty("line.separator");

                        // The server title follows a blank line; for example item title Radio and
                        // server title Live Mix give Radio, two line breaks, then Live Mix.
                        if (info.getServerTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getServerTitle();
                        else
                            trackInfoTitle = item.title;

                        // The server section has five lines: online when status is non-zero and
                        // offline when it is 0, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each formatted from its string resource.
                        trackInfoShoutcast = (info.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) +
                            newline + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Stream metadata carries no artist, album or year, so those sections are
                    // emptied and therefore hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, repaints
     * the indicator, stores the mode under PLAYLIST_MODE for getShuffleMode, and shows the toast
     * when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcPlaylist = null;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;

            // The service's shuffle order is copied from the activity's when the sizes match or
            // the service has no items, so both step through the same order. For example a
            // 10-entry order is copied onto a 10-item service list, while a 12-item list is
            // shuffled by the service playlist itself.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean restored = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (svcPlaylist.items == null || svcPlaylist.items.size() == 0 ||
                        playlist.shuffleOrder.size() == svcPlaylist.items.size()) {
                        svcPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        restored = true;
                    }
                }

                if (!restored)
                    svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Active shuffle only re-tints the current icon with the primary color; the other modes reset
     * the icon and use the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity playlist, repaints the indicator,
     * stores the mode under REPEAT_MODE for getRepeatMode, and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint, secondary for off and primary for all tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Resources res = getResources();
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share okHandler, so the handler tells them apart through its which argument,
     * with BUTTON_POSITIVE as the go-ahead; cancelHandler covers back presses and touches outside
     * the dialog.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener okHandler,
        DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okHandler);
        dialog.setNegativeButton(android.R.string.cancel, okHandler);
        Dialog confirmDialog = dialog
            .setOnCancelListener(cancelHandler)
            .create();

        confirmDialog.show();
    }

    /**
     * Shows pause while playing and play otherwise, but only counts as playing when the service
     * plays this activity's playlist; a service playing another list leaves the play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False while the cache service is not bound or when the path is null or empty; otherwise
     * whether the file is present on storage.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
            && new File(path).exists();
    }

    /**
     * True when uri is non-null and differs from lastHtml; a null uri is never new.
     */
    private boolean hasNewHtml(String uri) {
        // Used before fetching stream metadata: a uri equal to lastHtml means the fetch is skipped
        // and the dialog opens without server data.
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Restoration of this activity's own fields happens in onCreate from the same bundle; this
     * only runs the default restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult checks that code and, when the grant is in place, continues with
     * setSoundWithPermission for the storage permission. Other buttons or a cancel clear the
     * pending values.
     */
    private void requestWriteSettingsAndSet(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.daltalin.satar"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                    default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track selected. Without a service playlist the new one is simply set. When the activity's
     * old playlist differs from the service's and the new one is not isSameAs the service's, the
     * method returns without touching the service.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                boolean unchanged = true;
                // unchanged stays true only when the activity and service hold one shared object
                // or all ten compared fields are equal; a null activity playlist counts as
                // changed.
                if (playlist != svcPlaylist) {
                    if (playlist != null) {
                        if (!ObjectUtils.equal(svcPlaylist.kind, playlist.kind)
                            || !ObjectUtils.equal(svcPlaylist.id, playlist.id)
                            || !ObjectUtils.equal(svcPlaylist.activityClassName, playlist.activityClassName)
                            || !ObjectUtils.equal(svcPlaylist.folder, playlist.folder)
                            || !ObjectUtils.equal(svcPlaylist.shuffleMode, playlist.shuffleMode)
                            || !ObjectUtils.equal(svcPlaylist.title, playlist.title)
                            || !ObjectUtils.equal(svcPlaylist.repeatMode, playlist.repeatMode)
                            || !ObjectUtils.equal(svcPlaylist.source, playlist.source)
                            || !ObjectUtils.equal(svcPlaylist.items, playlist.items)
                            || !ObjectUtils.equal(svcPlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            unchanged = false;
                        }
                    }
                    else
                        unchanged = false;
                }

                if (!unchanged) {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                        return;

                    // Keep the service's current track selected in the new playlist.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 from a failed search leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state travels with the playlist so the new object reports what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the primary and secondary colors and tints the controls. A toolbarColor of -1 takes
     * the primary from the toolbar theme style, keeping the previous value when no theme is set;
     * any other value is used directly. The secondary is derived from the theme and the primary,
     * or equals the primary without a theme.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getToolbarStyle(this, toolbarTheme));
            }
        }
        else
            primaryColor = toolbarColor;

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarStyle(this, toolbarTheme),
                primaryColor);
        }

        // Play, pause, prev, next, the title and both times use the primary color; the shuffle and
        // repeat indicators start with the secondary and are re-tinted by their update methods
        // when a mode is active.
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(primaryColor);

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shufView = findViewById(R.id.indicator_shuffle);
        if (shufView != null)
            shufView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repView = findViewById(R.id.indicator_repeat);
        if (repView != null)
            repView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }

    /**
     * Below Android 6.0 there is no runtime check for this grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 Marshmallow and above, use the new flag.
            canWriteSettings = Settings.System.canWrite(this);
        }
        
        return canWriteSettings;
    }

    /**
     * Starts SetRingtoneService for one track after checks that each end in a toast on failure:
     * external storage mounted, a playlist loaded, a valid index, an item that is not a live
     * stream, and telephony on the device when a ringtone is asked for. The service receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
            else {
                if (playlist != null) {
                    if (playlist.isValidIndex(trackIndex))
                        audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
                else {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean isPhoneDevice = isPhoneDevice();
                        if (!isPhoneDevice && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                            
                            serviceIntent.putExtra("com.daltalin.satar.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                            serviceIntent.putExtra("com.daltalin.satar.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            serviceIntent.putExtra("com.daltalin.satar.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                            startService(serviceIntent);
                        }
                    }
                }
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE,
     * which devices without a cellular radio report, gives false.
     */
    private boolean isPhoneDevice() {
        boolean isPhoneDevice = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            isPhoneDevice = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhoneDevice;
    }

    /**
     * The view is looked up lazily because it belongs to the inflated controls layout and may be
     * absent.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Selects trackIndex in the activity playlist, hands the playlist to the service and starts it
     * with the play action and TRACK_INDEX; starting rather than only binding keeps the service
     * running after this activity unbinds. Nothing is sent when the adapter has no item at that
     * index or no service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null)
            item = adapter.playlist.getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

            serviceIntent.putExtra("com.daltalin.satar.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Bind to the service after starting it.
            if (!serviceBound) {
                // If not bound yet, the same intent binds it and onServiceConnected refreshes the
                // screen; if bound already, the controls are refreshed now.
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateFromService();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Yields audio_event.
     */
    private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Maps a RingtoneManager type to its display name; every caller in this class passes
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(typeId);
    }

    /**
     * statusText is set first so the title is kept, and saved, even when the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and to save
     * it to Audio531299_playlist.json afterwards. The manager receives an empty playlist carrying
     * id, kind, modes and class name through a static setter. The refresh spinner stays until a
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        // Execute by starting PlaylistManager to expand the playlist.
        Intent intent = new Intent("com.daltalin.satar.Audio531299.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio531299_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // The same id string is used for the resource-built playlist in onCreate.
        builder.id = "Audio531299/playlist_972178_850642_531299";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist expandingPlaylist = builder.build();

        Audio531299_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        intent.putExtra("com.daltalin.satar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531299_track_files);
        intent.putExtra("com.daltalin.satar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531299_track_titles);
        intent.putExtra("com.daltalin.satar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio531299_track_descriptions);
        intent.putExtra("com.daltalin.satar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531299_track_types);
        intent.putExtra("com.daltalin.satar.PlaylistManager.extra.FILENAME", "Audio531299_playlist.json");
        intent.putExtra("com.daltalin.satar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * to the row saved by savePlaybackPosition, then handles a pending auto play. Playback starts
     * only when the service is stopped, or paused on a different playlist, so music already
     * playing is not interrupted.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;

        RecyclerView.Adapter oldAdapter = playlistView.getAdapter();
        if (oldAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // With no playlist or no service yet, autoPlayTrack and playFirstPending stay set for
        // onServiceConnected to use.
        if (playlist != null && audioService != null) {
            // If a track is being auto-played, that takes precedence over playFirstPending.
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(svcPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                // Cleared even when nothing was played, so the request is honoured at most once.
                autoPlayTrack = -1;
            }
            else {
                if (!playFirstPending)
                    return;

                Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(svcPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            playFirstPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. Every entry uses the row position as its item id, which
     * onContextItemSelected treats as the track index, and the group id as the action. Nothing is
     * added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is offered only on devices with telephony.
            if (showRingtoneAction && isPhoneDevice())
                menu.add(CONTEXT_MENU_GROUP_SOUND_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationAction)
                menu.add(CONTEXT_MENU_GROUP_SOUND_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            if (showAlarmAction)
                menu.add(CONTEXT_MENU_GROUP_SOUND_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

            // Offline copies are offered for remote files while the cache service is bound.
            if (item != null && item.isCacheable() && !item.type.isLiveStream() && cacheBound) {
                // Download entries need a cacheable item that is not a live stream and a live
                // cache connection; their numeric groups are matched in onContextItemSelected.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // Play, pause, stop and rewind are offered for every valid row; pause and stop act
            // only when the row is the service's current track.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Named file shared by any activity opening the same name, unlike getPreferences in
     * savePlaybackPosition, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.daltalin.satar.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; an unknown stored name makes valueOf throw. The
     * playlist and service fallbacks are used only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible,
     * plus the playlist's player state and current track, in this activity's private preferences;
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise whether the service's
     * playlist isSameAs this one. Most control updates and every AudioServiceReceiver broadcast
     * depend on this answer.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingCurrentPlaylist = playlist.isSameAs(servicePlaylist);
        }

        return isPlayingCurrentPlaylist;
    }

    /**
     * Syncs the controls with the service. The seek bar is looked up afresh each time because
     * onStop clears it; without one nothing is updated.
     */
    private void updateFromService() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Not playing this playlist: the bar is disabled, times and title reset, blinking stops
        // and the rows are repainted.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTextHider();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        // Position and duration are read only once the player is prepared; before that the bar
        // stays at 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // Show the service's title if no track title is shown yet.
            if (trackTitleView == null || statusText == null || 
                statusText.equals(getString(R.string.no_track))) {
                // Only a missing or no_track title is replaced, so a title already set from a
                // broadcast is kept.
                setTrackTitle(audioService.getNowPlayingText());
            }
            
            int currentPos = audioService.getCurrentPosition();
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                setCurrentTime(TimeFormatter.format(currentPos));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                setTotalTime(TimeFormatter.format(totalTime));
            }
            else
                setTotalTime("0:00");

            // Starts the once-a-second poll; progressRunnable stops itself when playback stops.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
        else
            seekBar.setProgress(0);

        // User drags seek the service only when it plays this playlist, but the time text follows
        // the thumb in both cases.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }
        );

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Passes the current playlist to the manager through its static setter and asks it to write
     * Audio531299_playlist.json; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Start PlaylistManager to save the playlist file.
        Intent serviceIntent = new Intent("com.daltalin.satar.Audio531299.PlaylistManager.action.SAVE", null, this,
            Audio531299_PlaylistManager.class);

        serviceIntent.putExtra("com.daltalin.satar.PlaylistManager.extra.FILENAME", "Audio531299_playlist.json");
        Audio531299_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * If the menu is not built yet, refreshProgress stays true so onCreateOptionsMenu shows the
     * spinner once it finds the item.
     */
    private void showRefreshSpinner() {
        refreshProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgress = false;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgress = false;
    }

    /**
     * The running flag stops a second post while a run is already pending.
     */
    private void startTextHider() {
        if (hidingTimer != null) {
            if (!hidingTimer.running) {
                hidingTimer.handler.postDelayed(hidingTimer.runnable, hidingTimer.interval);
                hidingTimer.running = true;
            }
        }
    }

    /**
     * Cancels the blink and restores visibility; when the time view was never found the timer is
     * left as it is.
     */
    private void resetTextHider() {
        if (hidingTimer != null) {
            if (currentTimeView != null) {
                hidingTimer.handler.removeCallbacks(hidingTimer.runnable);
                hidingTimer.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio531299_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The same array that onCreate searches to compute activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet; if the
     * grant is now in place the request continues with the storage permission, otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and starts the playlist's
     * current index, or 0 without a playlist. Prev and next go through the service when it plays
     * this playlist, otherwise they only move the local cursor and repaint the list. Shuffle
     * toggles SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            // Does nothing while audioService is null.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                serviceIntent.putExtra("com.daltalin.satar.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.daltalin.satar.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a context-menu choice, with the item id as track index and the group id as
     * action; an item id of -1 and unknown groups go to the base class. Any case that breaks out
     * of the switch still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Only records the item and opens the progress dialog; onPrepareDialog starts the fetch.
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean logEvent = false;
        switch (groupId) {
            // Each sound type needs two grants in order: the write-settings grant first, then the
            // storage permission handled by setSoundWithPermission.
            case CONTEXT_MENU_GROUP_SOUND_RINGTONE:
                if (showRingtoneAction) {
                    if (canWriteSettings())
                        setSoundWithPermission(CONTEXT_MENU_GROUP_SOUND_RINGTONE, itemId);
                    else
                        requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_SOUND_RINGTONE, itemId);
                    return true;
                }
                break;

            case CONTEXT_MENU_GROUP_SOUND_NOTIFICATION:
                if (showNotificationAction) {
                    if (canWriteSettings())
                        setSoundWithPermission(CONTEXT_MENU_GROUP_SOUND_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_SOUND_NOTIFICATION, itemId);
                    return true;
                }
                break;

            case CONTEXT_MENU_GROUP_SOUND_ALARM:
                if (showAlarmAction) {
                    if (canWriteSettings())
                        setSoundWithPermission(CONTEXT_MENU_GROUP_SOUND_ALARM, itemId);
                    else
                        requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_SOUND_ALARM, itemId);
                    return true;
                }
                break;

            // Shares the track text as plain text; a missing playlist or item shows an error toast
            // instead.
            case CONTEXT_MENU_GROUP_SHARE:
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this,
                                    activityIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Download and play: builds a PLAY intent for AudioService naming the track, playlist
            // id, manager prefix and optional title, adds a PendingIntent that reloads the
            // playlist file, and wraps the whole intent in an autoplay PendingIntent for the
            // download request. Each PendingIntent gets its own request code from
            // RequestCodes.next.
            case 11:
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.daltalin.satar.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.daltalin.satar.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.daltalin.satar.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.daltalin.satar.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.daltalin.satar.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio531299_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.daltalin.satar.extra.TITLE", title);
                        Intent loadIntent = Audio531299_PlaylistManager.createLoadIntent(this,
                            "Audio531299_playlist.json");
                        playIntent.putExtra("com.daltalin.satar.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent carrying the same autoplay PendingIntent starts the
                        // cache service.
                        if (cacheService != null)
                            cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        else {
                            Intent downloadIntent = new Intent("com.daltalin.satar.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.daltalin.satar.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.daltalin.satar.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.daltalin.satar.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        logEvent = true;
                    }
                }
                break;

            // Download only: the same two routes as above, without autoplay.
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.daltalin.satar.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.daltalin.satar.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.daltalin.satar.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Only QUEUED or DOWNLOADING entries are cancelled, through a CANCEL intent to
            // FileDownloader carrying the uri, the current time and the open cache file name;
            // other states break out and still report handled.
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheItemState status = cacheService.cacheMap.getStatus(uri);
                            if (status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.daltalin.satar.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.daltalin.satar.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.daltalin.satar.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.daltalin.satar.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Play from the menu goes through playTrack exactly like a row tap.
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;

            // Pause and stop act only when the service plays this playlist and the row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Rewind the track to the start.
                if (audioService != null && playlist != null) {
                    // For the service's current track the player seeks to 0 and the cached
                    // position is reset; for any other track only the cached position is reset,
                    // which needs the cache service. The list is repainted when something changed.
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPlaybackPosition(playlist.getItemKey(itemId), 0);
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getItemKey(itemId), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    // With the cache service bound the entry is deleted directly; otherwise a
                    // DELETE intent starts the service with the uri.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.daltalin.satar.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.daltalin.satar.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the screen in order: inflates the controls stub and wires the buttons, prepares the
     * list, finds activityIndex, restores saved state, reads the auto-play extra, then obtains the
     * playlist. Service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531299_activity_title);

        // The controls are hidden if the stub inflates nothing.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the stub's layout id instead of replacing it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // playlistView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Find this activity's position in the list of activity classes.
        if (activityIndex == -1) {
            // Matches the full class name against the package plus each array entry; for example
            // an entry Audio531299 matches com.daltalin.satar.Audio531299, and its position
            // becomes activityIndex.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++) {
                if (name.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean showTrackInfo = false;
        // Restores what onSaveInstanceState stored; a saved pending item counts as a track-info
        // request even when the dialog was not yet showing.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;

            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GET_TITLE_ITEM);
            if (pendingItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts back the title text from before recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgress = savedInstanceState.getBoolean(STATE_REFRESH_PROGRESS_ACTIVE);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is already loading or expanding, no new request is made and its
        // broadcast will deliver the playlist. The flags are computed only on a fresh start,
        // because after recreation the saved ones are kept.
        if (Audio531299_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }

            // The spinner is shown again while an expansion is still running.
            if (Audio531299_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        else {
            // An expandable playlist is loaded from its saved file; otherwise it is built at once
            // from the resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                boolean autoLoad = !showingTrackInfo && !showTrackInfo;
                // With a track-info dialog being restored the playlist is loaded fresh (age 0);
                // otherwise a saved file up to a day old is used.
                long maxAgeMillis = autoLoad ? Audio531299_PlaylistManager.MILLISECS_IN_DAY : 0L;

                loadPlaylist(maxAgeMillis);
            }
            else {
                // Built directly from four parallel string arrays of files, titles, descriptions
                // and types, with shuffle and repeat modes taken from the stored preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio531299/playlist_972178_850642_531299";
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                final Resources resources = getResources();
                String[] audioFiles = resources.getStringArray(R.array.Audio531299_track_files);
                String[] audioTitles = resources.getStringArray(R.array.Audio531299_track_titles);
                String[] trackHtml = resources.getStringArray(R.array.Audio531299_track_descriptions);
                String[] audioTypes = resources.getStringArray(R.array.Audio531299_track_types);

                builder.setTracks(audioFiles, audioTitles, trackHtml, audioTypes);
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position; OK and
     * cancel clear showingTrackInfo so a later recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                        });
                    Dialog infoDialog = dialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                        })
                        .create();

                    return infoDialog;
                }

            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Indeterminate progress while info is fetched; cancelling stops the task and
                    // removeDialog discards the managed instance so the next request builds a new
                    // one.
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                    return dialog;
                }
        }
        
        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the bar when enabled; the refresh item is kept only when
     * needRefresh is true, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress)
                showRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding and receiver cleanup
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The shuffle cases leave handled false, so the base class also receives them and its result
     * is returned; the repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text comes from the service's now-playing text when it is prepared, skipping
            // the no_track text, with the uri appended for URL items; otherwise from the
            // playlist's current item. If still empty, the activity title is used.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && 
                        !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += currentItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this,
                        activityIndex));
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Saves the list position first, then rebuilds the playlist from resources through
            // expandPlaylist.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    /**
     * Saves the list scroll position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills each section from
     * the trackInfo fields; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title text instead.
                if (view != null)
                    view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, server and description sections share one pattern: heading,
                // divider and text are shown together for a non-empty value and all three set to
                // GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(
                            R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // ScrollView clamps scrollTo to the content height measured at that
                            // time.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three routes: a live stream fetches server metadata through MetadataTask, an asset
            // file reads its tags through AssetTrackInfoTask, and any other item reads them from
            // its uri through StreamInfoTask. Each callback clears trackInfoTask and pendingItem
            // when it finishes or is cancelled.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastHtml skips the fetch and opens the dialog with
                    // no server section.
                    boolean hasNewHtml = hasNewHtml(item.uri);
                    if (hasNewHtml) { 
                        // Get shoutcast html metadata.
                        pendingItem = item;
                        TrackInfoTask.Callback metadataTaskCb = new TrackInfoTask.Callback() {
                            @Override
                            public void onPostExecute(Object result) {
                                ShoutcastInfo info = (ShoutcastInfo)result;
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onCancelled() {
                                trackInfoTask = null;
                                pendingItem = null;
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(metadataTaskCb);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                }
                else {
                    // Get ID3 tag info from track or show no metadata.
                    pendingItem = item;
                    TrackInfoTask.Callback trackInfoTaskCb = new TrackInfoTask.Callback() {
                        @Override
                        public void onPostExecute(Object result) {
                            // A null result still opens the dialog with the item title, blank tags
                            // and the item description.
                            AudioTrackInfo info = (AudioTrackInfo)result;
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // A non-empty tag title wins over the playlist title; for example an
                            // empty tag title and item title Track 3 give Track 3.
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ?
                                info.title : item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                        @Override
                        public void onCancelled() {
                            trackInfoTask = null;
                            pendingItem = null;
                        }
                    };

                    if (item.isAsset()) {
                        // MP3 file in assets folder.
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoTaskCb);
                        trackInfoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            // Asset tracks live under the playlist folder when one is set; a
                            // playlist still loading after a recreation has none yet.
                            String folder = playlist != null ? playlist.folder : null;
                            // For example folder music and uri intro.mp3 give music/intro.mp3; a
                            // null or empty folder uses the uri as it is.
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            // openFd throws IOException when the asset cannot be opened, which is
                            // handled below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            // On failure the dialog still opens, showing only the item title and
                            // description.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // MP3 file is a URL.
                        StreamInfoTask streamTask = new StreamInfoTask(trackInfoTaskCb);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // Nothing pending, for example after a cancelled fetch, so the progress dialog is
                // removed; the removal is posted rather than done inside the prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound groups used as request codes; the sound is set only when the
     * first result is a grant, and an empty result array, as for an interrupted request, counts as
     * a denial. The pending values are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_SOUND_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            
            case CONTEXT_MENU_GROUP_SOUND_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_GROUP_SOUND_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the status
     * the manager reports: EXPANDED triggers a new expansion and SAVED a load accepting files up
     * to a day old. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio531299_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                // Load the playlist if it was previously saved.
                loadPlaylist(Audio531299_PlaylistManager.MILLISECS_IN_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and refresh state read back in onCreate. The dialog's scroll offset is
     * taken from the live view only while it is showing; otherwise no offset is stored and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
            state.putParcelable(STATE_GET_TITLE_ITEM, pendingItem);
        state.putString(STATE_LAST_BAD7_HTML, lastHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(STATE_REFRESH_PROGRESS_ACTIVE, refreshProgress);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so repeated starts
     * do not duplicate them, then refreshes the controls. BIND_AUTO_CREATE creates a service that
     * is not running yet.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svcStartIntent = new Intent("com.daltalin.satar.audio.action.START", null, this,
                AudioService.class);
            svcStartIntent.putExtra("com.daltalin.satar.extra.PLAYER_TYPE", 0);
            bindService(svcStartIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.daltalin.satar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.daltalin.satar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.daltalin.satar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.daltalin.satar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.daltalin.satar.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.daltalin.satar.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.daltalin.satar.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.daltalin.satar.Audio531299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.daltalin.satar.Audio531299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.daltalin.satar.Audio531299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.daltalin.satar.Audio531299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.daltalin.satar.Audio531299.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateFromService();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers and
     * clears cached views. The flags are reset so the next onStart binds and registers again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio531299_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // A bind still waiting for its connection is unbound too. The bind state is cleared on
        // unbind so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so lookups after a restart find the current views.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A swatchDarkMuted of -1 means no swatch, leaving the controls' background alone. The
     * toolbarColor parameter, not the field assigned above, is passed to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchDarkMuted, int toolbarColor) {
        if (swatchDarkMuted != -1) {
            this.toolbarColor = swatchDarkMuted;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.daltalin.satar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.daltalin.satar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the delivered playlist with
     * modes from preferences, hand it to the service and repaint the list and indicators;
     * NOT_LOADED falls back to expanding from resources; an ERROR with status ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.daltalin.satar.Audio531299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // was playing the old one, which decides whether the new object is also handed
                // over directly below.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio531299_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored preferences override the modes read from the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back so the saved file matches what was just applied.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateFromService();

                    // Start blinking the current time while playback is paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTextHider();
                    }
                }
            }
            else
            if ("com.daltalin.satar.Audio531299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try to expand the playlist.
                expandPlaylist();
            }
            else
            if ("com.daltalin.satar.Audio531299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case; expandPlaylist asked the manager to save after
                // expanding, so no savePlaylist call follows here.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio531299_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else
            if (!"com.daltalin.satar.Audio531299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.daltalin.satar.Audio531299.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name; a null name is skipped.
                String statusName = intent.getStringExtra("com.daltalin.satar.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // The playlist could not be expanded.
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls, but only while the service plays this
     * activity's playlist; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.daltalin.satar.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.daltalin.satar.extra.STATE");
                intent.getIntExtra("com.daltalin.satar.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the pause button and resets the time; Stopped resets everything
                // and blanks a real title; Playing does a full refresh; Paused shows play and
                // starts blinking.
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTextHider();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTextHider();

                        // A title already set to no_track is kept rather than blanked.
                        boolean clearTitle = statusText != null && 
                            !statusText.equals(getString(R.string.no_track));
                        if (clearTitle)
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateFromService();
                        updatePlayPauseButtons(true);
                        resetTextHider();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTextHider();
                        break;

                    default:
                        break;
                }

                // Rows are repainted after any state change so the playing row's indicator
                // updates.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.daltalin.satar.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives 0.
                    int currentPos = intent.getIntExtra("com.daltalin.satar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                }
            }
            else
            if ("com.daltalin.satar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.daltalin.satar.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while stopped, a real title is replaced by an empty
                // one so the stopped screen does not keep a stale track name.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else
            if (!"com.daltalin.satar.broadcast.TRACK_CHANGED".equals(action)
                && "com.daltalin.satar.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a null message leaves it
                // unchanged.
                String message = intent.getStringExtra("com.daltalin.satar.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads this activity's fields
         * on a worker thread.
         */
        Audio531299 activity;

        /**
         * Returns whether any cache entry changed. With the playback service connected it also
         * stops entries marked playing or streaming that are not the current track and sets the
         * current track's state; without it only the downloaded flags are reconciled with files on
         * storage.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage counts as available because only the existence of cached files
                // is checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        // Uris are compared after normalizeUri and ignoring case; a null uri on
                        // either side means the item is not current.
                        boolean isCurrentItem;
                        if (currentItem != null && item.uri != null && currentItem.uri != null)
                            isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                AudioItem.normalizeUri(currentItem.uri));
                        else
                            isCurrentItem = false;

                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A downloaded flag whose file is gone or whose storage is unavailable
                            // is cleared; a DOWNLOADED status without the flag is promoted when
                            // the file exists and reset to NONE when it does not. For example an
                            // entry flagged downloaded whose file was deleted becomes not
                            // completed and sets changed.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.filePath))) {
                                    activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemState.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
                                    activity.cacheService.setCompleted(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheItemState status = cacheItem.status;
                            // While connected, queued cacheable items that are not live streams
                            // are handed to the cache service for download; this does not set
                            // changed.
                            if (connected && status == CacheItem.CacheItemState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            }
                            else if ((status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING)
                                && (!isCurrentPlaylist || !isCurrentItem)) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track is set to STOPPED.
                                activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's status is set last, so it overrides any reset above:
                        // STREAMING or PLAYING while playing, PAUSED while paused.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the file checks run, and entries that are
                    // already consistent are skipped without setting changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
                                    continue;
                                activity.cacheService.setCompleted(uri, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheItemState.DOWNLOADED)
                                    continue;
                                if (storageAvailable && activity.cacheFileExists(cacheItem.filePath))
                                    activity.cacheService.setCompleted(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Repaints the list only when the task finished uncancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
