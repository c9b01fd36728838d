package com.daltalin.satar;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays the system's part for the app under Robolectric, which records started services and binds
 * without running them: it creates the app's services, hands their binders to bindService, runs
 * each started intent through its service (an IntentService's work runs at once, as its worker
 * thread would), gives MediaPlayer the media info of every data source and idles the main looper.
 * {@link ManagedDialogs} (set in robolectric.properties) lets the activities' managed dialogs work
 * as on a device.
 */
final class AppHost {
    /**
     * Every data source reports this duration in ms, so tests can play a track to its end in a
     * known time.
     */
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    AppHost() {
        // Set before any service is built, so every MediaPlayer they make gets this info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Kept in running so that started intents reach the same instances the binders come from.
        running.put(AudioService.class, audioService);
        running.put(AudioCacheService.class, cacheService);
        // Any bind of AudioService reaches this binder; the cache service is bound with its plain intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBindIntent(),
            new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    private Intent cacheBindIntent() {
        return new Intent(app, AudioCacheService.class);
    }

    /** Launches the screen as the launcher does, with the given extras, and lets it settle. */
    ActivityController<Audio531299> launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, Audio531299.class);
        if (extras != null)
            intent.putExtras(extras);
        ActivityController<Audio531299> controller = Robolectric.buildActivity(Audio531299.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs started services and the main looper until nothing more happens for a while. */
    void settle() {
        // Stops after five quiet rounds in a row (about 100 ms of sleep) or after ten seconds, so
        // services that keep starting each other cannot hang a test.
        int quietRounds = 0;
        long deadline = System.currentTimeMillis() + 10000;
        while (quietRounds < 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (runStartedServices())
                quietRounds = 0;
            else {
                quietRounds++;
                sleep(20);
            }
        }
        // One last idle runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, for at most ten seconds; returns whether it held. */
    boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            sleep(10);
        }
        return true;
    }

    /** Moves the main looper's clock on (timers, playback) and settles. */
    void advance(long millis) {
        // idleFor moves the clock, so delayed messages due within millis run too.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** Sends every recorded start to its service; returns whether there was any. */
    boolean runStartedServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            // bindService is recorded as a start too; a bind never reaches onStartCommand.
            if (intent.filterEquals(cacheBindIntent()))
                continue;
            run(intent);
        }
        return any;
    }

    /** The instance that handles intents for this service class (created on first use). */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Services not built in the constructor are created on their first start and reused for
        // later starts.
        return (T) running.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get());
    }

    private void run(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a fresh IntentService, which is destroyed after its work, as
                // the system does once the queue is empty.
                IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class),
                    intent).create().get();
                // onHandleIntent is protected, so it is reached by reflection and runs on the
                // test's thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
            else
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        }
        catch (ReflectiveOperationException e) {
            // A service class that cannot be loaded or called fails the test.
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // Keeps the interrupt status set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Robolectric's ShadowActivity keeps showDialog's dialogs in a map of its own: removeDialog does
     * not dismiss, and a recreated activity does not get them back. This lets Activity's own managed
     * dialogs run (dismissed by removeDialog, saved and restored over a configuration change).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // A direct reflector calls Activity's own method rather than this shadow, so there is
            // no recursion.
            return reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, activity).removeDialog(id);
        }
    }

    @ForType(value = Activity.class, direct = true)
    interface Framework {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
