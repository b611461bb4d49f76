/*
 * Checks that starting the application records rate-prompt data, counting launches while keeping
 * the first install date. It also checks that the audio screen lists one row per track title from
 * resources, with each row showing its title.
 */
package com.galbetra.FelizCumpleHermana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndListsTheTracks() {
        // The test application is an AndromoApplication whose onCreate has already run once before
        // the test.
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = rate.getLong("android_rate_install_date", 0);
        // The first start stored a non-zero install date and one launch.
        assertNotEquals(0, installDate);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        // Setting 4 launches and running onCreate again must give 5 while the install date stays
        // as first written.
        rate.edit().putInt("android_rate_launch_times", 4).apply();
        app.onCreate();
        assertEquals(installDate, rate.getLong("android_rate_install_date", 0));
        assertEquals(5, rate.getInt("android_rate_launch_times", 0));

        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        Audio134686 activity = Robolectric.buildActivity(Audio134686.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView creates child views only after measure and layout; 480 by 800 pixels must
        // fit every track row, since each index up to titles.length is read as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        String[] titles = app.getResources().getStringArray(R.array.Audio134686_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertTrue(texts(list.getChildAt(i)).contains(titles[i]));
        }
    }

    /**
     * Joins the text of every TextView under view, depth first, one per line, so a row matches
     * whichever child holds its title; a view that is neither a TextView nor a ViewGroup gives an
     * empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            joined.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return joined.toString();
    }
}
