/*
 * Small replacement for the Support Library's AppCompatActivity. The Support Library is published
 * only on Google's Maven repository, which this build cannot reach. This one is a plain Activity
 * (its action bar is the framework's, from the theme) with the retain hook the app overrides.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** Hands the retain call to onRetainCustomNonConfigurationInstance. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Unlike AppCompatActivity, the object is read back via getLastNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called while the activity is torn down for a configuration change; the object returned is
     * kept for the new instance. Nothing is kept by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
