/*
 * Small replacement for the Support Library's LocalBroadcastManager. The Support Library is
 * published only on Google's Maven repository, which this build cannot reach. Broadcasts stay in
 * this process: each one goes, on the main looper and after sendBroadcast has returned, to every
 * receiver registered here whose IntentFilter matches the intent.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    /**
     * The manager of the current application. A process runs one application; a test host brings
     * a new one for each test, which then gets a new manager with no receivers.
     */
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Guarded by itself: services send from their worker threads. */
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application context replaces the manager and its receivers here; the Support
        // Library keeps the first manager for the whole process.
        if (instance == null || instance.appContext != appContext)
            instance = new LocalBroadcastManager(appContext);
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.receiver == receiver);
        }
    }

    /**
     * Queues the intent for the receivers whose filter matches its action, type, scheme, data
     * and categories. Returns whether any matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                int match = r.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0)
                    matched.add(r);
            }
        }
        if (matched.isEmpty())
            return false;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration r : matched) {
                    // A receiver unregistered since the send gets nothing.
                    boolean registered;
                    synchronized (registrations) {
                        registered = registrations.contains(r);
                    }
                    if (registered)
                        r.receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
