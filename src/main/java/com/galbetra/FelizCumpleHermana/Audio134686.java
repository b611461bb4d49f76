/*
 * Shows a list of audio tracks and plays them through a bound AudioService, with play, pause,
 * stop, previous, next, shuffle and repeat controls and a seek bar. onCreate either builds the
 * playlist at once from four parallel string-array resources or, when Playlist.isExpandable says
 * so, asks the Audio134686_PlaylistManager service to load or expand it; PlaylistManagerReceiver
 * then installs the result and hands it to the player service. onStart binds the player and
 * registers three local broadcast receivers, and onStop undoes both, so service broadcasts reach
 * the UI only between those calls and act only while the service plays this activity's playlist.
 * Shuffle and repeat modes live in shared preferences and win over the modes stored in a playlist.
 * Track context menus lead through permission checks to ringtone, share, metadata-dialog and
 * cache-download actions, and CacheSyncTask reconciles cache entries with files on storage in the
 * background.
 */
package com.galbetra.FelizCumpleHermana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for every control button and the adapter's item-click and
 * context-menu listener; refreshAdapter passes this instance three times to the PlaylistAdapter
 * constructor, and onClick and onCreateItemContextMenu dispatch by view id and track index.
 */
public class Audio134686 extends AndromoActivity implements
        PlaylistAdapter.ItemClickListener, View.OnClickListener,
        PlaylistAdapter.ItemContextListener {

    /**
     * Kept as a field so saveScrollPosition can read the first fully visible row and
     * restoreScrollPosition can scroll back to it after the adapter is rebuilt.
     */
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Filled in by playerConnection once the bind completes and cleared in onDestroy; it is null
     * between onCreate and the connection, which is why almost every playback path checks it
     * before use.
     */
    private AudioService audioService;
    /**
     * The playlist this activity shows. It can be replaced by the service's own instance in
     * onServiceConnected when the two match, or by the manager's loaded or expanded playlist in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retaining;

    /**
     * Non-null exactly while registered with broadcastManager: onStart registers only when it is
     * null and onStop unregisters and nulls it, so a second onStart does not register a second
     * receiver.
     */
    private AudioServiceReceiver receiver;

    /**
     * Cancelled and cleared in onStop; the task checks isCancelled between tracks, so cancelling
     * ends its loop early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the playlist comes from the manager service rather than from onCreate's direct
     * build; it gates saving in onStop and reloading in onRestart, and it is carried across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;


    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The refresh menu item while the options menu exists and needRefreshAction is true, otherwise
     * null; startProgressIndicator records progressWhenReady instead of touching the menu while
     * this is null.
     */
    private MenuItem refreshItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true
     * whenever the playlist is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onCreate resets it to false and the connect and refresh paths clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * -1 means the app-name resource id has not been looked up yet; onCreate resolves it once and
     * the share paths format it into the fallback text.
     */
    int appNameResId = -1;
    /**
     * Action (1 ringtone, 2 notification, 3 alarm) waiting for a permission decision, or -1 for
     * none; it survives the write-settings screen and the permission dialog so the action can run
     * when they return.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode, -1 for none; both are always set and cleared
     * together.
     */
    private int pendingTrackIndex = -1;

    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; onStop unbinds only
     * when it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not request a second bind while the first is still
     * connecting; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * Switches for the ringtone, notification, alarm and share context-menu entries; each is
     * checked both when the menu is built and when an entry is selected.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed from the menu.
     */
    private boolean showShareAction = true;


    /**
     * Remembers that a progress spinner was wanted before the refresh item existed;
     * onCreateOptionsMenu starts the spinner once it finds the item, and the flag is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * The fields below hold the track-info dialog (id 2) and its loading dialog (id 3);
     * onSaveInstanceState writes them out so the dialog text and scroll offset survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; a non-null value after recreation means a fetch
     * was under way, which makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, kept so onDestroy and cancelling the loading dialog can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live-stream URL by isDifferentFromLastHtml; when they are equal no fetch
     * runs and the dialog shows an empty stream summary.
     */
    volatile String lastHtml;
    String trackUrl;
    int trackDuration;
    boolean readyToPlay;
    String errorMessage;

    /**
     * Toggled by the blinker on each tick, so the current-time label alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so metadata callbacks
     * post their dialog updates through it to run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; it is played once when both
     * playlist and service exist and then reset to -1 so a later reconnect does not play it again.
     */
    private int autoPlayTrack = -1;


    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyToolbarColor; activeColor tints the play controls and an
     * enabled mode indicator, inactiveColor tints a mode indicator that is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private CacheTask cacheTask;

    /**
     * Set by cacheConnection when the cache service connects; cache actions call it directly when
     * present and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first so that the layout from setContentView exists before the views
        // below are looked up.
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers the receivers with it and onStop unregisters
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio134686_activity_title);

        // The music controls are an optional ViewStub; with View.NO_ID the inflated root keeps the
        // id from its own layout, and when inflation returns no view the stub is hidden.
        final ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached fields also filled lazily by
        // updatePlayPauseButtons; every control here is optional in the layout and only present
        // ones get this activity as listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        View stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }


        // The recycler is not null-checked, so the layout must contain R.id.recycler; fixed size
        // tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance, because the field starts at -1 and is not restored from the
        // bundle.
        if (appNameResId == -1) {
            appNameResId = AppName.getResId(this);
        }

        // Becomes true when a metadata fetch was in progress before recreation, which forces a
        // fresh playlist load below.
        boolean trackInfoPending = false;
        // Reads back exactly the keys written by onSaveInstanceState; a missing string key yields
        // null and a missing int gives the stated default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status text is shown immediately so the title survives rotation before the
            // service reconnects and refreshPlayerUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");


        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no second request is sent; its broadcast
        // will deliver the playlist instead.
        if (!Audio134686_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // For an expandable playlist, the manager loads the saved JSON file; with the info
            // dialog open or a fetch pending the age limit is 0 ms, otherwise one day
            // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), passed under the MAX_AGE_MILLISECS extra.
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || trackInfoPending) {
                    loadPlaylistFile(0L);
                } else {
                    loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
                }
            } else {

                // Otherwise the playlist is built synchronously from four parallel string arrays,
                // index i of each describing track i.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio134686/playlist_3";
                builder.expanderState = Playlist.Builder.ExpanderState.STARTED;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio134686_track_files);
                String[] titles = res.getStringArray(R.array.Audio134686_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio134686_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio134686_track_types);
                builder.items = null;
                builder.expanderState = Playlist.Builder.ExpanderState.STARTED;
                // Leaving the block through break expand skips the timestamp and the FINISHED
                // state, so a cancelled build keeps only the items added so far.
                expand:
                {
                    // All four arrays must exist and be equally long; for example 3 files with 2
                    // titles leaves items null, yet the timestamp and FINISHED state are still
                    // set.
                    if (files != null &&
                            titles != null &&
                            descriptions != null &&
                            types != null &&
                            files.length == titles.length &&
                            files.length == descriptions.length &&
                            files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0, filesLength = files.length; i < filesLength; i++) {
                            if (builder.expanderState == Playlist.Builder.ExpanderState.CANCELLED) {
                                break expand;
                            }
                            String fileName = files[i];
                            // valueOf throws IllegalArgumentException when the type string is not
                            // the exact name of an AudioItemType constant.
                            AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(types[i]);

                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.uri = fileName;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.expanderState = Playlist.Builder.ExpanderState.FINISHED;
                }

                // Modes come from currentShuffleMode and currentRepeatMode, which read the
                // preferences first, so the built playlist starts with the user's last choice.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                // The class name serves as the playlist id; expandPlaylist uses the same id and
                // name.
                builder.id = getClass().getName();

                playlist = builder.build();
                // refreshAdapter installs the new playlist in the list and may auto-play it if the
                // service is already connected.
                refreshAdapter();
            }
        } else {
            // Without a saved state the flags are derived here; with one they were already
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // A spinner is shown while the manager expands; the PLAYLIST_EXPANDED or
            // ERROR_EXPANDING broadcast stops it.
            if (Audio134686_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);


        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to derive the color from the toolbar theme instead of a
        // palette swatch.
        int toolbarSpinnerColor = -1;
        applyToolbarColor(toolbarSpinnerColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is shown; otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);


    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start because the preference can change while the activity is
        // stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep this from binding twice: serviceBound covers a live connection and
        // serviceBindRequested covers a bind still in progress.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.galbetra.FelizCumpleHermana.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0 is the same value sent with play requests from onClick and the context
            // menu.
            intent.putExtra("com.galbetra.FelizCumpleHermana.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive; the receiver is null-checked to avoid a double registration.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.galbetra.FelizCumpleHermana.broadcast.STATE_CHANGED");
            filter.addAction("com.galbetra.FelizCumpleHermana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galbetra.FelizCumpleHermana.broadcast.POSITION_CHANGED");
            filter.addAction("com.galbetra.FelizCumpleHermana.broadcast.TRACK_CHANGED");
            filter.addAction("com.galbetra.FelizCumpleHermana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(receiver, filter);
        }


        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbetra.FelizCumpleHermana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galbetra.FelizCumpleHermana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }


        // Draws the idle player state right away; audioService is usually still null here, and
        // onServiceConnected calls this again once the bind completes.
        refreshPlayerUi();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving the first fully visible row here lets restoreScrollPosition return to it when the
        // adapter is rebuilt after a reload.
        saveScrollPosition();

        retaining = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written to its file on stop, unless the manager is already
        // saving or expanding; an expansion saves by itself because expandPlaylist sets
        // SAVE_AFTER_EXPANDING.
        if (playlistExpandable &&
                !Audio134686_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only a live connection; both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Each receiver is unregistered and nulled so onStart can register a fresh one next time.
        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and refreshPlayerUi look them up again,
        // and a null seekBar stops position updates and the seek runnable from rescheduling.
        titleView = null;
        seekBar = null;

        // The spinner is cleared and progressWhenReady reset, since the menu may be rebuilt before
        // the next start.
        stopProgressIndicator();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so its callback does not post dialog work for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs the same content-ad load as onCreate into the same layout.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action enabled the item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; if a spinner was requested
        // before the menu existed, it starts now that the item is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current shuffle mode; any mode other than
        // SEQUENTIAL checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Repeat defaults to the "off" entry, and ONE_TRACK and ALL_TRACKS select their
                // own entries.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Builds the share text from the service when it has a track: the listening text for
            // its now-playing title unless that is empty or equals the no-track text, then a space
            // and the item's uri when the item is remote.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is described by
                    // getNowPlayingText, provided an index is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // When nothing could be described, the text falls back to the listening text
                // formatted with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppName.getString(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's own stop action, so
                    // the command reaches the service through onStartCommand instead of a direct
                    // call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the expanded playlist can reopen at the
                // same row.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle cases leave handled false, so super.onOptionsItemSelected still runs
            // after the mode has been set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a playlist exists; otherwise handled stays false and
            // the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one handleWriteSettingsPermission uses to open the system
        // write-settings screen; if the permission is now granted the stored action continues to
        // the storage-permission step, otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A private preferences file for shuffle and repeat modes, separate from getPreferences, which
     * holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galbetra.FelizCumpleHermana.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager service to load the saved playlist file; the result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the file name must match the one
     * savePlaylist writes.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.action.LOAD",
                null, this, Audio134686_PlaylistManager.class);
        intent.putExtra("com.galbetra.FelizCumpleHermana.PlaylistManager.extra.FILENAME",
                "Audio134686_playlist.json");
        intent.putExtra("com.galbetra.FelizCumpleHermana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an item-less playlist with the same name, id and modes as onCreate and hands it to
     * the manager through setCurrentPlaylist; the four array resource ids let the service build
     * the items itself.
     */
    private void expandPlaylist() {

        // The intent is addressed through the application context, so the request is not tied to
        // this activity instance.
        Intent intent = new Intent("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio134686_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio134686/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Audio134686_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galbetra.FelizCumpleHermana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio134686_track_files);
        intent.putExtra("com.galbetra.FelizCumpleHermana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio134686_track_titles);
        intent.putExtra("com.galbetra.FelizCumpleHermana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio134686_track_descriptions);
        intent.putExtra("com.galbetra.FelizCumpleHermana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio134686_track_types);
        intent.putExtra("com.galbetra.FelizCumpleHermana.PlaylistManager.extra.FILENAME",
                "Audio134686_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the file itself, which is why
        // PLAYLIST_EXPANDED does not call savePlaylist.
        intent.putExtra("com.galbetra.FelizCumpleHermana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startProgressIndicator();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            // After a restart the manager's stored status picks the action: EXPANDED re-expands,
            // SAVED reloads a file up to a day old, and any other status leaves the playlist as it
            // is.
            PlaylistStatus status = Audio134686_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int spinnerColor) {
        // -1 means no swatch color; the controls background is only recolored when a real color
        // arrives.
        if (lightVibrantColor != -1) {
            toolbarColor = lightVibrantColor;

            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(spinnerColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyToolbarColor(int spinnerColor) {
        // For -1 the spinner color is the contrast color of the toolbar theme's primary color; if
        // the theme attribute is missing, activeColor keeps its previous value.
        if (spinnerColor == -1) {
            int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                int primaryColor = ThemeUtils.getThemeColor(this, toolbarThemeResourceId);
                spinnerColor = ThemeUtils.getContrastColor(primaryColor);
                activeColor = spinnerColor;
            }
        } else {
            activeColor = spinnerColor;
        }

        // inactiveColor starts equal to activeColor and is derived from the theme's primary color
        // only when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            int primaryColor = ThemeUtils.getThemeColor(this, toolbarThemeResourceId);
            inactiveColor = ThemeUtils.getInactiveColor(primaryColor, activeColor);
        }

        // Play, pause, prev, next and both time labels take the active color; shuffle and repeat
        // start inactive and updateModeIndicators recolors them per mode.
        final ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        final TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }


        final ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator and stores the mode
     * name; commit writes the preference synchronously, and currentRepeatMode reads it from there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // A toast appears only with a status text; the options-menu paths pass null and change the
        // mode silently.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only a fully mounted, writable state counts; setRingtone refuses to run otherwise.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        // Telephony is assumed when no TelephonyManager is available; only an explicit
        // PHONE_TYPE_NONE reports false, which hides the ringtone entry and blocks the ringtone
        // type.
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }

        }

        return telephony;
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active color; the filter at the end applies the
     * chosen color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, reshuffling each
     * when shuffle is switched on, then updates the indicator and stores the mode name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedShuffle = false;
                // The service copies the activity's shuffle order when its items are missing or
                // empty or the order has the same length, so both follow one sequence; for example
                // a 5-entry order is copied onto 5 service items, but 7 service items are
                // reshuffled separately.
                if (playlist != null &&
                        playlist.shuffleOrder != null &&
                        (audioServicePlaylist.items == null ||
                                audioServicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() ==
                                        audioServicePlaylist.items.size())) {

                    audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedShuffle = true;
                }
                if (!copiedShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive color; SHUFFLE keeps the current
     * icon and uses the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers tell OK from Cancel by the which
        // argument; the cancel listener covers back-press and outside touches.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the current playlist to the service, clears its error count and sends the
        // playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    intent.putExtra("com.galbetra.FelizCumpleHermana.extra.TRACK_INDEX",
                            playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.galbetra.FelizCumpleHermana.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.galbetra.FelizCumpleHermana.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the local selection moves and the list redraws, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE, announcing the new state with a
            // toast.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances repeat by one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
            // ALL_TRACKS back to OFF.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void startBlinker() {
        // The running flag stops a second post while the first is pending, which would make the
        // label toggle twice as often.
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopBlinking() {
        // The label is forced visible so stopping mid-blink does not leave the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible using blinkOn.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the saved state and
        // refreshPlayerUi's checks see the latest title.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        // The view is found once and cached; onStop does not clear this cache.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The selection moves even when no service is connected, so the list highlights the track
        // although nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        // Playback starts only when the adapter has an item at this position and the service is
        // connected; auto-resume is switched off because this is an explicit choice.
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galbetra.FelizCumpleHermana.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes the next refresh look the title view up again and
                // rewrite the title.
                titleView = null;
                // Without a live bind, the play intent is also used to bind; otherwise the UI is
                // refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist's playback does not change this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galbetra.FelizCumpleHermana.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.STATE");
                intent.getIntExtra("com.galbetra.FelizCumpleHermana.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.State constant; valueOf
                // throws otherwise.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // While preparing, the pause button shows, blinking stops and the seek bar and
                    // time reset to 0:00 for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing redraws the whole player area, which also posts the seek-bar
                    // updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    // Stopped clears the progress and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galbetra.FelizCumpleHermana.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null after onStop, in which case position updates are dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galbetra.FelizCumpleHermana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galbetra.FelizCumpleHermana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track text; a non-empty one is blanked when the
                // service is stopped and the title currently shows something other than the
                // no-track text.
                if (title != null && title.length() != 0) {
                    if (audioService != null) {
                        AudioService.State stateNow = audioService.getState();
                        if (stateNow == AudioService.State.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if (!"com.galbetra.FelizCumpleHermana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galbetra.FelizCumpleHermana.broadcast.ERROR".equals(action)) {
                String errorMessage
                        = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceRef.get(), which may yield null; the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is drawn first from the service's current state, then the blinker starts if
            // this playlist is paused.
            refreshPlayerUi();

            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                if (audioService.getState() ==
                        AudioService.State.Paused) {
                    startBlinker();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist takes this one; if it already plays the
                // same playlist, the activity and adapter switch to the service's instance so both
                // share one current index and state.
                if (playingPlaylist == null || playingPlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playingPlaylist);
                        }
                    }
                }
                // A pending auto-play runs now that playlist and service exist: the AutoPlayTrack
                // index first, else the first track, and both markers are cleared so it happens
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn from the stored modes after the service may have supplied
            // its own.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity; with nothing stored the list scrolls to row
        // 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) when no row is fully visible is stored as 0; the player state and
            // current index are stored along with it.
            int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastPosition == RecyclerView.NO_POSITION) {
                lastPosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise rebinds it to the current playlist, restores
     * the scroll row, then handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(
                            new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped or paused on another playlist, so
            // ongoing playback of this playlist is not restarted; the index is consumed either
            // way.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns here; pendingAutoPlay is cleared only
                // after an auto-play check.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * request, and the file name matches the one the load requests read.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.action.SAVE",
                null, this, Audio134686_PlaylistManager.class);
        intent.putExtra("com.galbetra.FelizCumpleHermana.PlaylistManager.extra.FILENAME",
                "Audio134686_playlist.json");
        Audio134686_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the shown one, a
     * missing file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentPlaylist = true;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            if ("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service follows this playlist is decided before it is replaced; no
                // service means false, while a service with no playlist counts as following it.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    playingCurrentPlaylist = false;
                }

                // The modes are read before the swap so the stored choices override whatever the
                // file held.
                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist =
                        Audio134686_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;


                    // applyLoadedPlaylist carries the playing track and player state over before
                    // the list is rebuilt around the new instance.
                    applyLoadedPlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // Writing the loaded playlist back stores it with the current modes.
                    savePlaylist();

                    // audioService is non-null here, since a null service made
                    // playingCurrentPlaylist false above.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }


                    // The player area and blinker are refreshed because the playlist instance
                    // changed.
                    refreshPlayerUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.State.Paused) {
                            startBlinker();
                        }
                    }

                }

            } else if ("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no usable file exists, the playlist is built afresh through an expansion.
                expandPlaylist();
            } else if ("com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same steps as a load, except the manager already saved the file
                // (SAVE_AFTER_EXPANDING) and the spinner is stopped even when no playlist came
                // back.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    playingCurrentPlaylist = false;
                }

                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();

                Playlist newPlaylist =
                        Audio134686_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();


                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopProgressIndicator();
            } else if (!"com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything here, by stopping the spinner.
                String errorStatusName = intent.getStringExtra(
                        "com.galbetra.FelizCumpleHermana.PlaylistManager.extra.STATUS");


                if (errorStatusName != null) {


                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusName);

                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A ProgressBar becomes the refresh item's action view; without the item the request is
     * remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startProgressIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
    }

    /**
     * Clears the spinner and the deferred request, so a menu created later does not start it.
     */
    private void stopProgressIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Prepares a newly loaded playlist to replace the one the service holds: the playing track's
     * index and the player state are carried over, then the service receives it; nothing happens
     * without a service or playlist.
     */
    private void applyLoadedPlaylist(Playlist playlist) {

        if (audioService == null ||
                playlist == null) {
            return;
        }
        Playlist previousPlaylist = audioService.getPlaylist();

        if (previousPlaylist != null) {
            Playlist.ensureInitialized();

            boolean equals = true;
            // The shown playlist counts as equal to the service's when they are the same object or
            // all listed fields match; a null shown playlist makes the comparison false.
            if (this.playlist != previousPlaylist) {
                if (this.playlist instanceof Playlist) {
                    equals = CompareUtils.equal(previousPlaylist.key, this.playlist.key) &&
                            CompareUtils.equal(previousPlaylist.id, this.playlist.id) &&
                            CompareUtils.equal(previousPlaylist.expandMode, this.playlist.expandMode) &&
                            CompareUtils.equal(previousPlaylist.folder, this.playlist.folder) &&
                            CompareUtils.equal(previousPlaylist.shuffleMode, this.playlist.shuffleMode) &&
                            CompareUtils.equal(previousPlaylist.createdAt, this.playlist.createdAt) &&
                            CompareUtils.equal(previousPlaylist.repeatMode, this.playlist.repeatMode) &&
                            CompareUtils.equal(previousPlaylist.extras, this.playlist.extras) &&
                            CompareUtils.equal(previousPlaylist.items, this.playlist.items) &&
                            CompareUtils.equal(previousPlaylist.shuffleOrder, this.playlist.shuffleOrder);
                } else {
                    equals = false;
                }
            }

            if (!equals) {
                // A differing playlist that is not the same playlist as the service's is left out
                // of the service entirely.
                if (!previousPlaylist.isSameAs(playlist)) {
                    return;
                }

                // Carry the currently playing track over to the loaded playlist
                int newTrackIndex = previousPlaylist.getCurrentIndex();
                // The service's index is kept when the item there still matches the playing item;
                // otherwise the new items are searched, first by equals and then by uri ignoring
                // case. For example, playing old index 2 whose uri now sits at new index 4 gives
                // index 4.
                if (newTrackIndex == -1 ||
                        !AudioItem.same(previousPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                    newTrackIndex = -1;

                    AudioItem previousTrack = audioService.getCurrentItem();
                    if (previousTrack != null) {
                        if (playlist.items != null) {
                            for (int i = 0, size = playlist.items.size(); i < size; i++) {
                                if (previousTrack.equals(playlist.items.get(i))) {
                                    newTrackIndex = i;
                                    break;
                                }
                            }
                        }
                        if (newTrackIndex == -1) {
                            String url = previousTrack.uri;
                            if (playlist.items != null && url != null) {
                                for (int i = 0, size = playlist.items.size(); i < size; i++) {
                                    if (url.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                        newTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Only a valid index is applied; when no match is found (-1) the playlist keeps
                // its own current index.
                if (playlist.isValidIndex(newTrackIndex)) {
                    playlist.setCurrentIndex(newTrackIndex);
                }
            }

            // The player state is copied so the list rows show whether the carried-over track is
            // playing or paused.
            playlist.playerState = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
    }


    /**
     * Builds "title (album, artist, year)" from the parts present, wrapped in the listening text.
     * For example title Song, artist B and year 1999 give "Song (B, 1999)", and a title alone
     * gives "Song".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String titleText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    titleText = title + " (";
                    if (hasAlbum) {
                        titleText += album;

                        if (hasArtist) {
                            titleText += ", " + artist;
                        }

                        if (hasYear) {
                            titleText += ", " + year;
                        }


                    } else if (hasArtist) {
                        titleText += artist;

                        if (hasYear) {
                            titleText += ", " + year;
                        }

                    } else if (hasYear) {
                        titleText += year;


                    }

                    titleText += ")";
                } else {
                    titleText = title;
                }


                // Remote items get their uri appended after a space, so a shared text carries the
                // address of the stream or file.
                boolean isRemote = audioItem.isRemote();
                String uri = audioItem.uri;
                if (isRemote) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += uri;
                }

            } else {
                // Without a title the uri is used instead; with neither the listening text wraps
                // an empty string.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    titleText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, titleText);
    }


    /**
     * On connect the cache service is switched to the shared cache file and this activity's own
     * cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch the cache service to the shared cache file
            AudioCacheService sharedCache = cacheService;
            if ("audio_cache.dat".length() > 0) {
                // If another named cache is loaded it is saved and unloaded before the shared file
                // is selected; with a cache but no name the shared file is selected with true, and
                // with no cache at all with false.
                if (sharedCache.cache != null) {
                    if (!"audio_cache.dat".equals(sharedCache.currentFilename)) {
                        if (sharedCache.currentFilename == null || sharedCache.currentFilename.length() <= 0) {
                            sharedCache.selectCache("audio_cache.dat", true);
                        } else {
                            sharedCache.save(sharedCache.currentFilename);
                            sharedCache.unload(sharedCache.currentFilename);
                            sharedCache.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    sharedCache.selectCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one
            AudioCacheService mergingCache = cacheService;
            // The merge runs only when this activity's file is not reported as not found and is
            // not already the current file; MERGE_AND_DELETE asks the loader to fold it in and
            // remove it.
            if ("Audio134686_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(mergingCache, "Audio134686_cache.dat")
                    && !"Audio134686_cache.dat".equals(mergingCache.currentFilename)) {
                Intent intent = new Intent(mergingCache, AudioCacheLoader.class);
                intent.putExtra("com.galbetra.FelizCumpleHermana.extra.FILENAME", "Audio134686_cache.dat");
                intent.putExtra("com.galbetra.FelizCumpleHermana.extra.MERGE_AND_DELETE", true);
                mergingCache.startService(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService is left as is; only the bound flag and the cache task are cleared.
            cacheBound = false;
            cacheTask = null;
        }
    };

    private boolean cachedFileExists(String path) {
        // False without a bound cache service or without a path, so the sync task treats such
        // entries as missing files.
        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Stores the action and track first, because both dialog callbacks and
     * onRequestPermissionsResult read them from the fields; then the rationale dialog, a direct
     * request or, when already granted, the action itself runs.
     */
    private void handleStoragePermission(int action, int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button requests the permission with pendingRequestCode as
            // the request code, and Cancel or dismissal clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio134686.this,
                                                        new String[]{
                                                                Manifest.permission
                                                                        .WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The action number doubles as the request code, which onRequestPermissionsResult
                // maps back to the ringtone type.
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                action);
            }
        } else {

            // Actions 1, 2 and 3 map to ringtone, notification and alarm types; the pending values
            // are cleared once the action has run.
            switch (action) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the actions from handleStoragePermission; on a grant the
        // matching type is set for the pending track, and the pending values are cleared whatever
        // the result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info in a view kept in trackInfoView; both OK and cancel clear
        // showingTrackInfo, so it is not reopened after recreation.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView
                        = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch
            // and removes the dialog, so the next showDialog(3) creates it again.
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Set when dialog 2 is created; onSaveInstanceState reads the scroll offset from it and
     * onPrepareDialog fills its fields.
     */
    View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title falls back to the no-title text; each other section
                            // hides its heading, divider and text when its value is empty.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        final View descriptionHeading =
                                trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine =
                                trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText =
                                trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {

                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a post, so it runs after
                                // this pass has set the new text.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }

                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Opening dialog 3 starts the fetch for gettingTrackInfo; with no item the
                // progress dialog is simply removed.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    // Live streams are queried with MetadataFetcher unless the URL equals
                    // lastHtml, in which case an empty stream summary is shown.
                    if (audioItem.type.isLiveStream()) {
                        final String url = audioItem.uri;
                        if (isDifferentFromLastHtml(url)) {
                            gettingTrackInfo = audioItem;

                            MetadataFetcher.Callback callback = new MetadataFetcher.Callback() {
                                @Override
                                public void onResult(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(audioItem, shoutcastInfo);
                                }
                            };

                            MetadataFetcher fetcher = new MetadataFetcher(callback);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{url});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other items get their tag data from AssetInfoTask for bundled assets or
                        // RemoteInfoTask for remote files, both reporting through the same
                        // callback.
                        gettingTrackInfo = audioItem;
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public void onResult(final String title, final String album,
                                                 final String artist, final String year) {
                                // The callback may run off the main thread, so it clears the task
                                // state and posts the dialog switch to the handler.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // setTrackInfo fills the title from the item and
                                            // empties the rest; a fetched title replaces it only
                                            // when non-empty, while album, artist and year are
                                            // taken as fetched.
                                            setTrackInfo(audioItem, null);
                                            if (title != null && title.length() > 0) {
                                                trackInfoTitle = title;
                                            }
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Asset paths are prefixed with the playlist folder when one is
                                // set; for folder f and uri a.mp3 the asset opened is f/a.mp3.
                                String assetPath = audioItem.uri;
                                String playlistFolder = playlist.folder;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoScrollY = 0;
                                            setTrackInfo(audioItem, null);
                                            showingTrackInfo = true;
                                            showDialog(2);

                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by the stream fetcher with its result; the dialog switch is posted so it runs on the
     * main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);


                }
            });
        }
    }


    /**
     * With a stream summary present, the title is the item title, two line separators and the
     * stream title, and five summary lines are built; otherwise only the item title is kept and
     * the other fields are emptied.
     */
    private void setTrackInfo(AudioItem audioItem,
                              ShoutcastInfo shoutcastInfo) {
        // The empty summary is recognised by reference comparison with ShoutcastInfo.empty().
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (shoutcastInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + shoutcastInfo.getStreamTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // A status of 0 selects the offline text and any other value the online text.
            String status = getString(shoutcastInfo.status == 0 ? R.string.metadata_status_offline :
                    R.string.metadata_status_online);
            String listeners = getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners);
            String maxString = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

            trackInfoShoutcast = status + newLine +
                    listeners + newLine +
                    peakListeners + newLine +
                    maxString + newLine +
                    bitrate;

            trackInfoArtist =  "";
            trackInfoAlbum =  "";
            trackInfoYear =  "";
        } else {
            trackInfoTitle =  audioItem.title;
            trackInfoShoutcast =  "";
            trackInfoArtist =  "";
            trackInfoAlbum =  "";
            trackInfoYear =  "";
        }
        // The description always comes from the playlist item, whatever the metadata source.
        trackInfoDescription = audioItem.description;
    }


    private boolean isDifferentFromLastHtml(String url) {
        // A null URL counts as not different, so no fetch starts for it.
        return url != null &&
                !url.equals(lastHtml);
    }

    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {

            // The toast is created once with an empty text and reused, its text replaced on each
            // call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Preference keys for the two modes in the getPrefs file; their values are enum constant
     * names.
     */
    private final String PLAYLIST_MODE = "PLAYLIST_MODE",
            REPEAT_MODE = "REPEAT_MODE";

    /**
     * The stored value wins; since loadRepeatMode falls back to OFF when nothing is stored, the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string must be a RepeatMode constant name, as setRepeatMode writes it; valueOf
     * throws on any other text.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }


    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service when it plays
     * this playlist, and otherwise shows a disabled idle player with the no-track title.
     */
    void refreshPlayerUi() {
        // The seek bar is found again each time because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                int position;
                int duration;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists or
                    // it shows the no-track text, so an error message or blank title set earlier
                    // stays.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    // -1 for position or duration is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");

                    }
                    // While playing, seekRunnable is posted one second
                    // (DateUtils.SECOND_IN_MILLIS, 1000 ms) later and keeps rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service plays this
                                // playlist; the time label follows the drag either way.
                                if (fromUser) {
                                    if (audioService == null) {
                                        return;
                                    }
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Below API 23 (Build.VERSION_CODES.M) there is no runtime write-settings permission, so
        // it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Updates the seek bar and time label once a second and posts itself again while the service
     * is playing; it stops when playback pauses or stops, or when onStop has nulled the seek bar.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            int currentPosition;
            if (seekBar != null) {
                currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };


    private boolean isPlayingCurrentPlaylist() {
        // The central gate for UI updates: true only when service and playlist exist and isSameAs
        // reports the service's playlist as this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.galbetra.FelizCumpleHermana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galbetra.FelizCumpleHermana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the track is not a live stream; TYPE_RINGTONE also needs telephony, and each failure shows
     * its own toast.
     */
    private void setRingtone(int trackIndex, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (hasTelephony() ||
                                type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // ringtone type, and reports back through SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galbetra.FelizCumpleHermana.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.galbetra.FelizCumpleHermana.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.galbetra.FelizCumpleHermana.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every call passes one of the three RingtoneManager types that setRingtone receives; any
     * other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Cached views: a null field makes the next use look the view up again, which onStop and
     * playTrack rely on.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service plays this playlist; in every
        // other case the play button shows.
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void resetProgress() {
        // The seek bar is looked up if the cache is empty, then reset with the time label to 0:00.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    void stopPlayback() {
        if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Returns "audio_event": the base name lower-cased with "_event" appended.
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio134686_activity_title);
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry stores the action in its group id and the track index in its item id, which
        // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, so devices reporting PHONE_TYPE_NONE
                // never offer it.
                if (showRingtone && hasTelephony()) {
                    menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (showNotification) {
                    menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarm) {
                    menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (showShare) {
                    menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, because onCreateItemContextMenu passes it as the id.
        // The group id selects the action.
        final int selectedTrack = item.getItemId();
        // -1 is not a track index, so such items go to the superclass.
        if (selectedTrack != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs the write-settings permission first; without it the user
                // is sent to the settings screen, and onActivityResult continues to the
                // storage-permission step on return.
                case 1:
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, selectedTrack);
                        } else {
                            handleWriteSettingsPermission(1, selectedTrack);
                        }
                    }
                    break;
                case 2:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, selectedTrack);
                        } else {
                            handleWriteSettingsPermission(2, selectedTrack);
                        }
                    }
                    break;
                case 3:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, selectedTrack);
                        } else {
                            handleWriteSettingsPermission(3, selectedTrack);
                        }
                    }
                    break;
                // Shares the selected track's description, falling back to the app-name text when
                // it is empty.
                case 4:
                    if (showShare) {
                        Intent intent = null;
                        if (playlist != null) {

                            AudioItem selectedItem = playlist.getItem(selectedTrack);
                            if (selectedItem != null) {
                                String text = getNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppName.getString(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Setting gettingTrackInfo before showDialog(3) matters: onPrepareDialog reads it
                // to start the fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track into the cache and then plays it; the play intent travels to
                // the cache service as a PendingIntent, together with a PendingIntent that reloads
                // the playlist file.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator gives each request its own
                            // PendingIntent; with equal codes and matching intents, flags 0 would
                            // return an existing one carrying the old extras.
                            int requestId = IdGenerator.next();

                            String playlistId = null;
                            Playlist playlist = this.playlist;
                            if (playlist != null) {
                                playlistId = playlist.id;
                            }

                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.galbetra.FelizCumpleHermana.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.TRACK_INDEX",
                                    selectedTrack);
                            playIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.PLAYLIST_ID",
                                        playlistId);
                            }
                            playIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio134686_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio134686_PlaylistManager.createLoadIntent(this,
                                    "Audio134686_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);

                            playIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            // A bound cache service is called directly, otherwise
                            // AudioCacheService receives a DOWNLOAD intent with AUTOPLAY true and
                            // the same PendingIntent.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.galbetra.FelizCumpleHermana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.galbetra.FelizCumpleHermana.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galbetra.FelizCumpleHermana.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads only: a direct call when the cache is bound, otherwise a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.galbetra.FelizCumpleHermana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.galbetra.FelizCumpleHermana.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; the cancel goes out only for a QUEUED or
                // DOWNLOADING entry and names the cache file and current time.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            // Cancel a queued or running download of this track
                            AudioCacheService service = cacheService;
                            String uri = audioItem.uri;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState status = service.cache.getStatus(uri);
                                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.galbetra.FelizCumpleHermana.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI",
                                            uri);
                                    cancelIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(selectedTrack);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the selected track when it is the current track of
                // the playlist the service is playing.
                case 16:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedTrack)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedTrack)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart: the playing track seeks to 0 and its stored position is reset, while
                // another track only has its stored position reset when the cache is bound; the
                // list redraws if either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean didSomething = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedTrack)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getItemUri(selectedTrack), 0);
                            }
                            didSomething = true;
                        } else if (cacheService != null) {

                            cacheService.setPlaybackPosition(playlist.getItemUri(selectedTrack), 0);
                            didSomething = true;
                        }
                        if (didSomething) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the track directly or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.galbetra.FelizCumpleHermana.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galbetra.FelizCumpleHermana.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; any handled group returns true, even
                    // when nothing could be done.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for this app's
     * package with request code 50; declining or dismissing clears the pending action.
     */
    private void handleWriteSettingsPermission(final int action, final int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galbetra.FelizCumpleHermana"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Brings the cache state of every playlist track in line with the files on storage
    // and with the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity is reached through this field rather than the enclosing instance; it must
         * be assigned before execute, since doInBackground uses it without a check.
         */
        Audio134686 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Reading a cached file works on a read-only mount as well.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Queued items are restarted only when the download policy allows.
                boolean canDownload = DownloadPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so no track of this playlist is matched as current.
                    if (playingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem;
                            // Uris are compared after normalizeUri and ignoring case, so small
                            // spelling differences of the same address still match.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrentItem = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // status without the flag is confirmed if the file exists, and
                                // reset to READY if it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                                // Queued entries start downloading when allowed, and PLAYING or
                                // STREAMING entries that are not the current track are reset to
                                // STOPPED.
                                CacheItem.CacheState status = cacheItem.status;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the files are checked: confirmed entries are skipped
                    // by continue, while cleared flags and DOWNLOADED states corrected to cached
                    // or READY mark a change.
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.READY);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when the task was not cancelled and at least one entry
            // changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
