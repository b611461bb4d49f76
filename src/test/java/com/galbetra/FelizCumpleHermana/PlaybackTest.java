/*
 * End-to-end tests of the audio screen Audio134686 with AudioService under Robolectric's shadow
 * media player. Each asset track_N.wav is registered with a duration of N times 10 seconds, and
 * the service binder is handed to the screen directly. Intents the screen starts are passed by
 * hand to the service's onStartCommand before the main looper is advanced by a chosen number of
 * milliseconds. The tests cover a row tap starting playback with the player bar following, the
 * transport controls and seek, the end of a track under each repeat mode, and errors on open and
 * during play shown in the title.
 */
package com.galbetra.FelizCumpleHermana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio134686 activity;

    @Before
    public void setUp() throws IOException {
        // track_N.wav lasts N * 10 s
        for (int i = 1; i <= 3; i++) {
            // Duration in milliseconds and no preparation delay, so preparing finishes at once.
            ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(i * 10000, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Audio134686.class).setup().get();
        idle(0);
    }

    private DataSource source(int track) throws IOException {
        // Builds the DataSource under which the shadow player looks up media info and exceptions
        // for this asset.
        AssetFileDescriptor fd = app.getAssets().openFd("track_" + track + ".wav");
        fd.close();
        return DataSource.toDataSource(fd);
    }

    /** Hands the intents the screen started to the service, as the system would, then runs the looper. */
    private void idle(long millis) {
        Intent intent;
        // Drains every started-service intent; ones for other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // idleFor advances the clock and runs tasks due in that span, which drives the screen's
        // polling and the player's completion and errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The row must already be laid out for its view holder to be found.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(0);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks the service state and the bar together: playing, the expected index and title, and
     * pause shown in place of play.
     */
    private void assertPlaying(int index, String title) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
    }

    @Test
    public void tapOnRowPlaysTrackAndPlayerBarFollows() {
        tapRow(1);
        assertPlaying(1, "Cumpleaños feliz");
        // Track 2 lasts 20 s, formatted as 0:20.
        assertEquals("0:20", text(R.id.time_total));

        // the screen polls the position once a second; the looper's frames add a few ms
        idle(3500);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(20000, seekBar.getMax());
        // After 3.5 s of play the bar shows about 3000, the value from the poll at 3 s.
        assertEquals(3000, seekBar.getProgress(), 100);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void transportControlsPauseResumeStopSkipAndSeek() {
        tapRow(0);
        idle(2000);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // Five more seconds while paused must not move the position from about 2000.
        idle(5000);
        assertEquals(2000, service.getCurrentPosition(), 100);

        tap(R.id.play);
        assertPlaying(0, "Feliz cumple, hermana");
        assertEquals(2000, service.getCurrentPosition(), 100);

        tap(R.id.next);
        assertPlaying(1, "Cumpleaños feliz");
        tap(R.id.prev);
        assertPlaying(0, "Feliz cumple, hermana");

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag and must seek the service to 7000
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        idle(0);
        assertEquals(7000, service.getCurrentPosition(), 100);
        assertEquals(7000, seekBar.getProgress());
        assertEquals("0:07", text(R.id.time_current));

        // Stop from the menu clears the title and makes the position read -1.
        shadowOf(activity).clickMenuItem(R.id.stop);
        idle(0);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals(-1, service.getCurrentPosition());

        // Play after stop starts again, and the bar's stop button stops as well.
        tap(R.id.play);
        assertTrue(service.isPlaying());
        tap(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfTrackMovesOnByRepeatMode() {
        // OFF: the next track, and nothing after the last
        tapRow(0);
        // Track 1 lasts 10 s; the extra 500 ms lets completion and the move to the next track run.
        idle(10500);
        assertPlaying(1, "Cumpleaños feliz");
        tapRow(2);
        // Track 3 lasts 30 s and is last, so with repeat off playback stops.
        idle(30500);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));

        // ONE_TRACK: the same track again
        tap(R.id.indicator_repeat);
        tapRow(2);
        // Track 3 ends at 30 s and restarts, so 30.5 s after the tap the position is about 500 ms.
        idle(30500);
        assertPlaying(2, "Las mañanitas");
        assertEquals(500, service.getCurrentPosition(), 100);

        // ALL_TRACKS: the first track after the last
        tap(R.id.indicator_repeat);
        // The second tap sets ALL_TRACKS; the restarted track, at about 0.5 s, ends within the
        // next 30 s and wraps to index 0.
        idle(30000);
        assertPlaying(0, "Feliz cumple, hermana");
    }

    @Test
    public void failingTrackSendsErrorShownInTitle() throws IOException {
        // a source that cannot be opened, and a decoder error while playing
        ShadowMediaPlayer.addException(source(3), new IOException("unreadable"));
        // Opening track 3 throws, so the tap leaves the service stopped with the failure message
        // in place of the title.
        tapRow(2);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Las mañanitas", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // Track 1 starts normally and reports an unknown error one second in; 1.5 s of idle passes
        // that point.
        ShadowMediaPlayer.getMediaInfo(source(1)).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        tapRow(0);
        assertTrue(service.isPlaying());
        idle(1500);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Feliz cumple, hermana", text(R.id.track_title));
    }
}
