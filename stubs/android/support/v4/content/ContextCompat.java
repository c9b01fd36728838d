/*
 * Small replacement for the Support Library's ContextCompat. The Support Library is published
 * only on Google's Maven repository, which this build cannot reach, so this class keeps just the
 * calls the app makes and passes them to the Context's own methods.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // No startService fallback below API 26, unlike the Support Library.
        context.startForegroundService(intent);
    }
}
