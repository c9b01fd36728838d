/*
 * Stand-in for the app's ad loader. The ad network's library is not part of this build, so no ad
 * is ever shown: the space kept for the ad stays empty and hidden.
 */
package com.daltalin.satar;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    /** Leaves the ad layout empty and gone. */
    static void loadAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** Nothing to reload: no ad is shown. */
    static void onActivityRestart() {
    }
}
