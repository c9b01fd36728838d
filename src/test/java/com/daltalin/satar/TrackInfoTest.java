/*
 * Exercises the "Track info" context entry on the Audio531299 screen as a user reaches it. Each
 * test launches the screen, either on its default list or on a saved playlist file written by
 * launchWith. It then long-presses a row, picks the entry and waits until the progress dialog
 * gives way to the info dialog. Tag data come from bundled assets or a file served by TestServer,
 * and stream status comes from the server's /7.html page. Further tests cover the fallback to
 * playlist text, cancelling a lookup, and keeping the dialog or a pending lookup across a
 * recreate.
 */
package com.daltalin.satar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The context menu's "Track info", as a user opens it on the screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own host.
     */
    private final AppHost host = new AppHost();
    private TestServer server;
    private ActivityController<Audio531299> controller;

    /**
     * A fresh server for each test, stopped in close after it.
     */
    @Before
    public void serve() throws IOException {
        server = new TestServer();
    }

    @After
    public void close() {
        server.close();
    }

    @Test
    public void assetTrackShowsItsTag() {
        controller = host.launch(null);
        Dialog progress = pickTrackInfo(0);
        // The lookup first shows a progress dialog, which must already be visible when the entry
        // is picked.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Once the info dialog appears, the progress dialog must be dismissed.
        Dialog info = infoAfter(progress);
        assertFalse(progress.isShowing());
        assertEquals("Morning Silence", text(info, R.id.title_text));
        assertEquals("Daltalin Satar", text(info, R.id.artist_text));
        assertEquals("Silent Placeholders", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("Two seconds of silence to start the day.", text(info, R.id.description_text));
        // An asset track has no stream status, so its heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void remoteFileShowsTheTagAtTheStartOfTheDownload() throws Exception {
        // The served file is the bundled track02.mp3, so the remote tag read from the download can
        // be compared with a known one.
        byte[] mp3;
        try (InputStream in = host.app.getAssets().open("track02.mp3")) {
            mp3 = in.readAllBytes();
        }
        server.serve("/song.mp3", "audio/mpeg", mp3);
        launchWith("url", server.url("/song.mp3"), "Remote");
        Dialog info = infoAfter(pickTrackInfo(0));
        assertEquals("Afternoon Silence", text(info, R.id.title_text));
        assertEquals("Daltalin Satar", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        // The description still comes from the playlist text, even when a tag is found.
        assertEquals("Remote", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // The status line is read by position: 12 listeners, status 1 shown as online, peak 40,
        // maximum 100, 9 unique, 128 kbps, and the rest as the song, comma included.
        serveStatus("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        launchWith("stream", server.url("/;stream.mp3"), "Radio");
        Dialog info = infoAfter(pickTrackInfo(0));
        String nl = System.lineSeparator();
        // The title is the playlist title, then a blank line, then the song from the status.
        assertEquals("Track 1" + nl + nl + "Band - Song, live", text(info, R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
            + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        // A stream shows no artist field.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void withoutTagOrServerTheDialogShowsThePlaylistText() throws Exception {
        // 2048 zero bytes carry no tag.
        server.serve("/plain.mp3", "audio/mpeg", new byte[2048]);
        // Closed at once, so its address refuses the stream lookup.
        TestServer down = new TestServer();
        down.close();
        launchWith(new String[] { "url", "stream", "asset" },
            new String[] { server.url("/plain.mp3"), down.url("/stream"), "missing.mp3" }, "Text");
        for (int i = 0; i < 3; i++) {
            Dialog info = infoAfter(pickTrackInfo(i));
            assertEquals("Track " + (i + 1), text(info, R.id.title_text));
            assertEquals("Text", text(info, R.id.description_text));
            for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text })
                assertEquals(View.GONE, info.findViewById(id).getVisibility());
            // Each dialog is closed so the next row's long press starts from the screen.
            info.cancel();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // release holds the status request inside the handler; answered confirms the server
        // finally sent its 500.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        server.server.createContext("/7.html", exchange -> {
            try {
                release.await();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            answered.countDown();
        });
        launchWith("stream", server.url("/stream"), "Radio");
        Dialog progress = pickTrackInfo(0);
        // Back cancels the progress dialog while the request is still blocked on the server.
        progress.onBackPressed();
        release.countDown();
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        host.settle();
        assertFalse(progress.isShowing());
        // No info dialog follows a cancelled lookup: the progress dialog is still the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theOpenDialogSurvivesARotation() throws Exception {
        serveStatus("<body>3,1,5,50,2,64,News</body>");
        // 80 lines of description make the dialog long enough to scroll 300 pixels.
        launchWith("stream", server.url("/stream"), "Long text.\n".repeat(80));
        Dialog info = infoAfter(pickTrackInfo(0));
        info.findViewById(R.id.scrollview).scrollTo(0, 300);
        controller.recreate();
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        // The recreate shows a new dialog instance with the same texts and the same scroll offset.
        assertTrue(restored != info && restored.isShowing());
        assertEquals(text(info, R.id.title_text), text(restored, R.id.title_text));
        assertEquals(text(info, R.id.shoutcast_text), text(restored, R.id.shoutcast_text));
        assertEquals(text(info, R.id.description_text), text(restored, R.id.description_text));
        assertEquals(300, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void aLookupPendingOverARotationEndsInTheTagWhileTheListReloads() throws Exception {
        launchWith("asset", "track01.mp3", "Text");
        // The lookup is left pending, with no wait before the recreate.
        pickTrackInfo(0);
        controller.recreate();
        // Waits for a dialog with a title view, which only the info dialog has; the progress
        // dialog has none.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        assertEquals("Morning Silence", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /**
     * Writes the screen's saved playlist file with one track per type and launches the screen on a
     * connected network, so that it loads the file through the playlist manager.
     */
    private void launchWith(String[] types, String[] uris, String description) throws Exception {
        // Titles are numbered from 1, and every track shares the one description.
        String[] titles = new String[types.length];
        String[] descriptions = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            titles[i] = "Track " + (i + 1);
            descriptions[i] = description;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio531299/playlist_972178_850642_531299",
            "Saved");
        // The playlist names the screen's class, alongside the builder's id and name.
        builder.activityClassName = Audio531299.class.getName();
        builder.setTracks(uris, titles, descriptions, types);
        // Same file and format the screen reads at start; mode 0 is MODE_PRIVATE.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio531299_playlist.json", 0))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
        // Marks the active network as having internet, so the playlist manager loads the file.
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        controller = host.launch(null);
    }

    private void launchWith(String type, String uri, String description) throws Exception {
        launchWith(new String[] { type }, new String[] { uri }, description);
    }

    private void serveStatus(String html) {
        // Serves the HTML as UTF-8 at the path the stream lookup requests.
        server.serve("/7.html", "text/html", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Long-presses the row and picks "Track info" from its context menu; returns the dialog that follows. */
    private Dialog pickTrackInfo(int position) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        ((ViewGroup)list.getChildAt(0)).getChildAt(position).performLongClick();
        ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        // "Track info" must be the first menu entry, since the click below targets position 0.
        assertEquals("Track info", menu.getItemAtPosition(0).toString());
        shadowOf(menu).performItemClick(0);
        return ShadowDialog.getLatestDialog();
    }

    private Dialog infoAfter(Dialog progress) {
        // Passes once any new dialog replaces the progress dialog, and fails if none comes within
        // the host's wait.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != progress));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }
}
