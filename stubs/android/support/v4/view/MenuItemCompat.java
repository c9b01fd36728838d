/*
 * Small replacement for the Support Library's MenuItemCompat. The Support Library is published
 * only on Google's Maven repository, which this build cannot reach, so this class keeps just the
 * calls the app makes and passes them to the MenuItem's own methods.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
