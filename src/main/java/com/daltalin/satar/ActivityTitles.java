package com.daltalin.satar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity whose class name (relative to the package) is at the index of
     * R.array.activity_000_classes; "" when the index is out of range or there is no such activity.
     */
    public static String getTitle(Context context, int index) {
        // The array holds class names relative to the package, so the component below is built as
        // "<package>.<name>".
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative or too large index gives "" rather than an ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= classNames.length)
            return "";

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classNames[index]), 0)
                .loadLabel(pm).toString();
        }
        catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
