/*
 * Small replacement for the Support Library's ActivityCompat. The Support Library is published
 * only on Google's Maven repository, which this build cannot reach, so this class keeps just the
 * calls the app makes and passes them to the Activity's own permission methods.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Fails below API 23, unlike ActivityCompat, which falls back.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
