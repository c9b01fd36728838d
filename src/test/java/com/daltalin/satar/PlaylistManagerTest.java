/*
 * Runs the playlist manager's load, expand, save and cancel jobs through the screen's lifecycle
 * and through direct service intents, logging its broadcasts as "NAME STATUS" strings. Static
 * helpers connect the network and start the log, write the saved file with a timestamp of a chosen
 * age, turn it into a named pipe that holds a load open, and read row titles back.
 * PlaylistFileTest imports these helpers statically.
 */
package com.daltalin.satar;

import android.app.PendingIntent;
import android.content.*;
import android.net.*;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import static com.daltalin.satar.Audio531299_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist jobs as the screen and the services run them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * FILE is the saved playlist's name in the files directory; ID is the playlist id used by
     * builders and PLAY intents.
     */
    static final String FILE = "Audio531299_playlist.json", ID = "Audio531299/playlist_972178_850642_531299";

    /** Connects the network; returns the manager's broadcasts from now on, as "NAME STATUS". */
    static List<String> online(AppHost host) {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        List<String> log = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : "ERROR PLAYLIST_NOT_LOADED PLAYLIST_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED".split(" "))
            filter.addAction(ACTION_BROADCAST_PREFIX + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                // A broadcast without a status logs just its name, as "PLAYLIST_LOADED"; with
                // STALE it logs "PLAYLIST_NOT_LOADED STALE".
                log.add(intent.getAction().substring(ACTION_BROADCAST_PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        return log;
    }

    static Playlist playlist(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Saved");
        builder.activityClassName = Audio531299.class.getName();
        builder.setTracks(files, files, null, null);
        return builder.build();
    }

    /** Writes the saved file as the manager does, dated ageMs back. */
    static void write(Context context, Playlist playlist, long ageMs) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistLoader(playlist).write(new DataOutputStream(bytes));
        try (OutputStream out = context.openFileOutput(FILE, 0)) {
            // The loader's JSON gets its timestamp replaced by now minus ageMs, so 2 *
            // MILLISECS_IN_DAY yields a file two days old.
            out.write(new JSONObject(bytes.toString()).put("timestamp", System.currentTimeMillis() - ageMs).toString().getBytes());
        }
    }

    /** Makes the saved file a named pipe: a LOAD waits in it until release writes it. */
    static File pipe(Context context) throws Exception {
        File file = new File(context.getFilesDir(), FILE);
        file.getParentFile().mkdirs();
        // Needs the system's mkfifo command, and exit status 0 means the pipe exists; opening a
        // FIFO for reading blocks until a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    static void release(File pipe, Playlist playlist) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        // Deleting afterwards leaves later loads with no file at all.
        pipe.delete();
    }

    /** Run as the system runs it: intents queue for its worker thread. */
    static Audio531299_PlaylistManager manager() {
        // Built directly rather than started, so tests call onStartCommand themselves with chosen
        // start ids.
        return Robolectric.buildService(Audio531299_PlaylistManager.class).create().get();
    }

    static List<String> rows(Audio531299 activity) {
        ViewGroup list = (ViewGroup)((ViewGroup)activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        // A missing list gives an empty result instead of failing.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), R.id.playlist_item_title));
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView)view.findViewById(id)).getText().toString();
    }

    static List<String> titles(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio531299_track_titles));
    }

    @Test
    public void firstStartExpandsListsAndSavesTheArrays() throws Exception {
        AppHost host = new AppHost();
        // An earlier offline screen left its playlist playing.
        ActivityController<Audio531299> offline = host.launch(null);
        // online is called only after this screen is gone, so its broadcasts stay out of the log.
        offline.get().onTrackSelected(0);
        offline.pause().stop().destroy();
        List<String> log = online(host);

        Audio531299 activity = host.launch(null).get();
        // No saved file exists, so the screen expands the lists and saves the result.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertEquals(titles(activity), rows(activity));
        // The controls follow the service, which plays the same playlist.
        host.advance(AppHost.TRACK_MS);
        assertEquals(titles(activity).get(1), text(activity.findViewById(R.id.music_controls), R.id.track_title));
    }

    @Test
    public void nextStartListsTheSavedFileUnlessItIsStale() throws Exception {
        AppHost host = new AppHost();
        List<String> log = online(host);
        // A file of age 0 is loaded as is; one dated two days back is rejected as STALE and
        // rebuilt.
        write(host.app, playlist("track01.mp3", "track02.mp3"), 0);
        ActivityController<Audio531299> first = host.launch(null);
        assertEquals("PLAYLIST_LOADED", log.get(0));
        assertEquals(Arrays.asList("track01.mp3", "track02.mp3"), rows(first.get()));
        first.pause().stop().destroy();
        host.settle();

        write(host.app, playlist("track02.mp3"), 2 * MILLISECS_IN_DAY);
        log.clear();
        Audio531299 activity = host.launch(null).get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertEquals(titles(activity), rows(activity));
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpandedAndRebuildsTheList() throws Exception {
        AppHost host = new AppHost();
        List<String> log = online(host);
        write(host.app, playlist("track02.mp3"), 0);
        Audio531299 activity = host.launch(null).get();
        log.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        // The refresh item's action view expands at once and collapses after settling, once
        // EXPANDED and SAVED are logged.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertEquals(titles(activity), rows(activity));
    }

    @Test
    public void leavingSavesThePlaylistAndReturningReloadsIt() throws Exception {
        AppHost host = new AppHost();
        List<String> log = online(host);
        ActivityController<Audio531299> controller = host.launch(null);
        log.clear();
        controller.pause().stop();
        host.settle();
        // The status outlives the manager that saved; onRestart reads it and reloads.
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        controller.restart().start().resume();
        host.settle();
        // Leaving saves; returning loads the saved file and saves once more.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), log);
        assertEquals(titles(host.app), rows(controller.get()));
    }

    @Test
    public void cancelStopsTheRunningLoadAndTheQueuedExpansion() throws Exception {
        AppHost host = new AppHost();
        List<String> log = online(host);
        File pipe = pipe(host.app);
        Audio531299_PlaylistManager manager = manager();
        // With the file a named pipe, the LOAD blocks in its read; the EXPAND waits behind it as
        // start id 2.
        manager.onStartCommand(createLoadIntent(host.app, FILE), 0, 1);
        setCurrentPlaylist(playlist("Queued"));
        manager.onStartCommand(new Intent(ACTION_EXPAND), 0, 2);
        // The LOADING status confirms the load is inside its read before CANCEL is sent.
        assertTrue(host.waitFor(() -> readStatus(host.app) == PlaylistStatus.LOADING));

        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 3);
        // Writing the pipe unblocks the read; its playlist Late is not used, and three ERROR
        // broadcasts follow.
        release(pipe, playlist("Late"));
        assertTrue(host.waitFor(() -> log.size() == 3));
        // Already cancelled, the expansion also reports ERROR_EXPANDING (as its comment says).
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING"), log);
    }

    @Test
    public void failuresEndInTheErrorBroadcastWithTheirStatus() throws Exception {
        AppHost host = new AppHost();
        List<String> log = online(host);
        // A load with a null file name ends as ERROR_LOADING and an expand with no current
        // playlist as ERROR_EXPANDING.
        host.app.startService(createLoadIntent(host.app, null));
        setCurrentPlaylist(null);
        host.app.startService(new Intent(ACTION_EXPAND, null, host.app, Audio531299_PlaylistManager.class));
        host.settle();
        // A file that opens but fails to read and write (EIO): the screen expands anew.
        host.app.getFilesDir().mkdirs();
        Files.createSymbolicLink(new File(host.app.getFilesDir(), FILE).toPath(), Paths.get("/proc/self/mem"));
        Audio531299 activity = host.launch(null).get();

        // The launch's load fails, expansion still fills the rows, and only the save reports
        // ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING",
            "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "ERROR ERROR_SAVING"), log);
        assertEquals(titles(activity), rows(activity));
    }

    /** A PLAY for the screen's playlist, as its "download and play" entry builds it. */
    static void play(Context context, int track) {
        PendingIntent load = PendingIntent.getService(context, 1, createLoadIntent(context, FILE), PendingIntent.FLAG_IMMUTABLE);
        context.startService(new Intent("com.daltalin.satar.audio.action.PLAY", null, context, AudioService.class)
            .putExtra("com.daltalin.satar.extra.TRACK_INDEX", track).putExtra("com.daltalin.satar.extra.PLAYLIST_ID", ID)
            .putExtra("com.daltalin.satar.extra.PLAYLIST_LOAD_INTENT", load));
    }

    @Test
    public void aWaitingServicePlaysTheLoadedOrExpandedPlaylist() throws Exception {
        AppHost host = new AppHost();
        write(host.app, playlist("track01.mp3", "track02.mp3"), 0);
        // With a saved file and no screen, PLAY for index 1 ends with the service playing
        // track02.mp3.
        play(host.app, 1);
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("track02.mp3", host.audioService.getCurrentItem().title);

        // On a second host the file is gone, so after PLAY and the launch the service plays the
        // third title of the expanded playlist.
        new File(host.app.getFilesDir(), FILE).delete();
        AppHost next = new AppHost();
        online(next);
        play(next.app, 2);
        next.launch(null);
        assertTrue(next.audioService.isPlaying());
        assertEquals(titles(next.app).get(2), next.audioService.getCurrentItem().title);
    }
}
