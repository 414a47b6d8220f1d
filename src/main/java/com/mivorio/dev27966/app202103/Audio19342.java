/*
 * Shows a single playlist, built from resource arrays or loaded from a saved JSON file through a
 * playlist manager service, and plays it through a bound audio service while a bound cache service
 * tracks downloads. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes all of it. In between, service callbacks and broadcasts keep the seek bar, time
 * labels, title, play and pause buttons and list rows in step with playback. When the activity's
 * list matches the service's list, the two share one Playlist object, so the current index,
 * shuffle order and playback state are common to both. Long-pressing a row offers setting a
 * ringtone, notification or alarm sound through a chain of permission steps, sharing, a track info
 * dialog, and cache actions.
 */
package com.mivorio.dev27966.app202103;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The activity is its own click, row-click and row-context listener, so refreshList hands `this`
 * to the PlaylistAdapter for all three roles.
 */
public class Audio19342 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * -1 means no theme id has been resolved yet. onCreate fills it from
     * AppNameResolver.resolveThemeId, and the share actions pass it to AppNameResolver.resolveName
     * to build their fallback text.
     */
    int themeColor = -1;
    // Cache: service instance
    private AudioCacheService cacheService;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. A null field therefore means the receiver is not registered, and the null checks in
     * onStart stop a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Holds the sound request (1 ringtone, 2 notification, 3 alarm) across the permission dialogs
     * and the system write-settings screen, which all return through later callbacks.
     * pendingOption holds the row position. -1 in either field means nothing is pending, and every
     * end of the chain resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingOption = -1;

    private LocalBroadcastManager broadcastManager;
    /**
     * This activity's copy of the list. It can be replaced by the service's own instance in
     * onServiceConnected, or by a newly loaded list in the playlist receiver, so code that held
     * the old reference can hold a different object from the one the service plays.
     */
    private Playlist playlist;
    /**
     * Mirrors the text last passed to setTrackTitle. It is saved in instance state and compared
     * against the no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    private int swatchColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from preferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colours used until applyThemeColor runs. The shuffle and repeat indicators
     * choose between accent (mode on) and tint (mode off).
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Created when the activity is constructed on the main thread. Task callbacks post dialog and
     * field changes through it so they run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Cache: service connection
    private boolean cacheBound;
    /**
     * Once the cache service is bound, two calls are made in order: switchTo with the shared file
     * name, then mergeAndDelete with this activity's file name. Only after both does a
     * CacheSyncTask start, so the task reads the cache state those calls leave behind.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio19342_cache.dat");
            // The task keeps a direct reference to this activity. onStop cancels it and drops the
            // field so a finished task does not outlive the screen's bindings.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio19342.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };
    private CacheOperations loadTask;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Runs each time the audio service binds. Steps: refresh the controls; blink the time if this
     * list is paused; reconcile the two playlists; apply any requested auto-play; then repaint the
     * shuffle and repeat indicators from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the null check because refreshPlayerUi handles a null service itself: it
            // then disables the seek bar and shows the no_track title.
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives ours without starting
                // playback. For example, on first launch the service holds nothing, so this list
                // becomes its list at index 0 and stays idle until the user taps a row.
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                }
                else {
                    boolean isSamePlaylist = playlist.matches(loadedPlaylist);
                    if (isSamePlaylist) {
                        // Adopting the service's instance means the rows show the index, shuffle
                        // order and state the service is actually playing. The adapter is switched
                        // to the same object for the same reason.
                        playlist = loadedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(loadedPlaylist);
                    }
                }
                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. It is
                // reset to -1 after one use so a later rebind does not start the track again.
                // pendingAutoPlay, when set, plays the first row instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable uses it
     * with the "material" argument.
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();
    private boolean playlistExpandable;

    private boolean pendingAutoPlay;

    /**
     * Declared but carries no handling in its onReceive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls. The early return drops every broadcast while
     * the service plays some other list, so playback started elsewhere does not alter this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev27966.app202103.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.STATE");
                // Enum.valueOf needs the exact constant name. A null or unknown extra throws here
                // rather than being ignored.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is starting: show its title, show the pause button, end any
                    // blink, and reset the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before being reset. The title is blanked unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // A paused track makes the current-time label blink through blinker until
                    // stopBlinking is called.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // Rows are redrawn after every state change so per-row play or pause markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev27966.app202103.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0, which moves the bar to the start and shows
                    // "0:00".
                    int pos = intent.getIntExtra("com.mivorio.dev27966.app202103.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev27966.app202103.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped, a
                // non-empty text is replaced by "" unless the title shows no_track, so a stopped
                // player with a title already cleared stays blank. Example: stopped, statusText
                // "Song A", text "Song B" gives "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev27966.app202103.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev27966.app202103.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A null message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshProgress ran before the refresh menu item existed. onCreateOptionsMenu
     * replays the spinner once the item is found. It is kept in instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the list is
     * built by the playlist manager from expandable resources.
     */
    private boolean needRefresh;

    /**
     * True only when a service is bound, this activity has a list, and the service's list matches
     * it. Most UI updates and the receiver are gated on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each tick flips the current-time label between visible and invisible. blinkVisible starts
     * false, so the first tick hides the label. The callback does nothing until the label has been
     * looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Restores the label to VISIBLE so a blink stopped mid-cycle cannot leave the time hidden.
     * Nothing happens if the label was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * URL of the last live stream whose info lookup returned no data. isNewHtml skips the network
     * task for that URL and shows empty info at once. It is volatile because task callbacks touch
     * it, and it is kept in instance state.
     */
    volatile String lastBadHtml;
    /**
     * Polls the service for the position once a second and moves the bar and label. It reschedules
     * itself only while the service reports playing, so a pause ends the loop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The content shown by track info dialog 2. It is filled by showTrackInfo or the metadata
     * callback, read by onPrepareDialog, and kept across recreation in instance state.
     * showingTrackInfo is cleared when the dialog is dismissed.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The row whose info is being fetched while progress dialog 3 is up. It is cleared when a
     * result arrives or the dialog is cancelled, and kept in instance state.
     */
    AudioItem pendingItem;
    MetadataLoadTask metadataTask;

    /**
     * Feature switches that gate both the context menu entries and their handlers. All start true
     * and are not changed here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * False for a null URL, and false for the URL last recorded as giving no stream info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share text. A title gains a bracketed suffix of whichever of artist, album and
     * year are non-empty. A stream adds a space and its URL. With no title, the text falls back to
     * the URL, or to "". Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)".
     */
    private String buildListeningText(AudioItem src) {
        String s = "";
        if (src != null) {
            String title = src.title;
            if (title != null && title.length() > 0) {
                String artist = src.artist;
                String album = src.album;
                String year = src.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (src.isStream()) {
                    if (title.length() > 0)
                        title += " ";
                    title += src.url;
                }
                s = title;
            }
            else {
                String url = src.url;
                if (url != null && url.length() > 0)
                    s = src.url;
            }
        }
        // The result is always passed through the listening_to format string, even when s stayed
        // empty.
        return getString(R.string.listening_to, s);
    }

    /**
     * Called from lookup callbacks, so the work is posted to the UI thread. The task and pending
     * fields are cleared first so cancelling the progress dialog no longer finds a task. The
     * progress dialog is removed before dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String s = "";
                    // ResolvedTrack.empty() is compared by identity. With no stream data, only the
                    // item title and description are shown.
                    if (info == null || info == ResolvedTrack.empty()) {
                        s = "";
                        trackInfoTitle = item.title;
                    }
                    else {
                        // Uses the platform line separator to join the now-playing line and the
                        // status lines.
                        String eol = System.getProperty("line.separator");
                        if (info.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getNowPlaying();
                        }
                        else
                            trackInfoTitle = item.title;
                        // Any non-zero status counts as online; the four listener and bitrate
                        // lines follow, one per line.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        s = status + eol + currentListeners + eol + peakListeners + eol + maxListeners + eol + bitrate;
                    }
                    trackInfoShoutcast = s;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Records the URL after an empty result, so the next request for the same
                    // stream shows empty info without running the task again.
                    if (info == null || info == ResolvedTrack.empty())
                        lastBadHtml = item.url;
                }
            });
        }
    }

    private int rotation = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev27966.app202103.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The last step before setting a sound. The pending fields are stored first because the
     * permission and dialog callbacks run later and read them. Three paths: explain and ask, ask
     * directly, or, if storage permission is already granted, set the sound now and clear the
     * pending request.
     */
    private void requestStoragePermissionAndSet(int requestCode, int option) {
        pendingRequestCode = requestCode;
        pendingOption = option;
        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is used because the click
                                        // comes later. It becomes the permission request code that
                                        // onRequestPermissionsResult switches on in cases 1 to 3.
                                        ActivityCompat.requestPermissions(Audio19342.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingOption = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingOption = -1;
                            }
                });
            }
            else {
                // Without a rationale, the request goes straight out with the same 1 to 3 code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // request codes 1..3 map to ringtone, notification and alarm sound types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    setAsSound(option, 1);
                    break;
                case 2:
                    setAsSound(option, 2);
                    break;
                case 3:
                    setAsSound(option, 4);
                    break;
            }
            // Cleared on the granted path too. A code outside 1 to 3 sets nothing but still clears
            // the pending request.
            pendingRequestCode = -1;
            pendingOption = -1;
        }
    }

    /**
     * Hands a newly loaded list to the service. When the service already plays a different list
     * that matches the new one, the service's current track is carried over by index into the new
     * list. In both callers `playlist` already refers to newPlaylist when this runs. The service's
     * playback state is copied onto the new list before it is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isSameAs(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        // The service is left with its own list when that list matches neither the
                        // activity's list nor the new one.
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, the item is
                    // found in the new list, first by item and then by URL. Example: the service
                    // is at index 3, but that item is now row 5 of the new list, so index 5 is
                    // used. When no row is found, the index stays -1 and isValidIndex leaves the
                    // new list's index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Follows the playlist manager's replies. LOADED and EXPANDED install the new list; NOT_LOADED
     * falls back to building the list from resources; ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list, before `playlist` is replaced. It is also true
                // when the service has no list. With no bound service it stays false, so the
                // audioService calls guarded by it only run when a service is bound.
                boolean playAfterLoad = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        playAfterLoad = audioPlaylist.matches(playlist);
                    }
                    else {
                        playAfterLoad = true;
                    }
                }
                // The modes are read from preferences and stamped onto the loaded list, so the
                // user's current choice overrides whatever was stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio19342_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path saves here. The EXPAND request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list came back, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterLoad = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        playAfterLoad = audioPlaylist.matches(playlist);
                    }
                    else {
                        playAfterLoad = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio19342_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Needs the exact enum name. ERROR_EXPANDING is the only status that changes
                    // the UI, by ending the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by `which`. Back-press or
     * touching outside goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service plays this list.
     * Otherwise the play button shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes to this activity's private preferences: the first fully visible row (-1, when no row
     * is fully visible, becomes 0), and, when a list exists, its state name and current index.
     * refreshList reads "listIndex" back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Brings cache entries into line with the files on disk and the service's playback on a
     * background thread. It returns a Boolean "modified", and onPostExecute redraws the rows only
     * if an entry changed. It reads the activity's fields directly while the UI thread may also be
     * changing them.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio19342 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // keepCached decides whether existing files count as cached; autoDownload decides
                // whether queued rows are enqueued again.
                boolean keepCached = CachePrefs.isKeepCache();
                boolean autoDownload = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, rows are matched against
                    // AudioItem.empty() instead of a real item.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean matchesCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.keepOffline) {
                                    // merged items have no status, so only the file is checked
                                    boolean delete = !(keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (delete) {
                                        activity.cacheService.setDownloadedFlag(key, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry with no usable file drops to NONE;
                                    // otherwise its downloaded flag is set. Either way, modified
                                    // is set.
                                    boolean delete = !(keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (delete) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
                                    }
                                    else
                                        activity.cacheService.setDownloadedFlag(key, true);
                                    modified = true;
                                }
                                // Uses the status from the entry fetched above, not any status
                                // just written.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued rows are enqueued again only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                        activity.cacheService.enqueueDownload(item.url);
                                }
                                else if (status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!isSamePlaylist || !matchesCurrent) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // row is not touched.
                            if (isSamePlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.STREAMING);
                                        modified = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else { // just check for downloads having files
                    // Without a bound audio service there is nothing to compare playback against,
                    // so only the file checks above run.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.keepOffline) {
                                    boolean delete = !(keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (delete) {
                                        activity.cacheService.setDownloadedFlag(key, false);
                                        modified = true;
                                    }
                                }
                                else
                                if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean delete = !(keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (delete) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
                                    }
                                    else
                                        activity.cacheService.setDownloadedFlag(key, true);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled task or an unchanged
            // cache leaves the list alone.
            boolean modified = (Boolean)result;
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private View trackInfoView;

    /**
     * Rebuilds the list from resource arrays through the manager service. A skeleton list carrying
     * the key, source, modes and activity id is parked in the manager before the service starts,
     * and the resource ids, file name and save-after-expanding flag travel in the intent. The
     * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19342_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio19342/playlist_202103_27966_19342";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio19342_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19342_track_files);
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19342_track_titles);
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19342_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19342_track_types);
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", "Audio19342_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON list, subject to maxAgeMillis. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 24 hours, or 0 when a track info dialog
     * is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.action.LOAD", null, this, Audio19342_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", "Audio19342_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.action.SAVE", null, this, Audio19342_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", "Audio19342_playlist.json");
        // The list is handed over through the manager's static slot before the service starts,
        // because the intent carries only the file name.
        Audio19342_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row to play once the list and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on the first call and swaps the list into it afterwards. It then
     * restores the saved scroll row. A pending auto-play runs only if the service is active, or is
     * paused on another list; && binds tighter than ||. Example: service paused on this list, so
     * nothing plays, but the request is still consumed.
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                int layoutId = R.layout.audio_list_row_audio19342;
                adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
                recyclerView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int firstItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstItem);
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Collapses the refresh item's action view and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Expands the refresh item's action view if the item exists. Otherwise progressPending makes
     * onCreateOptionsMenu expand it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Loads the ad into the same container that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * One private preferences file holds the shuffle mode under "PLAYLIST_MODE" and the repeat
     * mode under "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
       return getSharedPreferences("com.mivorio.dev27966.app202103.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or SEQUENTIAL if none is stored. The fallbacks to the list, then
     * the service, then SEQUENTIAL apply only when getPrefs returns null. A stored name that is
     * not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id encodes the row. onContextItemSelected decodes both. The ringtone entry
     * appears only on devices with a phone type.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If the permission is now
        // granted and a request is pending, the chain continues to the storage permission step;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingOption != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingOption);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingOption = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * From API 23 (M), writing system settings needs a runtime grant; earlier versions pass.
     */
    private boolean canWriteSettings(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * First step of the sound chain when settings may not be written. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks up
     * from there. Cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int option) {
        pendingRequestCode = requestCode;
        pendingOption = option;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev27966.app202103"));
                                startActivityForResult(intent,50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingOption = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingOption = -1;
            }
        });
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        boolean fPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            fPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return fPhone;
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4, using the stored row position. An empty
     * result array, as from an interrupted request, sets nothing. The pending fields are cleared
     * for every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingOption, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingOption, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingOption, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingOption = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid row, not a live stream,
     * and for type 1 a phone-capable device. Each failure shows a toast. If all pass, the item,
     * its folder and the type go to SetRingtoneService, which reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification (2) and alarm (4) pass on any device; only ringtone (1) needs
                    // telephony. Example: a tablet with PHONE_TYPE_NONE and type 1 gets the toast
                    // below.
                    if (isPhoneCapable() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use and cached. onStop does not clear it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means: derive the accent from the toolbar theme, and keep the previous accent if no theme
     * resource resolves. The tint is the theme blended with the accent, or the accent itself when
     * no theme resolves. Transport buttons, title and times use the accent; the shuffle and repeat
     * indicators use the tint.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int attr = R.attr.toolbar_theme;
            int resId = ThemeUtils.resolveThemeRes(this, attr);
            if (resId != 0) {
                accentColor = ThemeUtils.getDefaultColor(ThemeUtils.loadTheme(this, resId));
            }
        }
        else
            accentColor = color;
        tintColor = accentColor;
        int attr = R.attr.toolbar_theme;
        int resId = ThemeUtils.resolveThemeRes(this, attr);
        if (resId != 0) {
            tintColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, resId), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and playback state each time the screen loses focus.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the "getting info" progress dialog. This runs
     * each time showDialog is called for an id, so opening dialog 3 is what starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // Each section (artist, album, year, stream status, description) shows its
                // heading, line and text only when its field is non-empty; otherwise all three are
                // hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Posted so the scroll happens after the new text has been laid out;
                            // otherwise the restored offset could exceed the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // getting track info
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next main-loop pass.
                if (pendingItem != null) {
                    // Live streams are looked up by URL unless that URL last gave no data, in
                    // which case empty info is shown at once.
                    if (pendingItem.source.isLiveStream()) {
                        if (isNewHtml(pendingItem.url)) {
                            final AudioItem audioItem = pendingItem;
                            pendingItem = audioItem;
                            TrackInfoCallback onHtmlLoaded = new TrackInfoCallback() {
                                @Override
                                public void handleTrackInfoResults(ResolvedTrack info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(onHtmlLoaded);
                            metadataTask = htmlTask;
                            htmlTask.execute(audioItem.url);
                        }
                        else {
                            showTrackInfo(pendingItem, ResolvedTrack.empty());
                        }
                    }
                    else {
                        final AudioItem audioItem = pendingItem;
                        pendingItem = audioItem;
                        // The result may arrive off the main thread, so dialog and field changes
                        // are posted to the handler. Stream-only fields are blanked so their
                        // sections are hidden.
                        MetadataLoadedHandler onMetadataLoaded = new MetadataLoadedHandler() {
                            @Override
                            public void onLoaded(final String title, final String album, final String artist, final String year) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            metadataTask = null;
                                            pendingItem = null;
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are prefixed with the list folder when one is set. Example:
                        // folder "audio" and url "a.mp3" open "audio/a.mp3". If the file cannot be
                        // opened, empty info is posted instead.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(onMetadataLoaded);
                            metadataTask = assetTask;
                            try {
                                String url = audioItem.url;
                                String folder = playlist.folder;
                                url = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, ResolvedTrack.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any other source is read from its URL.
                            MetadataTask task = new MetadataTask(onMetadataLoaded);
                            metadataTask = task;
                            task.execute(audioItem.url);
                        }
                    }
                }
                else {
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
        }
    }

    /**
     * Order: inflate the player controls, wire the buttons, set up the list, restore saved fields,
     * read auto-play, choose how the list is obtained, then set the volume stream, load ads, note
     * rotation and apply theme colours. The list comes from the saved file when it is expandable,
     * is built directly from resources when it is not, or is left to a manager that is already
     * busy.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio19342_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The row count changes do not change the view's size, so RecyclerView can skip some
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoRequested = false;

        if (themeColor == -1)
            themeColor = AppNameResolver.resolveThemeId(this);
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            // trackInfoRequested is true when the info dialog was open, or a lookup was in
            // progress, before recreation. It makes the list load with a max age of 0 below.
            trackInfoRequested = showingTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoRequested = true;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // A manager already loading for this screen will broadcast its result, so no new request
        // is made.
        if (!Audio19342_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio19342_track_types, R.array.Audio19342_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit for the saved file.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // Non-expandable resources are turned into the list right here, with no manager
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio19342/playlist_202103_27966_19342";
                Playlist.PlaylistExpander withResources = expander.expand(this, R.array.Audio19342_track_files,
                        R.array.Audio19342_track_titles,
                        R.array.Audio19342_track_descriptions,
                        R.array.Audio19342_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        }
        else {
            // Without saved state, expandability is recomputed; with saved state, the restored
            // flags stand.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio19342_track_types, R.array.Audio19342_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio19342_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        applyThemeColor(-1);

    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK or cancel marks it closed. Dialog 3's cancel stops the running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a task is recorded. The task and
                        // pending item are cleared and the dialog is removed rather than just
                        // dismissed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced onto the toolbar. The refresh item is removed unless needRefresh is
     * set; when it is kept, any deferred spinner starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (!needRefresh) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. An unknown repeat mode reaches OFF
     * through the default label placed before it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items count as handled only when a list exists. Unhandled items, and the shuffle
     * items after their mode is set, are passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean wasHandled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                wasHandled = true;
                break;
            // Prefers the service's current title, unless it is the no_track text, and appends the
            // URL for streams. Without a service track, the list's current row is used. An empty
            // result falls back to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrent());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameResolver.resolveName(this, themeColor));
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                wasHandled = true;
                break;
            }
            case R.id.refresh:
                // Saves the scroll row before the list is rebuilt from resources.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                wasHandled = true;
                break;
        }
        if (!wasHandled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set by onItemContextMenu; -1 goes to super.
        final int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        // Groups 1 to 3 start the sound chain: write-settings permission if needed, then storage
        // permission, then setAsSound.
        switch (menuItem.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        this.requestStoragePermissionAndSet(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        this.requestStoragePermissionAndSet(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        this.requestStoragePermissionAndSet(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            // Builds a plain-text share intent from the row. A missing list or row gives a toast
            // and no intent.
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = buildListeningText(item);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppNameResolver.resolveName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the row and shows progress dialog 3. Its onPrepareDialog starts the lookup.
            case 6: // track info
                if (this.playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.source.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Builds a PLAY intent for the row, with its list id, manager prefix, title and a
            // pending reload of the saved list, and wraps it in a PendingIntent that runs after
            // the download finishes. Separate IdGenerator codes keep the two PendingIntents from
            // matching each other.
            case 11: // download to cache, then play
                if (this.playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev27966.app202103.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev27966.app202103.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYLIST_MANAGER_PREFIX", Audio19342_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev27966.app202103.extra.TITLE", title);
                        Intent loadIntent = Audio19342_PlaylistManager.createLoadIntent(this, "Audio19342_playlist.json");
                        playIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Uses the bound cache service directly; otherwise the same download with
                        // auto-play is sent to it as an intent.
                        if (cacheService != null)
                            cacheService.download(item.url, false, true, intent);
                        else {
                            Intent autoPlayIntent = new Intent("com.mivorio.dev27966.app202103.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", item.url);
                            autoPlayIntent.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY", true);
                            autoPlayIntent.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY_INTENT", intent);
                            startService(autoPlayIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download to cache
                if (this.playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Download without playback, for downloadable non-live rows only.
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.enqueueDownload(item.url);
                        else {
                            Intent downloadToCacheIntent = new Intent("com.mivorio.dev27966.app202103.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadToCacheIntent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", item.url);
                            downloadToCacheIntent.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY", false);
                            startService(downloadToCacheIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without one nothing happens.
                if (this.playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            case 14:
            case 15: // play
                this.playTrack(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause, stop and reset act on the service only if it plays this list and the row is
            // playable.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean isStartingSamePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean canPlay = isStartingSamePlaylist && playlist.isPlayable(position);
                    if (canPlay) {
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isStartingSamePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean canPlay = isStartingSamePlaylist && playlist.isPlayable(position);
                    if (canPlay) {
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    boolean isStartingSamePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean canPlay = isStartingSamePlaylist && playlist.isPlayable(position);
                    if (canPlay) {
                        // Seeks the service to 0 and clears the cached progress. When the service
                        // plays another list, only the cached progress is cleared. Rows are
                        // redrawn only if something was reset.
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.urlAt(position), 0);
                        progressReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete from cache
                if (this.playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Deletes through the bound cache service, or by DELETE intent when it is
                        // not bound.
                        if (cacheService != null)
                            cacheService.deleteCached(item.url);
                        else {
                            Intent deleteFromCacheIntent = new Intent("com.mivorio.dev27966.app202103.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteFromCacheIntent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", item.url);
                            startService(deleteFromCacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list unless the manager is already saving, cancels the cache sync, and unbinds
     * both services. onStart binds the cache connection every time, so it is unbound here without
     * a check. The cached title and seek bar are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio19342_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished lookup so its callback does not run against a finished activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The keys written here are the ones onCreate reads. The dialog's scroll offset is captured
     * from its live view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being rebuilt for a configuration change; onPause resets the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, a manager status of EXPANDED triggers a fresh expand, and SAVED
        // reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio19342_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * statusText is updated even when the label is missing, so the text is still kept in instance
     * state.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Looks the seek bar up again each time. The bar is enabled only while the service plays this
     * list: the duration becomes its maximum, position and times are shown, the title is filled
     * only if none is shown, and the once-a-second updater starts if playing. Otherwise everything
     * resets to zero, the no_track title and redrawn rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int dur = audioService.getDuration();
                    seekBar.setMax(dur);
                    // An existing title is kept unless it is the no_track text; this avoids
                    // overwriting a title a broadcast has already set.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1)
                        setTotalTimeText(TimeFormatter.format(pos));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this list. The time label follows the
                        // drag either way while a service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Moves this list's index to the row and, if a service is bound, hands it this list and starts
     * that row. The title label is dropped so it is looked up again. If the service is not yet
     * bound it is bound now; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, or with no item at that row,
        // nothing is sent to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setStartPlaying(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev27966.app202103.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlayerUi();
            }
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch of -1 keeps the current controls background. The text colour always goes to
        // applyThemeColor, where -1 means the theme default.
        if (color != -1) {
            swatchColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the player type, then binds the audio service with a START intent unless a bind is
     * already up or requested. bindRequested is set first so playTrack and onStop know a bind is
     * outstanding. It then binds the cache service, registers each receiver not yet registered,
     * and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev27966.app202103.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev27966.app202103.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202103.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202103.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202103.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202103.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app202103.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app202103.Audio19342.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * The running cache sync, started from the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this list to the service and starts its current row, or row 0
                    // when there is no list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev27966.app202103.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                case R.id.prev:
                    // Previous and next go to the service when it plays this list. Otherwise only
                    // the local index moves and the rows are redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.TrackAdvance.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                    // new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the list, repaints the indicator and stores the mode
     * under "REPEAT_MODE". A null note, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String note) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (note != null && note.length() > 0) {
            showToast(note);
        }
    }

    /**
     * Shuffling reorders this list; the service's list gets the mode, and is reshuffled only as
     * the comment below describes. Rows are redrawn, the indicator repainted, and the mode stored
     * under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String note) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // the service's copy is only reshuffled when it differs from ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isEquivalent(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (note != null && note.length() > 0) {
            showToast(note);
        }
    }

    /**
     * Reuses one Toast, so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the tint colour; SHUFFLE keeps the current icon and uses
     * the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon with tint; ONE_TRACK uses the single-track icon with accent;
     * ALL_TRACKS uses the plain icon, and its last filter is the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
