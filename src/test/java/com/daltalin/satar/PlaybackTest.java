/*
 * Drives playback through the launched screen's views and menus as a user would, then checks
 * titles, controls, row highlights, toasts and share intents. Each click lets the host settle
 * before asserting, and host.advance moves time forward so positions, track ends and the paused
 * clock's blinking can be observed. The tracks last about three seconds, as the 0:03 total and the
 * 3100 ms advances that end them show.
 */
package com.daltalin.satar;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs, run from the screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit builds a new instance per test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();
    private Audio531299 a;

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        a = host.launch(null).get();
        click(row(1));
        assertPlaying("Afternoon Silence");
        assertEquals("0:03", text(R.id.time_total));
        // Only the playing row gets a ColorDrawable background.
        assertTrue(row(1).getBackground() instanceof ColorDrawable);
        assertFalse(row(0).getBackground() instanceof ColorDrawable);

        // At 1500 ms the clock shows 0:01 and the seek bar's progress has passed 1000.
        host.advance(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 1000);
    }

    @Test
    public void playPauseNextPreviousAndMenuStop() {
        a = host.launch(null).get();
        click(R.id.play);
        assertPlaying("Morning Silence");

        host.advance(1200);
        click(R.id.pause);
        assertNotPlaying();
        // Paused at 1200 ms the clock shows 0:01; 500 ms later it is hidden and 500 ms after that
        // shown again, so the paused time blinks.
        assertEquals("0:01", text(R.id.time_current));
        host.advance(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertPlaying("Afternoon Silence");
        click(R.id.prev);
        assertPlaying("Morning Silence");

        shadowOf(a).clickMenuItem(R.id.stop);
        host.settle();
        assertNotPlaying();
        // Stop from the options menu clears the title and resets the clock to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        a = host.launch(null).get();
        click(row(0));
        SeekBar bar = seekBar();
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // x lies two thirds of the way across the track between paddings; on a three second track
        // that is about 2000 ms, so the clock shows 0:02 and the position is at least 1900.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
        // Down and up at the same point and time make a tap on the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(host.audioService.getCurrentPosition() >= 1900);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        a = host.launch(null).get();
        click(row(0));
        // The end of row 0 moves on to row 1; with no repeat mode, the end of the last row stops
        // playback.
        host.advance(3100);
        assertPlaying("Afternoon Silence");

        click(row(2));
        host.advance(3100);
        assertNotPlaying();

        // One tap repeats the current track, so row 2 starts over; a second tap lets the end of
        // row 2 continue with row 0.
        click(R.id.indicator_repeat);
        click(row(2));
        host.advance(3100);
        assertPlaying("Evening Silence");

        click(R.id.indicator_repeat);
        host.advance(3000);
        assertPlaying("Morning Silence");
    }

    @Test
    public void shuffleAndRepeatModesAreShownAndKept() {
        a = host.launch(null).get();
        assertFalse(tinted(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(tinted(R.id.indicator_shuffle));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertTrue(tinted(R.id.indicator_repeat));

        // Menu choices override the indicators, and both chosen items are checked in the options
        // menu.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertFalse(tinted(R.id.indicator_shuffle));
        assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_all);

        // A second launch on the same host still shows them checked and the repeat indicator
        // tinted, so the modes outlast the screen.
        a = host.launch(null).get();
        assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_all);
        assertTrue(tinted(R.id.indicator_repeat));
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        a = host.launch(null).get();
        click(row(1));
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Afternoon Silence", sharedText());

        // A long click on row 2 opens a dialog whose Share entry shares that row's track rather
        // than the one playing.
        row(2).performLongClick();
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Share".equals(items.getItem(i).toString()))
                shadowOf(menu).clickOnItem(i);
        }
        assertEquals("Listening to Evening Silence", sharedText());

        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysOnceBound() {
        // The extra's index 2 starts the third track once the screen is bound, without a click.
        a = host.launch(new Intent().putExtra(Audio531299.EXTRA_AUTO_PLAY_TRACK, 2)).get();
        assertPlaying("Evening Silence");
        assertTrue(row(2).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServiceError() {
        a = host.launch(null).get();
        // Each source reports a TRACK_MS track with an unknown error scheduled 1 ms in, so 10 ms
        // later the title shows the failure and the play button is back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 0);
            info.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        click(row(1));
        host.advance(10);
        assertEquals("Unable to play Afternoon Silence", text(R.id.track_title));
        assertNotPlaying();
    }

    private View row(int position) {
        // The recycler's first child is a ViewGroup whose children are the rows; position indexes
        // those child views.
        return ((ViewGroup)((RecyclerView)a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView)a.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return a.findViewById(R.id.seekbar);
    }

    private void click(int id) {
        click(a.findViewById(id));
    }

    private void click(View view) {
        view.performClick();
        host.settle();
    }

    private void assertPlaying(String title) {
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    private void assertNotPlaying() {
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    /** Tinted like the play button: the theme's primary colour, which marks a mode that is on. */
    private boolean tinted(int id) {
        return ((ImageView)a.findViewById(id)).getColorFilter()
            .equals(((ImageView)a.findViewById(R.id.play)).getColorFilter());
    }

    private void assertChecked(int... ids) {
        // The options menu is rebuilt first so its checked states match the current modes.
        a.invalidateOptionsMenu();
        host.settle();
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int id : ids)
            assertTrue(menu.findItem(id).isChecked());
    }

    private String sharedText() {
        // Each call consumes the next started activity, which must be an ACTION_SEND, and returns
        // its text extra.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
