/*
 * Checks the saved playlist file and playlist expansion without the screen: loading honours a
 * maximum age and reports an unreadable file, m3u and pls entries expand into the streams they
 * list, and cancelling during expansion keeps later entries out.
 */
package com.daltalin.satar;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.*;

import static com.daltalin.satar.Audio531299_PlaylistManager.*;
import static com.daltalin.satar.PlaylistManagerTest.*;
import static org.junit.Assert.*;

/** The rules of the saved file and of expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {

    @Test
    public void ageCheckWithAndWithoutALimitAndACorruptFile() throws Exception {
        AppHost host = new AppHost();
        List<String> log = online(host);
        // Dated two days back, the file is stale under the one-day limit but accepted by the load
        // without a limit.
        write(host.app, playlist("track01.mp3"), 2 * MILLISECS_IN_DAY);
        Intent dayLimit = createLoadIntent(host.app, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
        host.app.startService(dayLimit);
        host.app.startService(createLoadIntent(host.app, FILE));
        host.settle();
        // A JSON object that never closes makes the next limited load end as ERROR_LOADING.
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{\"items\": [".getBytes());
        }
        host.app.startService(dayLimit);
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING"), log);
    }

    @Test
    public void playlistEntriesBecomeTheStreamsOfTheirM3uOrPls() throws Exception {
        try (TestServer server = new TestServer()) {
            String one = server.url("/1"), two = server.url("/2"), three = server.url("/3");
            // The #EXTINF title names the first stream; the second has none and takes the given
            // title M3U, and both become STREAM items.
            server.serve("/a.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Radio One\n" + one + "\n\n" + two).getBytes());
            // File1 and Title1 make the third entry the stream titled Three.
            server.serve("/b.pls", "audio/x-scpls", ("[playlist]\nFile1=" + three + "\nTitle1=Three\nNumberOfEntries=1").getBytes());
            List<String> items = new ArrayList<>();
            for (AudioItem item : new Playlist.PlaylistBuilder(ID, "t").addTracks(new String[] {server.url("/a.m3u"),
                    server.url("/b.pls")}, new String[] {"M3U", "PLS"}, null, new String[] {"playlist", "playlist"}).build().items)
                items.add(item.title + " " + item.uri + " " + item.type);
            assertEquals(Arrays.asList("Radio One " + one + " STREAM", "M3U " + two + " STREAM", "Three " + three + " STREAM"), items);
        }
    }

    @Test
    public void cancelDuringExpansionStopsBeforeTheNextEntry() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "t");
        try (TestServer server = new TestServer()) {
            server.server.createContext("/slow.m3u", exchange -> {
                builder.cancel(); // while the expansion waits for this answer
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(server.url("/1").getBytes());
                exchange.close();
            });
            // Cancelling while the first entry's answer is awaited leaves one entry in the built
            // playlist, not two.
            builder.addTracks(new String[] {server.url("/slow.m3u"), "track01.mp3"}, null, null, new String[] {"playlist", "asset"});
        }
        assertTrue(builder.isCancelled());
        assertEquals(1, builder.build().size());
    }
}
