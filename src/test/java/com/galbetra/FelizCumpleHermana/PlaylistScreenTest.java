/*
 * Tests the playlist screen against a live AudioService. Setup binds a real service whose binder
 * answers the screen's bind and hands it a separate three-track list. The tests then drive the
 * screen through row clicks, long presses, the options menu and the prev, next, repeat and shuffle
 * buttons. Started services and activities are read back from Robolectric's shadows, and PLAY
 * intents are passed to the service by hand. Modes chosen on one screen are checked again on a
 * freshly built screen, so they must be persisted.
 */
package com.galbetra.FelizCumpleHermana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private AudioService service;
    private String[] titles;

    @Before
    public void setUp() {
        // Every data source the service opens reports a 1000 ms duration and prepares with no
        // delay, so playback setup finishes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The service holds another list, so the screen's prev and next move its own selection.
        service.setPlaylist(new Playlist.Builder("other", null).addTracks(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build());
        // The screen binds to the very service the test holds, so the test's reads of the current
        // item and playlist see what the screen did.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        // Expected row titles come from the app's own resources, so the assertions follow the
        // shipped titles rather than fixed strings.
        titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio134686_track_titles);
    }

    /**
     * Runs pending main-thread work, then lays the list out at 480x800, because RecyclerView
     * creates no child views until it has been measured and laid out.
     */
    private static RecyclerView rows(Audio134686 activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Gives the child index of the first activated row, or -1 when none is activated. The tests
     * read that index as a track position.
     */
    private static int activatedRow(Audio134686 activity) {
        RecyclerView list = rows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) return i;
        }
        return -1;
    }

    private static void click(Audio134686 activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Takes the next started activity off the shadow's queue and requires it to be a send intent,
     * so each share is consumed exactly once.
     */
    private static String sharedText(Audio134686 activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The PopupMenu only supplies an empty Menu. The activity's own onPrepareOptionsMenu then sets
     * which repeat and shuffle items are checked.
     */
    private static Menu preparedMenu(Audio134686 activity) {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void rowsPlayOnClickOpenContextMenuOnLongPressAndShare() {
        Audio134686 activity = Robolectric.buildActivity(Audio134686.class).setup().get();
        // Before any track is chosen, sharing sends the app's name.
        activity.onOptionsItemSelected(preparedMenu(activity).findItem(R.id.share));
        assertEquals("Listening to Feliz Cumple Hermana", sharedText(activity));

        RecyclerView list = rows(activity);
        assertEquals(titles[1], ((TextView) list.getChildAt(1).findViewById(R.id.audio_item_title)).getText());
        list.getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedService();
        while (!play.getAction().endsWith(".PLAY")) play = shadowOf(activity).getNextStartedService();
        assertEquals(1, play.getIntExtra("com.galbetra.FelizCumpleHermana.extra.TRACK_INDEX", -1));
        // Robolectric does not deliver started-service intents, so the test passes the PLAY intent
        // to the service and then idles so the screen sees the change.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(1, activatedRow(activity));

        assertTrue(rows(activity).getChildAt(2).performLongClick());
        // The long press shows the context menu as an AlertDialog, and its adapter lists the
        // MenuItems.
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        MenuItem share = null;
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItem(i)).getGroupId() == 4) share = (MenuItem) menu.getItem(i);
        }
        // The entry with group id 4 has an item id of 2, which is the long-pressed row. The share
        // that follows sends that row's title.
        assertEquals(2, share.getItemId());
        activity.onContextItemSelected(share);
        assertEquals("Listening to " + titles[2], sharedText(activity));
    }

    @Test
    public void modesCycleWithToastsShowInMenuPersistAndReachTheService() {
        Audio134686 activity = Robolectric.buildActivity(Audio134686.class).setup().get();

        // Three clicks step repeat through single, all and off. Each click must show the matching
        // toast and check the matching menu item.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(preparedMenu(activity).findItem(checked[i]).isChecked());
        }

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The list is read after shuffle is turned on, since the service keeps the shuffle order
        // the screen gave it.
        Playlist served = service.getPlaylist();
        // The service's list got the screen's order: next on the screen follows it.
        click(activity, R.id.next);
        assertEquals((int) served.shuffleOrder.get(0), activatedRow(activity));
        click(activity, R.id.next);
        assertEquals((int) served.shuffleOrder.get(1), activatedRow(activity));

        // Repeat is set to all from the menu, and a new activity must then restore both that mode
        // and the shuffle left on above.
        activity.onOptionsItemSelected(preparedMenu(activity).findItem(R.id.repeat_mode_all));
        Audio134686 restarted = Robolectric.buildActivity(Audio134686.class).setup().get();
        Menu menu = preparedMenu(restarted);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void prevAndNextMoveTheSelectionOrTellThereIsNoPlaylist() {
        Audio134686 activity = Robolectric.buildActivity(Audio134686.class).setup().get();
        click(activity, R.id.next);
        click(activity, R.id.next);
        // Two nexts land on row 1, and prev goes back to row 0. The share then sends row 0's
        // title.
        assertEquals(1, activatedRow(activity));
        click(activity, R.id.prev);
        assertEquals(0, activatedRow(activity));
        activity.onOptionsItemSelected(preparedMenu(activity).findItem(R.id.share));
        assertEquals("Listening to " + titles[0], sharedText(activity));

        // While the playlist manager is loading, the screen builds no playlist of its own.
        activity.getSharedPreferences("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // With the manager's stored status set to LOADING, a fresh screen has no playlist, so next
        // answers with a toast instead of moving.
        Audio134686 waiting = Robolectric.buildActivity(Audio134686.class).setup().get();
        click(waiting, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }
}
