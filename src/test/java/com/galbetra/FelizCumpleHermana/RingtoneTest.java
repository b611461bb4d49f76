/*
 * Tests the context-menu entries that make track 0 the default ringtone, notification or alarm
 * sound. Choosing an entry makes the screen start SetRingtoneService, which the test runs
 * synchronously. The test then checks the system default URI, the media-store row and the copied
 * bytes. Further tests cover the confirm-then-settings path when the write-settings app op is
 * denied, and the toasts shown when telephony or external storage is missing.
 */
package com.galbetra.FelizCumpleHermana;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Audio134686 a;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen starts bound to an AudioService with storage mounted and write permission
        // granted, so the first test takes the path where nothing is refused.
        a = TrackInfoTest.start();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The context menu entry of the group for track 0; null when the menu lacks it. */
    private MenuItem entry(int group) {
        // Builds the context menu for track 0 freshly each time, so the entries reflect the
        // current telephony state.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateItemContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /** Runs the SetRingtoneService start the screen made; false when there was none. */
    private boolean runService() {
        Intent started;
        // Drains started-service intents until SetRingtoneService turns up, dropping any others.
        // It then runs onHandleIntent on the calling thread so its effects are visible at once.
        while ((started = shadowOf(a).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
                return true;
            }
        }
        return false;
    }

    private void writeSettings(int mode) {
        // MODE_ERRORED makes the app lack the write-settings right, and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), mode);
    }

    @Test
    public void eachEntrySetsTheTrackAsDefaultOfItsType() throws Exception {
        // Index i of these three arrays belongs to the menu group i + 1.
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};
        // Expected bytes of track 0's sound, which the new media entry must match exactly.
        byte[] track = bytes(a.getAssets().open("track_1.wav"));
        for (int i = 0; i < 3; i++) {
            assertTrue(a.onContextItemSelected(entry(i + 1)));
            assertTrue(runService());
            Uri sound = getActualDefaultRingtoneUri(a, types[i]);
            Cursor row = a.getContentResolver().query(sound,
                    new String[]{AudioColumns.RELATIVE_PATH, AudioColumns.TITLE, flags[i]}, null, null, null);
            assertTrue(row.moveToFirst());
            // The entry lands in the type's standard folder, under the fixed song title, with that
            // type's flag set to 1.
            assertEquals(Arrays.asList(dirs[i] + "/", "Feliz cumple, hermana", "1"),
                    Arrays.asList(row.getString(0), row.getString(1), row.getString(2)));
            row.close();
            assertArrayEquals(track, bytes(a.getContentResolver().openInputStream(sound)));
        }
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until end of stream, then closes it.
        for (int b; (b = in.read()) != -1; ) out.write(b);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void withoutWriteSettingsTheSettingsPageIsOffered() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Two rounds: the first grants the right on the settings page and the second does not.
        // Only a granted round may start the service.
        for (boolean grant : new boolean[]{true, false}) {
            a.onContextItemSelected(entry(2));
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:com.galbetra.FelizCumpleHermana", settings.getDataString());
            writeSettings(grant ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
            // Result code 0 is returned whatever happened. The outcome rests on the app-op mode
            // set just before.
            shadowOf(a).receiveResult(settings, 0, null);
            assertEquals(grant, runService());
            // The right is denied again so the next round must ask once more.
            writeSettings(AppOpsManager.MODE_ERRORED);
        }
        // The granted round has set a notification default.
        assertNotNull(getActualDefaultRingtoneUri(a, TYPE_NOTIFICATION));
    }

    @Test
    public void noTelephonyOrNoStorageAnswersWithAToast() {
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, the ringtone entry is left out of the menu. A hand-made item in its
        // group still gets the Wi-Fi toast.
        assertNull(entry(1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        a.onContextItemSelected(ringtone);
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        MenuItem alarm = entry(3);
        // The alarm entry is fetched while storage is mounted and selected after unmounting, so
        // the storage check happens at selection time.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        a.onContextItemSelected(alarm);
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(runService());
    }
}
