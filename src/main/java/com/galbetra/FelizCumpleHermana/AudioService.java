/*
 * Runs playback of a playlist as a service that goes to the foreground while a track plays or
 * prepares. Start intents carrying the play, pause, stop, next and previous actions pass through
 * onStartCommand to play, pause, stop and skipTo. skipTo builds a fresh MediaPlayer for each track
 * and prepares it asynchronously. The prepared, completion, error and audio-focus callbacks then
 * move a single State field, and each change goes through setState, which copies it into the
 * playlist, shows or drops the notification and sends a local broadcast. The static instance and
 * latestPlaylist let the playlist manager hand in playlists from its worker thread, and the
 * hand-off is posted to the main looper.
 */
package com.galbetra.FelizCumpleHermana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that the audio screen hands it, one MediaPlayer per track. It is started
 * with the play, pause, stop, next and previous actions and bound by the screen, which reads its
 * state directly and follows its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing also marks a track that should start as soon as its player is prepared; Paused can
     * be reached before preparation ends, which pause and onPrepared rely on.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    /**
     * Every action, broadcast and extra name shares this prefix; the screen reads the action names
     * through the getters below.
     */
    private static final String PREFIX = "com.galbetra.FelizCumpleHermana.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Channel id created in onCreate on Android O and later and passed to the notification builder
     * in setState.
     */
    private static final String PLAYBACK_CHANNEL_ID = "audio_playback";

    /**
     * The running service, for playlistLoaded and playlistExpanded, which the playlist manager
     * calls on its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * The playlist the manager loaded or expanded last; a PLAY naming its id needs no new load.
     */
    private static volatile Playlist latestPlaylist;

    /**
     * Tracks that failed since the screen last reset it with a new request.
     */
    int errorCount;

    /**
     * Bound to the main looper so that playlistChanged, called from the manager's worker thread,
     * runs takePlaylist on the thread that runs the service's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * Replaced for each track by skipTo and set to null by releasePlayer; callbacks from a
     * released player are ignored by comparing their argument with this field.
     */
    private MediaPlayer player;
    /**
     * True only from onPrepared of the current player until it is released; position, duration and
     * seek touch the player only while it is set.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Answers getRepeatMode while no playlist is held.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set when a short loss of audio focus paused playback, so that regaining it plays on.
     */
    private boolean autoResume;
    /**
     * Taken from each start intent's EXTRA_PLAYER_TYPE, kept when the extra is absent, and sent
     * back in every state broadcast.
     */
    private int playerType;
    /**
     * A PLAY for a playlist that is being loaded waits here for playlistLoaded.
     */
    private String pendingPlaylistId;
    /**
     * The index the waiting PLAY asked for, -1 when it named no track, in which case play acts as
     * the bare play button.
     */
    private int pendingTrackIndex = -1;

    static void playlistLoaded(Playlist playlist) {
        playlistChanged(playlist);
    }

    static void playlistExpanded(Playlist playlist) {
        playlistChanged(playlist);
    }

    /**
     * latestPlaylist is stored even when no service is running, so a later PLAY for that id can
     * use it without a load. instance is read once so the null check and the post use the same
     * reference.
     */
    private static void playlistChanged(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        latestPlaylist = loaded;
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * A waiting PLAY starts on its loaded playlist. A new copy of the list being played replaces
     * it, and the playing track keeps its place in the copy.
     */
    private void takePlaylist(Playlist loaded) {
        // Matches only while a PLAY is waiting; once the playlist is set, play starts from the
        // index that request carried.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        } else if (playlist != null && playlist != loaded && playlist.isSameAs(loaded)) {
            // Runs only while a track is current; if that track sat at index 3 and is at index 5
            // in the expanded copy, the copy's current index becomes 5.
            for (int i = 0; currentItem != null && i < loaded.getCount(); i++) {
                if (AudioItem.same(currentItem, loaded.getItem(i))) {
                    loaded.setCurrentIndex(i);
                    break;
                }
            }
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static playlist hand-off; onDestroy clears it only while it still
        // refers to this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O; on earlier versions NotificationCompat
        // takes the channel id without needing a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(PLAYBACK_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                playRequested(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action) && playlist != null) {
                skipTo(playlist.next(Playlist.AdvanceSource.MANUAL));
            } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
                skipTo(playlist.previous());
            }
        }
        // The system does not recreate the service after killing it, so playback must be requested
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // The player is released and focus abandoned before the notification is removed.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A PLAY fired from a PendingIntent names its playlist. One the service does not hold is
     * loaded first through the playlist manager's load intent that comes with it.
     */
    private void playRequested(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY with no playlist id, or naming the held playlist, goes straight to play.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist latest = latestPlaylist;
            // The manager's latest playlist is taken without a load when its id matches.
            if (latest != null && playlistId.equals(latest.id)) {
                setPlaylist(latest);
            } else {
                // With no load intent the request is dropped: nothing waits and play is not
                // called.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent clears the wait, so a later playlistLoaded for
                        // this id does not start playback.
                        pendingPlaylistId = null;
                    }
                }
                // Playback then starts in takePlaylist when the loaded playlist arrives on the
                // main thread.
                return;
            }
        }
        play(index);
    }

    /**
     * The track already playing goes on, a paused one resumes. An index that names no track (the
     * play button with no row selected) resumes, or starts the first track in play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // getItem answers null for -1, the index a PLAY without EXTRA_TRACK_INDEX carries.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            if (state == State.Paused) {
                resume();
                return;
            }
            // From Preparing, Playing or Stopped the next track in play order is chosen and
            // started by skipTo.
            index = playlist.next(Playlist.AdvanceSource.MANUAL);
        } else if (item == currentItem && state != State.Stopped) {
            resume();
            return;
        }
        skipTo(index);
    }

    /**
     * -1, from next or previous past either end, leaves the current track as it is.
     */
    private void skipTo(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released before the new one is built, so at most one player is held.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Focus is requested again for each track; onAudioFocusChange handles a later loss.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while a track plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset items are looked up under the playlist's folder: folder songs and uri
                // a.mp3 give songs/a.mp3, while a null or empty folder uses the uri alone.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // setDataSource(AssetFileDescriptor) exists only from Android N; earlier
                    // versions pass the descriptor with its offset and length inside the package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(descriptor);
                    } else {
                        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                descriptor.getLength());
                    }
                } finally {
                    // Closed right after setDataSource returns or throws.
                    descriptor.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Set before prepareAsync so that onPrepared, which starts a player only from
            // Preparing, plays it unless a pause arrives first.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            // Returns at once; onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any setup failure stops the service and reports the track through fail.
            fail();
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state == State.Paused) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // A player that is not prepared goes back to Preparing so that onPrepared starts it
            // when ready.
            if (prepared) {
                player.start();
                setState(State.Playing);
            } else {
                setState(State.Preparing);
            }
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
        // Ends the started service; while the screen is bound it stays alive until unbound.
        stopSelf();
    }

    /**
     * The player is stopped first, so the screen's Stopped handling runs before it shows the
     * message.
     */
    private void fail() {
        errorCount++;
        AudioItem item = currentItem;
        stop();
        // The message names the title, else the uri, else an empty string when no track was
        // current.
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        // A pause while preparing leaves the prepared player waiting for resume.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * The playlist picks the next track from its repeat and shuffle modes: the same one for
     * ONE_TRACK, the first after the last for ALL_TRACKS, and none after the last for OFF.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // AUTOMATIC asks the playlist for the track after a finished one, unlike the MANUAL
        // advance of the next action; -1 ends playback and stops the service.
        int index = playlist != null ? playlist.next(Playlist.AdvanceSource.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            skipTo(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Regaining focus resumes only a pause that a transient loss caused; the flag is cleared
        // either way.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume) {
                resume();
            }
            autoResume = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoResume = false;
            pause();
        } else if (state == State.Playing) {
            pause();
            autoResume = true;
        }
    }

    /**
     * Keeps the playlist's player state, which its rows show, and the foreground notification in
     * line with the new state.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == State.Playing || newState == State.Preparing) {
            // Tapping the notification opens Audio134686 with fromNotification set to true.
            Intent intent = new Intent(this, Audio134686.class).putExtra("fromNotification", true);
            Notification notification = new NotificationCompat.Builder(this, PLAYBACK_CHANNEL_ID)
                    .setContentTitle(getNowPlayingText())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();
            // Called again on each Playing or Preparing change, which refreshes the same
            // notification with the current title.
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            // Paused and Stopped leave the foreground and remove the notification.
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // With this category added, only receivers whose intent filter lists CATEGORY_DEFAULT
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    final String getPlayAction() {
        return ACTION_PLAY;
    }

    final String getPauseAction() {
        return ACTION_PAUSE;
    }

    final String getStopAction() {
        return ACTION_STOP;
    }

    final String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    final String getNextAction() {
        return ACTION_NEXT;
    }

    final Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the current state is copied into the new playlist; currentItem and the player are left
     * as they are.
     */
    final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    final void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // Written into the held playlist too, and kept in the field for when no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    final Playlist.RepeatMode getRepeatMode() {
        // A held playlist's own mode wins over the field.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    final Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    final State getState() {
        return state;
    }

    final boolean isStopped() {
        return state == State.Stopped;
    }

    final boolean isPaused() {
        return state == State.Paused;
    }

    final boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * True while the current track comes over the network rather than from the app.
     */
    final boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    final boolean hasTrack() {
        return currentItem != null;
    }

    final AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * -1 until the player is prepared.
     */
    final int getCurrentPosition() {
        // player is non-null whenever prepared is true, since releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    final int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    final void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Sent only when the seek reaches a prepared player.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * The title, then album, artist and year in brackets where known; the URI for an untitled
     * track, and the no_track text with no track.
     */
    final String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        if (item.title == null || item.title.length() == 0) {
            return item.uri != null ? item.uri : "";
        }
        String details = "";
        // Null or empty parts are skipped: title Song, an empty album, artist Ann and year 1999
        // give Song (Ann, 1999).
        for (String part : new String[]{item.album, item.artist, item.year}) {
            if (part != null && part.length() > 0) {
                details += details.length() > 0 ? ", " + part : part;
            }
        }
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }
}
