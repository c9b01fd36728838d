package com.daltalin.satar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer and tells the screen about it through local
 * broadcasts. It is started with the PLAY, PAUSE, STOP, PREVIOUS, NEXT and START actions and bound
 * for the getters.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.daltalin.satar.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.daltalin.satar.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.daltalin.satar.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.daltalin.satar.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.daltalin.satar.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.daltalin.satar.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.daltalin.satar.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.daltalin.satar.extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = "com.daltalin.satar.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.daltalin.satar.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.daltalin.satar.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.daltalin.satar.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.daltalin.satar.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.daltalin.satar.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.daltalin.satar.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.daltalin.satar.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.daltalin.satar.extra.ERROR_MESSAGE";
    /**
     * The cache file whose registered map tells whether a remote track has a downloaded copy.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the playlists the manager hands over; set and cleared on the main thread. */
    private static AudioService instance;

    /** Where (ms) the next prepared track starts; back to 0 once used. */
    public int startPosition;

    // The getters below are also read by the screen's CacheSyncTask on a worker thread.
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    /**
     * The player and the pending fields are only touched on the main thread: service callbacks,
     * posted hand-overs and the listeners of players created there.
     */
    private MediaPlayer player;
    private final PlayerListener playerListener = new PlayerListener();
    /** The playlist a PLAY waits for (sent with its load intent), and the track to play from it. */
    private String pendingPlaylistId;
    /**
     * -1 means no track was given, which playTrack reads as the current track.
     */
    private int pendingTrackIndex = -1;

    /**
     * Called by the playlist manager's worker thread with the playlist it has just loaded.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist manager's worker thread with the playlist it has just expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist handed) {
        if (handed == null)
            return;

        // Posted to the main looper because the player and pending state belong to the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The instance is read when the post runs, so a service destroyed in the meantime
                // gets nothing and the playlist is dropped.
                AudioService service = instance;
                if (service != null)
                    service.onPlaylistHandedOver(handed);
            }
        });
    }

    /**
     * Plays the remembered track when this is the playlist a PLAY waits for; any other is ignored.
     */
    private void onPlaylistHandedOver(Playlist handed) {
        // A later PLAY for another playlist replaces the pending id, so loads asked for earlier
        // are ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(handed.id))
            return;

        int trackIndex = pendingTrackIndex;
        // Cleared before playing, so a second hand-over of the same playlist (loaded, then
        // expanded) does not start the track again.
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        setPlaylist(handed);
        playTrack(trackIndex);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance is not lost.
        if (instance == this)
            instance = null;
        releasePlayer();
        state = PlaybackState.Stopped;
        if (playlist != null)
            playlist.playerState = state;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With no playlist id, or the current playlist's id, the current playlist is played at
            // once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist is wanted: ask for it to be loaded and play once it is handed over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request stays pending and nothing plays until a
                // playlist with that id is handed over.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent is only logged; the request stays pending.
                        e.printStackTrace();
                    }
                }
            }
            else {
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
                playTrack(trackIndex);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // Nothing happens when the playlist cannot move back.
            if (playlist != null && playlist.moveToPrevious())
                play(playlist.getCurrentItem());
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL))
                play(playlist.getCurrentItem());
        }
        // START only starts the service.

        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public String getNextAction() { return ACTION_NEXT; }

    /**
     * The screen only ever turns auto-resume off, and this service never starts playback by
     * itself on a bind or a new playlist, so there is nothing to keep.
     */
    public void setAutoResume(boolean autoResume) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player; the playlist's playerState then follows
     * this service.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The playlist's playerState is set once here; setState keeps it in step after that.
        playlist = newPlaylist;
        if (newPlaylist != null)
            newPlaylist.playerState = state;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is loaded in the player: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the track comes from the network rather than from an asset or a downloaded copy. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The track last started (kept after a stop); null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 while preparing or stopped, so the player is never asked before onPrepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track; before that, the position is where the next prepared track starts.
     */
    public void seekTo(int ms) {
        // The POSITION_CHANGED broadcast below goes out whether the position was applied or only
        // stored.
        if (isPrepared())
            player.seekTo(ms);
        else
            startPosition = ms;

        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcast(intent);
    }

    /**
     * "title (year, artist, album)" without the empty fields, the URI when there is no title, ""
     * when there is no track.
     */
    public String getNowPlayingText() {
        // Read once into a local because currentItem may be replaced meanwhile.
        AudioItem item = currentItem;
        if (item == null)
            return "";

        if (isEmpty(item.title))
            return item.uri != null ? item.uri : "";

        StringBuilder details = new StringBuilder();
        for (String field : new String[] { item.year, item.artist, item.album }) {
            if (!isEmpty(field)) {
                if (details.length() > 0)
                    details.append(", ");
                details.append(field);
            }
        }

        // Example: title "Song", year "1999", artist "", album "X" gives "Song (1999, X)".
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays a track of the playlist: an invalid index means the current track, else the first.
     * The paused current track is resumed rather than started again.
     */
    private void playTrack(int trackIndex) {
        if (playlist == null)
            return;

        // Example: index -1 with current index 3 plays track 3; with no valid current index it
        // plays track 0.
        if (!playlist.isValidIndex(trackIndex))
            trackIndex = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(trackIndex))
            trackIndex = 0;
        AudioItem item = playlist.getItem(trackIndex);
        // Nothing plays when the playlist gives no item at that index.
        if (item == null)
            return;

        // Resuming needs the paused state, the same index and the same normalized URI; anything
        // else starts the track again.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(trackIndex)
            && AudioItem.isSame(item, currentItem)) {
            // The player exists here because Paused is only reached through pause() on a live
            // player.
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        playlist.setCurrentIndex(trackIndex);
        play(item);
    }

    /**
     * Starts a new player on the item; onPrepared starts the playback.
     */
    private void play(AudioItem item) {
        if (item == null)
            return;

        // The old player is released first, so only one exists; late calls from it fail the
        // listener's identity check.
        releasePlayer();
        currentItem = item;
        // Set back to true only when the source turns out to be the network.
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3" in the assets.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    // The descriptor may be closed once setDataSource has returned.
                    afd.close();
                }
            }
            else {
                // Only cacheable items look for a downloaded copy; every other kind goes to the
                // network.
                String localPath = item.isCacheable() ? getDownloadedPath(item.uri) : null;
                if (localPath != null)
                    player.setDataSource(localPath);
                else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // Preparing goes out before prepareAsync, so the screen sees it ahead of onPrepared's
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (Exception e) {
            e.printStackTrace();
            fail();
        }
    }

    /** The downloaded copy of a remote file, or null when there is none on storage. */
    private String getDownloadedPath(String uri) {
        // Without a registered map every remote track is streamed.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isDownloaded(uri)) {
            String path = cacheMap.getFilePath(uri);
            // A downloaded entry whose file has gone is streamed instead.
            if (path != null && new File(path).exists())
                return path;
        }
        return null;
    }

    private void pause() {
        // Only a playing track pauses; a pause while preparing is ignored and the track still
        // starts.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Stops and sends ERROR naming the track that could not be played. */
    private void fail() {
        // Stopped is broadcast before ERROR; currentItem is kept, so the message can name the
        // track.
        stop();

        AudioItem item = currentItem;
        // The title, else the URI, else "" when there is no track.
        String name = item == null ? "" : !isEmpty(item.title) ? item.title : item.uri;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, name));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so isStreaming is false after any stop.
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        // Set before the broadcast, so a receiver calling getState sees the new state.
        state = newState;
        Playlist current = playlist;
        if (current != null)
            current.playerState = newState;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** Listens to the current player only; a released one's late calls are ignored. */
    private class PlayerListener implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Late calls from a released player are ignored.
            if (mp != player)
                return;

            // The stored start position is used once and then reset.
            if (startPosition > 0)
                mp.seekTo(startPosition);
            startPosition = 0;
            mp.start();
            setState(PlaybackState.Playing);

            // TRACK_CHANGED and the text are sent only after the track plays.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            broadcast(intent);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player)
                return;

            // When the playlist cannot advance automatically, playback stops.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC))
                play(playlist.getCurrentItem());
            else
                stop();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player)
                fail();
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    }
}
