/*
 * Tests offline copies of remote tracks end to end: a local HTTP server serves the tracks, a
 * screen launched with them in its saved playlist offers context-menu entries, and the checks
 * cover broadcasts, the cache map in memory and on disk, the copied files and playback. Setup
 * starts the server, builds a fresh host, records every broadcast of four senders in got, and
 * marks storage mounted and the network online. Helpers wrap the recurring steps: launch writes
 * the playlist before the screen starts, choose picks a menu entry by group id, waitFor blocks on
 * a recorded action, and send starts the cache service.
 */
package com.daltalin.satar;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import static com.daltalin.satar.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Offline copies through the screen's context menu and the services' intents. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCopyTest {
    /**
     * Action names are built by concatenation: F + "PROGRESS" gives
     * "com.daltalin.satar.FileDownloader.broadcast.PROGRESS", the same string the setup's filter
     * registers for that sender and event.
     */
    static final String X = "com.daltalin.satar.", E = X + "extra.", F = X + "FileDownloader.broadcast.",
        C = X + "AudioCache.broadcast.", FILE = "audio_cache.dat";
    TestServer server;
    String a, b, slow;
    AppHost host;
    AudioCacheService cache;
    ActivityController<Audio531299> screen;
    /**
     * Every recorded broadcast in arrival order; first searches from the start, so tests clear it
     * before waiting whenever an earlier broadcast of the same action must not count.
     */
    final List<Intent> got = new Vector<>();

    static TestServer server() throws IOException {
        // a and b serve 300000 zero bytes as audio/mpeg and h answers with an HTML content type;
        // /none.mp3 is never registered, and the failure test expects it to end in a 404.
        TestServer server = new TestServer().serve("/a.mp3", "audio/mpeg", new byte[300000])
            .serve("/b.mp3", "audio/mpeg", new byte[300000]).serve("/h.mp3", "text/html", new byte[9]);
        // slow sends all 40 chunks 50 ms apart, about two seconds, long enough to observe progress
        // and cancel mid-download; drop sends one 16 KB chunk of the promised body and closes.
        server.server.createContext("/slow.mp3", chunks(40));
        server.server.createContext("/drop.mp3", chunks(1));
        return server;
    }

    /** Promises 40 chunks of 16 KB, sends some 50 ms apart and closes. */
    static HttpHandler chunks(int sent) {
        return exchange -> {
            // The declared length is 40 << 14 = 655360 bytes whatever sent is, so chunks(1) leaves
            // the body incomplete when the exchange closes.
            exchange.sendResponseHeaders(200, 40 << 14);
            try {
                // The sleep sits in the loop's update part, so it runs after each write, including
                // the last.
                for (int i = 0; i < sent; i++, Thread.sleep(50))
                    exchange.getResponseBody().write(new byte[1 << 14]);
            }
            catch (IOException | InterruptedException cancelled) {
            }
            // Reached after a failed write or an interrupted sleep as well, since the catch
            // swallows both and the exchange still gets closed.
            exchange.close();
        };
    }

    /** A new host without the maps of earlier tests, as in a new process. */
    static AppHost host() {
        // Clears the cache map registered for FILE before the new host builds its services, so a
        // map left by an earlier test doesn't carry over.
        AudioCacheService.registerCacheMap(FILE, null);
        return new AppHost();
    }

    @Before
    public void connectedWithTracksServedAndBroadcastsRecorded() throws IOException {
        server = server();
        a = server.url("/a.mp3");
        b = server.url("/b.mp3");
        slow = server.url("/slow.mp3");
        host = host();
        cache = host.cacheService;
        // Every event name is added for each of the four senders, 4 × 9 = 36 actions, whether or
        // not that sender sends it.
        IntentFilter filter = new IntentFilter();
        String events = "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR ALREADY_IN_CACHE SAVED LOADED FILE_NOT_FOUND";
        for (String sender : "FileDownloader AudioCache AudioCacheLoader AudioCacheUpdater".split(" "))
            for (String event : events.split(" "))
                filter.addAction(X + sender + ".broadcast." + event);
        // An intent matches only if each category it carries is in the filter, so broadcasts that
        // add the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager manager = host.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Earliest recorded intent with exactly this action, or null when none has arrived yet.
     */
    Intent first(String action) {
        return got.stream().filter(intent -> intent.getAction().equals(action)).findFirst().orElse(null);
    }

    /** False when the row's context menu does not offer the entry. */
    static boolean choose(Audio531299 activity, int position, int group) {
        // Builds the row's context menu as the screen would, then selects the first item in the
        // given group and returns onContextItemSelected's answer.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return activity.onContextItemSelected(menu.getItem(i));
        return false;
    }

    AudioCacheMap read(String name) throws IOException {
        // Parses the cache file straight from the files directory, so assertions see what reached
        // disk rather than the service's in-memory map.
        try (DataInputStream in = new DataInputStream(new FileInputStream(host.app.getFileStreamPath(name)))) {
            return AudioCacheMap.read(in);
        }
    }

    /** Launches the screen with remote tracks in its saved playlist. */
    Audio531299 launch(String... paths) throws IOException {
        // clone only sizes the arrays; every entry is overwritten below, types with "url" and urls
        // with each path's full server URL.
        String[] urls = paths.clone(), types = paths.clone();
        Arrays.fill(types, "url");
        for (int i = 0; i < paths.length; i++)
            urls[i] = server.url(paths[i]);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("remote", "");
        builder.setTracks(urls, null, null, types);
        builder.activityClassName = Audio531299.class.getName();
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio531299_playlist.json", 0))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
        screen = host.launch(null);
        return screen.get();
    }

    void comeBack() {
        // The lifecycle path of leaving the screen and coming back to it.
        screen.pause().stop().restart().resume();
        host.settle();
    }

    void waitFor(String action) {
        // The action doubles as the failure message, so a timeout names the broadcast that never
        // came.
        assertTrue(action, host.waitFor(() -> first(action) != null));
        host.settle();
    }

    void send(String action, String uri) {
        // For "DOWNLOAD" this sends com.daltalin.satar.AudioCache.action.DOWNLOAD with the uri in
        // FROM_URI; START, SAVE_CACHE and LOAD_CACHE pass null.
        host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
            .putExtra(E + "FROM_URI", uri));
        host.settle();
    }

    @After
    public void close() {
        server.close();
    }

    @Test
    public void bindingLoadsMergesOnceAndSyncs() throws Exception {
        // shared goes to FILE holding a's position 1500; old goes to the per-screen file with b
        // completed, and b's copy is created empty in its folder.
        AudioCacheMap shared = new AudioCacheMap(null), old = new AudioCacheMap(null);
        shared.updatePlaybackPosition(a, 1500);
        old.addItem(b, "b.mp3");
        old.updateCompleted(b, true);
        new File(old.getFolderPath()).mkdirs();
        new File(old.getFilePath(b)).createNewFile();
        AudioCacheSaver.writeFile(host.app.getFileStreamPath(FILE), shared);
        File oldFile = host.app.getFileStreamPath("Audio531299_cache.dat");
        AudioCacheSaver.writeFile(oldFile, old);
        // The service starts on a.dat; the launch must switch it to FILE while a.dat stays on
        // disk.
        cache.switchToFile("a.dat", false);
        Audio531299 activity = launch("/a.mp3", "/b.mp3");

        // After launch the shared map is current, a's position comes from it, b's completed entry
        // was merged from the old file, and that file is deleted.
        assertEquals(FILE, cache.currentFileName);
        assertTrue(host.app.getFileStreamPath("a.dat").exists());
        assertEquals(1500, cache.getItem(a).playbackPosition);
        assertTrue(cache.isDownloaded(b));
        assertFalse(oldFile.exists());
        assertTrue(choose(activity, 0, 18));
        // The assertions show that group 18 resets a's saved position to 0.
        assertEquals(0, cache.getItem(a).playbackPosition);
        got.clear();
        // b's copy vanishes without the service being told: returning must broadcast no LOADED,
        // yet b must stop counting as downloaded.
        assertTrue(new File(cache.getFilePath(b)).delete());
        comeBack();
        assertNull(first(X + "AudioCacheLoader.broadcast.LOADED"));
        assertTrue(host.waitFor(() -> !cache.isDownloaded(b)));
    }

    @Test
    public void downloadAndPlayThenDelete() throws Exception {
        Audio531299 activity = launch("/slow.mp3", "/a.mp3");
        assertTrue(choose(activity, 0, 11));
        waitFor(F + "PROGRESS");
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Mid-download the notification carries a progress value above zero; after DOWNLOADED it
        // is gone.
        assertTrue(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras
            .getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(host.waitFor(host.audioService::isPlaying));
        host.settle();

        assertTrue(first(F + "DOWNLOADING") != null && first(F + "DOWNLOADED") != null);
        assertEquals(0, shadowOf(notifications).size());
        File copy = new File(cache.getFilePath(slow));
        // The full 40 << 14 = 655360 bytes arrived, in the cache map's folder, and the saved FILE
        // marks slow downloaded.
        assertEquals(40 << 14, copy.length());
        assertEquals(cache.cacheMap.getFolderPath(), copy.getParent());
        assertTrue(read(FILE).isDownloaded(slow));
        assertEquals(slow, host.audioService.getCurrentItem().uri);
        // Playback runs from the local copy, not the stream.
        assertFalse(host.audioService.isStreaming());
        // Group 12 on an already copied track yields ALREADY_IN_CACHE and posts no notification.
        assertTrue(choose(activity, 0, 12));
        host.settle();
        assertTrue(first(C + "ALREADY_IN_CACHE") != null && shadowOf(notifications).size() == 0);
        comeBack();
        assertTrue(host.waitFor(() -> cache.getItem(slow).status == PLAYING) && cache.isDownloaded(slow));
        // Group 19 removes both the file and the downloaded flag.
        assertTrue(choose(activity, 0, 19));
        host.settle();
        assertFalse(copy.exists() || cache.isDownloaded(slow));

        // Row 1 was never copied, so selecting it streams, and after returning its status reads
        // STREAMING.
        activity.onTrackSelected(1);
        host.settle();
        assertTrue(host.audioService.isStreaming());
        comeBack();
        assertTrue(host.waitFor(() -> cache.getItem(a).status == STREAMING));
    }

    @Test
    public void cancelStampedAfterTheStartStops() throws Exception {
        Audio531299 activity = launch("/slow.mp3");
        assertTrue(choose(activity, 0, 12));
        waitFor(F + "PROGRESS");
        // A CANCEL stamped with time 0, earlier than the download's start, is ignored: after
        // clearing got, PROGRESS still arrives.
        host.app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
            .putExtra(E + "FROM_URI", slow).putExtra(E + "TIMESTAMP", 0L));
        host.settle();
        got.clear();
        waitFor(F + "PROGRESS");
        // The menu cancel leaves the item CANCELLED, not downloaded, and the cache folder empty.
        assertTrue(choose(activity, 0, 13));
        waitFor(F + "CANCELLED");

        assertEquals(CANCELLED, cache.getItem(slow).status);
        assertFalse(cache.isDownloaded(slow));
        assertEquals(0, new File(cache.cacheMap.getFolderPath()).list().length);
    }

    @Test
    public void serviceIntentsAndAnotherCacheFile() throws Exception {
        launch("/a.mp3");
        // The same jobs driven by intents instead of the menu; DOWNLOAD's completion is signalled
        // by SAVED.
        send("START", null);
        send("DOWNLOAD", a);
        waitFor(C + "SAVED");
        assertTrue(cache.isDownloaded(a));
        String path = cache.getFilePath(a);
        send("DELETE", a);
        assertFalse(new File(path).exists() || cache.isDownloaded(a));
        // SAVE_CACHE writes the state after DELETE, so FILE no longer marks a downloaded.
        send("SAVE_CACHE", null);
        assertFalse(read(FILE).isDownloaded(a));
        send("LOAD_CACHE", null);
        assertNotNull(first(C + "LOADED"));

        // With no action, an explicit TO_PATH and another cache filename, b lands in other.dat at
        // a's old path while the current map never learns of it.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(E + "FROM_URI", b)
            .putExtra(E + "TO_PATH", path).putExtra(E + "AUDIO_CACHE_FILENAME", "other.dat"));
        waitFor(X + "AudioCacheUpdater.broadcast.SAVED");
        assertEquals(path, read("other.dat").getFilePath(b));
        assertTrue(read("other.dat").isDownloaded(b));
        assertFalse(cache.isDownloaded(b));
    }

    @Test
    public void aChangeMadeWhileTheSaverWritesIsSavedNextTime() throws Exception {
        launch("/a.mp3");
        cache.saveCache(FILE);
        host.runStartedServices();
        // The 2 ms pause puts the position change at a later millisecond than the save it follows.
        Thread.sleep(2);
        cache.setPlaybackPosition(a, 1500);
        host.settle();
        // ONLY_IF_CHANGED still writes here because the change came after the earlier save, so the
        // file ends with 1500.
        host.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
            .putExtra(E + "ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(1500, read(FILE).getItem(a).playbackPosition);
    }

    @Test
    public void failedDownloadsEndInErrors() throws Exception {
        // Each path pairs with text its downloader ERROR message must contain: an HTML type, an
        // unserved path, and a body cut short by the drop handler.
        String[] paths = {"/h.mp3", "/none.mp3", "/drop.mp3"}, causes = {"text/html", "404", "closed"};
        Audio531299 activity = launch(paths);
        // The fresh host has no cache file, so loading reports FILE_NOT_FOUND naming FILE.
        assertEquals(FILE, first(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(E + "FILENAME"));
        for (int i = 0; i < paths.length; i++) {
            got.clear();
            assertTrue(choose(activity, i, 12));
            // The cache's ERROR is awaited, then the downloader's own ERROR is checked for the
            // cause.
            waitFor(C + "ERROR");
            assertTrue(first(F + "ERROR").getStringExtra(E + "ERROR_MESSAGE").contains(causes[i]));
        }
    }
}
