/*
 * Launches the screen with no extras and checks four things: the list shows every title of the
 * Audio531299_track_titles array in order, the action bar shows the activity title, the track
 * title shows the "no track" text, and the current time shows "0:00".
 */
package com.daltalin.satar;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio531299Test {
    @Test
    public void offlineLaunchListsTheTracksOfTheArrays() {
        Audio531299 activity = new AppHost().launch(null).get();

        String[] titles = activity.getResources().getStringArray(R.array.Audio531299_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter's item count must match the array length, so there is no extra row and no
        // missing row.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowTitle(list, i));
        assertEquals(activity.getString(R.string.Audio531299_activity_title), activity.getActionBar().getTitle());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    static String rowTitle(RecyclerView list, int position) {
        // Looks for the row at index position among the children of the list's first child, and
        // reads that row's playlist_item_title text.
        View row = ((android.view.ViewGroup)list.getChildAt(0)).getChildAt(position);
        return ((TextView)row.findViewById(R.id.playlist_item_title)).getText().toString();
    }

    /**
     * Casts the found view to TextView; an id that names no TextView fails with a
     * ClassCastException or a NullPointerException.
     */
    static String text(Audio531299 activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
