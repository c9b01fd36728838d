/*
 * Checks three playback rules through Playlist, AudioService and TimeFormatter. The advance test
 * builds a three-track playlist for each shuffle mode and walks moveToNext and moveToPrevious
 * along its play order, checking what each repeat mode does at the last track. The resume test
 * drives AudioService with play and pause intents started on host.app. The time test checks the
 * text format on both sides of one hour.
 */
package com.daltalin.satar;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules playback rests on: advancing in play order, resuming, the time text. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Three asset tracks with no descriptions, so each test starts from the same playlist and only
     * the shuffle mode differs.
     */
    private static Playlist playlist(Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Tracks");
        builder.setTracks(new String[] { "track01.mp3", "track02.mp3", "track03.mp3" },
            new String[] { "One", "Two", "Three" }, null, new String[] { "asset", "asset", "asset" });
        builder.shuffleMode = shuffleMode;
        return builder.build();
    }

    @Test
    public void advanceAndWrapFollowTheRepeatModeInPlayOrder() {
        for (Playlist.ShuffleMode shuffleMode : Playlist.ShuffleMode.values()) {
            Playlist p = playlist(shuffleMode);
            // For SHUFFLE the expected order is the playlist's own shuffleOrder, so the test holds
            // for whichever permutation was drawn; the other modes play in index order.
            List<Integer> order = shuffleMode == Playlist.ShuffleMode.SHUFFLE ? p.shuffleOrder : Arrays.asList(0, 1, 2);
            int first = order.get(0), last = order.get(2);

            p.setCurrentIndex(first);
            p.repeatMode = Playlist.RepeatMode.OFF;
            assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
            assertEquals((int)order.get(1), p.getCurrentIndex());

            p.setCurrentIndex(last);
            // Under OFF an automatic advance from the last track in play order refuses and leaves
            // the index where it was.
            assertFalse(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
            assertEquals(last, p.getCurrentIndex());
            p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
            assertEquals(last, p.getCurrentIndex());
            p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
            assertEquals(first, p.getCurrentIndex());

            p.repeatMode = Playlist.RepeatMode.OFF;
            // Under OFF the manual steps still wrap both ways: previous from the first track goes
            // to the last, and a MANUAL next from the last goes back to the first.
            assertTrue(p.moveToPrevious());
            assertEquals(last, p.getCurrentIndex());
            assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
            assertEquals(first, p.getCurrentIndex());
        }
    }

    @Test
    public void playResumesThePausedCurrentTrackAndRestartsAnother() {
        AppHost host = new AppHost();
        AudioService service = host.audioService;
        service.setPlaylist(playlist(Playlist.ShuffleMode.SEQUENTIAL));
        play(host, 0);
        // The position is later expected to be at least 1200, so pausing after this advance must
        // keep what was played.
        host.advance(1200);
        start(host, service.getPauseAction());
        // Playing the paused current index resumes instead of restarting, so the position stays at
        // 1200 or more.
        play(host, 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 1200);

        start(host, service.getPauseAction());
        // A different index restarts from 0 even though the service was only paused.
        play(host, 1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void timesShowHoursFromTheHour() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 3599999 ms is one millisecond short of an hour: seconds are truncated to 59:59 and no
        // hour field appears.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 3723000 ms is 1 h, 2 min and 3 s; once hours show, minutes are padded to two digits,
        // giving 1:02:03.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    /**
     * The play action carries the track index as an extra; host.settle() follows each start so the
     * asserts see the service after it handled the intent.
     */
    private static void play(AppHost host, int track) {
        host.app.startService(new Intent(host.audioService.getPlayAction(), null, host.app, AudioService.class)
            .putExtra("com.daltalin.satar.extra.TRACK_INDEX", track));
        host.settle();
    }

    private static void start(AppHost host, String action) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class));
        host.settle();
    }
}
