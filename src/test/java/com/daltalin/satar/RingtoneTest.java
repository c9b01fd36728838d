/*
 * Drives the ringtone feature through the Audio531299 screen. A long press on a row opens a
 * context menu whose entries fall into the RING, NOTE and ALARM groups. Results arrive as local
 * broadcasts, BROADCAST_RINGTONE_SET or BROADCAST_ERROR, which the receiver registered in setUp
 * collects in sent. assertSet checks a success against the RingtoneManager default and the media
 * store row. Other tests cover the write-settings and storage permission prompts, the toasts that
 * refuse a choice, and an asset that cannot be copied.
 */
package com.daltalin.satar;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.*;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.ListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.*;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.*;
import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static com.daltalin.satar.R.string.*;
import static com.daltalin.satar.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /** The screen's menu groups. */
    private static final int RING = 1, NOTE = 2, ALARM = 3;
    /**
     * Every received broadcast in arrival order; tests read the last one or check that none came.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    private Audio531299 activity;

    @Before
    public void setUp() {
        // Both result actions and the DEFAULT category, registered only with the local broadcast
        // manager.
        IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { sent.add(i); }
        }, filter);
        // Mounted storage and a granted storage permission give each test a working start; tests
        // switch these off where they need to.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void eachSoundEntryMakesTheTrackThatDefault() {
        // Row 0 must be the track01.mp3 asset, since assertSet compares the copy with that file's
        // size.
        activity = host.launch(null).get();
        choose(0, RING);
        // Each choice sets only its own type's default, and each is checked right after it is
        // made.
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE);
        choose(0, NOTE);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
        choose(0, ALARM);
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM);
    }

    @Test
    public void permissionsComeFirstAndAPendingChoiceIsReplayedOrDropped() {
        // Write-settings access is off, storage is denied and a rationale is due, so the first
        // choice has to pass both prompts.
        canWrite(false);
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        rationale(true);
        activity = host.launch(null).get();
        choose(0, ALARM);
        // Cancelling the first prompt drops that choice without any broadcast.
        ShadowDialog.getLatestDialog().cancel();
        // The screen comes back without the setting, then with it.
        for (boolean allowed : new boolean[] {false, true}) {
            choose(0, ALARM);
            answer(write_settings_permission_request, BUTTON_POSITIVE);
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            // The test expects the write-settings screen to be started for result with request
            // code 50, and it answers on that request.
            assertEquals(50, screen.requestCode);
            canWrite(allowed);
            // Result code 0 with no data; only the app-op mode set just before differs between the
            // two rounds.
            shadowOf(activity).receiveResult(screen.intent, 0, null);
        }
        // Replayed, so storage is asked for: denied.
        answer(file_save_permission_request, BUTTON_POSITIVE);
        answerPermission(false);
        // Denying storage drops the replayed ALARM choice, so nothing is broadcast.
        assertTrue(sent.isEmpty());
        rationale(false);
        // With no rationale due, the storage request goes straight to the system and
        // answerPermission comes next, with no dialog in between.
        choose(0, NOTE);
        answerPermission(true);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION);
    }

    @Test
    public void screenChecksAnswerWithToasts() throws Exception {
        // The server only supplies an address for the stream track and is closed before the screen
        // starts.
        try (TestServer server = new TestServer()) {
            savePlaylist(new String[] {server.url("/live"), "track01.mp3"}, "stream", "asset");
        }
        // Before the playlist manager has answered.
        activity = Robolectric.buildActivity(Audio531299.class).setup().get();
        pick(ALARM, 0);
        assertToast(error_no_playlist);
        host.settle();
        // After settling the list holds two tracks, so row 9 matches no item.
        pick(ALARM, 9);
        assertToast(error_could_not_get_selected_item);
        // Row 0 is the stream, which is refused with a toast naming the sound type.
        choose(0, NOTE);
        assertToast(unable_to_set_live_stream, activity.getString(notification_sound));
        ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
        choose(1, ALARM);
        assertToast(unable_to_set_no_external_storage, activity.getString(alarm_sound));
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // Phone type 0 is PHONE_TYPE_NONE; the menu then leaves out the ringtone entry, so choose
        // returns false and pick forces it to reach the toast.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(0);
        assertFalse(choose(1, RING));
        pick(RING, 1);
        assertToast(unable_to_set_ringtone_on_wifi);
        // None of the refusals reached the service's broadcasts.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void aTrackTheServiceCannotCopyEndsInError() throws Exception {
        // An asset the app does not ship.
        savePlaylist(new String[] {"gone.mp3"}, "asset");
        activity = host.launch(null).get();
        choose(0, ALARM);
        // The error is the first broadcast, and no alarm default was set.
        assertEquals(BROADCAST_ERROR, sent.get(0).getAction());
        assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    private void canWrite(boolean allowed) {
        // Sets the write-settings app-op for this app's uid: MODE_ALLOWED grants the setting,
        // MODE_ERRORED refuses it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OP_WRITE_SETTINGS, app.getApplicationInfo().uid,
            app.getPackageName(), allowed ? MODE_ALLOWED : MODE_ERRORED);
    }

    private void rationale(boolean show) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, show);
    }

    /** The system answers the storage request. */
    private void answerPermission(boolean granted) {
        // The grant is made before the answer is delivered, so the permission state and the result
        // agree.
        if (granted)
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Intent answer = new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {WRITE_EXTERNAL_STORAGE})
            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {granted ? 0 : -1});
        // The permission request appears as an activity started for result; it is answered with -1
        // (RESULT_OK), and the results array carries 0 for PERMISSION_GRANTED or -1 for
        // PERMISSION_DENIED.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, answer);
        host.settle();
    }

    /** RINGTONE_SET names the new default: the track copied to its folder, with its flag. */
    private void assertSet(int type, String folder, String flag) {
        // The most recent broadcast, so earlier choices in the same test do not interfere.
        Intent set = sent.get(sent.size() - 1);
        assertEquals(BROADCAST_RINGTONE_SET, set.getAction());
        Uri uri = set.getParcelableExtra(EXTRA_RINGTONE_URI);
        assertEquals(uri, getActualDefaultRingtoneUri(app, type));
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            // The DATA column holds the copy's file path; its parent folder must be the
            // DIRECTORY_* name for the type.
            File copy = new File(row.getString(row.getColumnIndex(DATA)));
            assertEquals(folder, copy.getParentFile().getName());
            // The relative path resolves against the working directory; the sizes must match, so
            // the copy is complete.
            assertEquals(new File("src/main/assets/track01.mp3").length(), copy.length());
            // The type's flag column (IS_RINGTONE, IS_NOTIFICATION or IS_ALARM) must be 1 on the
            // row.
            assertEquals(1, row.getInt(row.getColumnIndex(flag)));
        }
    }

    private void answer(int message, int button) {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // The message is checked before clicking, so answering the wrong dialog fails here instead
        // of later.
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        host.settle();
    }

    private void assertToast(int text, Object... args) {
        assertEquals(activity.getString(text, args), ShadowToast.getTextOfLatestToast());
    }

    /** Picks a sound entry that no menu on screen offers. */
    private void pick(int group, int row) {
        // The row becomes the item id and the group is set in the anonymous subclass; calling
        // onContextItemSelected directly reaches entries the menu would hide.
        activity.onContextItemSelected(new RoboMenuItem(row) {{ setGroupId(group); }});
    }

    /** Long-presses the row, picks the group's entry; false if not offered. */
    private boolean choose(int row, int group) {
        ((ViewGroup)((ViewGroup)activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).performLongClick();
        // The long press shows the context menu as an AlertDialog whose list holds the MenuItems.
        ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem)menu.getItemAtPosition(i)).getGroupId() == group && shadowOf(menu).performItemClick(i)) {
                host.settle();
                return true;
            }
        return false;
    }

    /** Connects the network and saves the screen's playlist file. */
    private void savePlaylist(String[] uris, String... types) throws IOException {
        // Gives the active network the internet capability, so the screen treats the device as
        // online.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The URIs also serve as titles and descriptions.
        builder.setTracks(uris, uris, uris, types);
        // The file name the screen loads its playlist from; mode 0 is MODE_PRIVATE.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio531299_playlist.json", 0))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
    }
}
