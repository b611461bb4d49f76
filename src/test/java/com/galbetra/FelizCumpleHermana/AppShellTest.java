/*
 * Robolectric checks of the app shell around the audio screen. They cover three things:
 * AppStateTracker reports foreground while the screen is started and background once it stops; the
 * action bar shows the screen title and tints the transport controls from the toolbar theme; and
 * the settings menu item opens SettingsActivity. That settings screen's notifications checkbox
 * starts checked, and an unchecked state is kept in default shared preferences for a new activity
 * instance. Each test first hands a real AudioService binder to Robolectric so the screen's bind
 * succeeds.
 */
package com.galbetra.FelizCumpleHermana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /** Starts the audio screen with AudioService answering its bind. */
    private static ActivityController<Audio134686> startScreen() {
        // The binder is registered before setup, which drives the activity through create, start
        // and resume, so any bind made there is answered with this service.
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        return Robolectric.buildActivity(Audio134686.class).setup();
    }

    @Test
    public void firstStartIsForegroundAndLastStopIsBackground() {
        ActivityController<Audio134686> controller = startScreen();
        assertTrue(AppStateTracker.isForeground());
        // Pausing then stopping the only started activity must read as background.
        controller.pause().stop();
        assertFalse(AppStateTracker.isForeground());
        // Restarting and starting it again must read as foreground once more.
        controller.restart().start();
        assertTrue(AppStateTracker.isForeground());
    }

    @Test
    public void actionBarShowsTitleAndControlsTakeThemeColours() {
        Audio134686 activity = startScreen().get();
        assertEquals(activity.getString(R.string.Audio134686_activity_title),
                activity.getSupportActionBar().getTitle().toString());

        // The toolbar theme's primary is dark, so active controls are white; shuffle and repeat
        // are dimmed halfway towards the primary.
        int primary = activity.getResources().getColor(R.color.primary);
        // Expected inactive tint: white blended halfway towards the primary, that is the integer
        // average of each channel. For example, a primary red of 64 gives (255 + 64) / 2 = 159.
        int inactive = Color.rgb((255 + Color.red(primary)) / 2, (255 + Color.green(primary)) / 2,
                (255 + Color.blue(primary)) / 2);
        // The first four are the transport buttons and the last two the shuffle and repeat
        // indicators, matching the i < 4 split below.
        int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int i = 0; i < ids.length; i++) {
            ImageView control = (ImageView) activity.findViewById(ids[i]);
            // PorterDuffColorFilter compares by colour and mode, so equality checks the tint
            // actually set on each view.
            assertEquals(new PorterDuffColorFilter(i < 4 ? Color.WHITE : inactive, PorterDuff.Mode.SRC_IN),
                    control.getColorFilter());
        }
    }

    @Test
    public void settingsOpensFromMenuShowsPreferenceAndKeepsAChange() {
        Audio134686 activity = startScreen().get();
        // A MenuBuilder lets the test inflate the options menu and select an item without a
        // visible action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.settings)));
        // Selecting settings must start an activity; the recorded intent is checked for its target
        // and then reused to build the settings screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The notifications preference starts checked.
        assertTrue(((CheckBoxPreference) fragment.findPreference("notifications_enabled")).isChecked());
        // Clicking the first list row toggles the checkbox, which relies on notifications_enabled
        // being the first preference; the new value must reach default shared preferences.
        fragment.getListView().getChildAt(0).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean("notifications_enabled", true));

        // A fresh settings activity must read the stored false, so the change outlives the
        // instance that made it.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (AndromoPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertFalse(((CheckBoxPreference) fragment.findPreference("notifications_enabled")).isChecked());
    }
}
