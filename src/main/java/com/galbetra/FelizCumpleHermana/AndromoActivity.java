package com.galbetra.FelizCumpleHermana;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, sets the action bar up and opens
 * the settings screen from the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // Up navigation shows only on a detail screen or when a parent screen can be reached.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * showSettings false takes the settings item out of the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
        if (!showSettings) {
            menu.removeItem(R.id.settings);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * -1 means no swatch color.
     */
    protected abstract void onToolbarSwatchReady(int lightVibrantColor, int spinnerColor);

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens that lead to this one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public static class ParentChecker {
        /**
         * A parent is reachable when one of the activity's parent class names is an activity of
         * this app. The app has a single navigation style, so navigationStyle changes nothing.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents != null) {
                for (String parent : parents) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app.
                    }
                }
            }
            return false;
        }
    }
}
