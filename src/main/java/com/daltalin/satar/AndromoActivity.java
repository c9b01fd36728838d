package com.daltalin.satar;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, shows the action bar and hands the
 * toolbar colour to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent to go up to.
     */
    public static class ParentChecker {
        /**
         * True when {@link AndromoActivity#getParentClassNamesArray()} names an activity of this
         * app (a class name relative to the package) other than the given one. The theme does not
         * change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            // No parent list means nothing to go up to.
            String[] names = activity.getParentClassNamesArray();
            if (names == null)
                return false;

            String prefix = activity.getPackageName() + ".";
            for (String name : names) {
                String className = prefix + name;
                // An activity that lists itself is not its own parent, so that entry is skipped.
                if (className.equals(activity.getClass().getName()))
                    continue;
                try {
                    // The lookup only proves the class is a declared activity of this package; the
                    // first one found decides.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the subclass's layout goes on a created activity before
        // the action bar and colours are dealt with.
        setContentView();

        // Null when the theme gives no framework action bar; the bar is then neither shown nor
        // hidden.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // Up only appears when the subclass says its parent is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
                actionBar.hide();
        }

        // There is no header image to take a swatch from, so only the theme's colour is known.
        onToolbarSwatchReady(-1, ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    }

    /**
     * Up is only shown when the parent is reachable; it closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, returning to whatever lies under it rather than starting the
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends menu creation for a subclass that has inflated its menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The inflater and flag are not used here; the result is the base class's.
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names (relative to the package) of the activities this one may go up to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the subclass's layout; called from {@link #onCreate(Bundle)}.
     */
    protected abstract void setContentView();

    /**
     * Does nothing here; a subclass may override it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the colours are known; -1 for a swatch colour that is not known.
     */
    protected void onToolbarSwatchReady(int swatchDarkMuted, int toolbarColor) {
    }
}
