/*
 * Runs three tests on the offline copies, using the host, choose, FILE, X and E members statically
 * imported from OfflineCopyTest. The first starts AudioCacheService the way the app does and
 * checks the started-service queue. The other two work on AudioCacheMap objects directly.
 */
package com.daltalin.satar;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.daltalin.satar.OfflineCopyTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the offline copies: saving, loading, merging, file names. */
@RunWith(RobolectricTestRunner.class)
public class CacheMapTest {
    @Test
    public void savesOnlyIfChangedAndLoadsAfterASave() throws Exception {
        AppHost host = host();
        Audio531299 activity = host.launch(null).get();
        File file = host.app.getFileStreamPath(FILE);
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
            .putExtra(E + "ONLY_IF_CHANGED", true);
        // Only pass 1 makes a change, and choose must return true there. The save with
        // ONLY_IF_CHANGED must write FILE on that pass alone. The delete both checks whether the
        // file was written and clears it for the next pass.
        for (int change = 0; change < 3; change++) {
            assertTrue(change != 1 || choose(activity, 0, 18));
            host.app.startService(save);
            host.settle();
            assertEquals(change == 1, file.delete());
        }

        // Calls the service directly, without going through an intent.
        host.cacheService.saveCache(FILE);
        host.cacheService.loadFile(FILE);
        Intent saver = shadowOf(host.app).getNextStartedService();
        // The two calls together must leave exactly one queued start.
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Replays that start so that the service handles it, then idles the main looper so that
        // posted work runs.
        host.app.startService(saver);
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        // The next queued start must go to AudioCacheLoader.
        assertEquals(AudioCacheLoader.class.getName(),
            shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mergeAddsMissingAndPrefersDownloaded() {
        // Expects mine to keep its own entry for "a", whose path stays empty, to take other's
        // downloaded file for "b" in place of its own, and to gain "c" with other's position of 7.
        AudioCacheMap mine = new AudioCacheMap(null), other = new AudioCacheMap(null);
        mine.updateCompleted("a", true);
        mine.addItem("b", "m.mp3");
        other.addItem("a", "o.mp3");
        other.addItem("b", "o.mp3");
        other.updateCompleted("b", true);
        other.updatePlaybackPosition("c", 7);
        mine.merge(other);

        assertEquals("", mine.getFilePath("a"));
        assertTrue(mine.getFilePath("b").endsWith("/o.mp3") && mine.isDownloaded("b"));
        assertEquals(7, mine.getItem("c").playbackPosition);
    }

    @Test
    public void suggestedFileNamesDoNotCollide() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        String own = "http://h/a.mp3";
        // Once a URL is mapped, asking again for the same URL gives back its own name. Another URL
        // with the same last segment gets a "-1" suffix.
        map.addItem(own, map.suggestFileName(own));
        assertEquals("a.mp3", map.suggestFileName(own));
        assertEquals("a-1.mp3", map.suggestFileName("http://g/a.mp3"));
        // mkdirs returns false when the folder already exists, so this line needs a fresh folder.
        // The file made on disk takes "a-1.mp3", so the next suggestion becomes "a-2.mp3".
        assertTrue(new File(map.getFolderPath()).mkdirs() && new File(map.getFolderPath(), "a-1.mp3").createNewFile());
        assertEquals("a-2.mp3", map.suggestFileName("http://g/a.mp3"));
    }
}
