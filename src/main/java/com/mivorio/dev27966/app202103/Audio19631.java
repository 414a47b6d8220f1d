/*
 * Shows a fixed audio playlist, plays it through a bound AudioService and tracks per-row caching
 * through a bound AudioCacheService. The playlist is either built at once from resource arrays in
 * onCreate, or loaded or expanded by Audio19631_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver handles; each new list is passed to the player through
 * syncServicePlaylist. Both services are bound in onStart and unbound in onStop, and binding
 * finishes asynchronously, so most UI code checks for a null service. Player state comes back
 * through AudioServiceReceiver and a one-second progressUpdater loop that drive the seek bar, time
 * labels, title and play/pause buttons. Row context menus carry the action in the group id and the
 * row in the item id, and lead to ringtone setting behind storage and write-settings permissions,
 * sharing, track-info dialogs fed by background metadata tasks, and cache commands.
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
import android.content.res.AssetFileDescriptor;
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
 * A class to display an audio playlist
 *
 * <p>
 *     Activity interface wrapper for Audio19631
 * </p>
 */
public class Audio19631 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean initialFlag = true;
    /**
     * Shared by all instances; isParentReachable is the only shown caller, and it uses this helper
     * to decide whether navigating to the parent is allowed.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Managed-dialog ids used with showDialog and removeDialog. DIALOG_TRACK_INFO shows the
     * filled-in info, and DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog
     * starts the metadata load for pendingItem.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Each one stands for an action, and the list position travels in the
     * item id (see onItemContextMenu). The values must stay distinct, or two actions would
     * land in the same switch case.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_STREAM_CACHE = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_PLAY = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PLAY_PAUSE = 16;
    private static final int MENU_GROUP_PLAY_STOP = 17;
    private static final int MENU_GROUP_PLAY_CANCEL = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * -1 means the theme colour has not been resolved yet. onCreate fills it once through
     * AppNameResolver.resolveThemeId.
     */
    int themeColor = -1;
    /**
     * Remembers which sound type (one of the request codes 1 to 3 below) and which playlist row a
     * set-as-sound request is for while a permission dialog or the settings screen is open. -1 in
     * both means nothing is pending. Every grant, refusal and cancel path sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Request codes for WRITE_EXTERNAL_STORAGE, one per sound type. The same value is stored in
     * pendingRingtoneType and passed as requestSetAsSound's type, so onRequestPermissionsResult
     * can tell from the code alone which sound to set. They are not RingtoneManager types; callers
     * map them to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM before calling
     * startSetSoundService.
     */
    private static final int permissionWriteExternalStorageRingtone = 1;
    private static final int permissionWriteExternalStorageNotification = 2;
    private static final int permissionWriteExternalStorageAlarm = 3;
    /**
     * True from cacheConnection.onServiceConnected until that service disconnects or onStop
     * unbinds it.
     */
    private boolean cacheBound;
    private CacheOperations cacheRequest;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume a pending sound request.
     */
    private static final int requestWriteSettings = 50;

    /**
     * Background colour for the controls bar, taken from onToolbarSwatchReady when it supplies one
     * other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Taken from the binder in playbackConnection. It is null until the first connect and again
     * after onDestroy, and is not cleared on disconnect, so callers check it for null and use
     * isPlayingThisPlaylist to see whether it plays this list.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection. When it is null, the cache actions in
     * onContextItemSelected send an intent to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the text shared for a track. A non-empty title gets a suffix in brackets with
     * whichever of artist, album and year are non-empty; streams then also get their URL; with no
     * title, the URL alone is used. The text is always passed through the listening_to format
     * string, so a null item still gives that string with an empty argument.
     */
    private String getListeningText(AudioItem item) {
        String tracksTitle = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the order artist, album, year, leaving out the
                // empty ones: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; only album "B" gives "Song (B)".
                if(hasArtist || hasAlbum || hasYear) {
                    String tracksArtistAlbumYear = title + " (";
                    if(hasArtist) {
                        tracksArtistAlbumYear += artist;
                        if(hasAlbum) {
                            tracksArtistAlbumYear += ", " + album;
                            if(hasYear) {
                                tracksArtistAlbumYear += ", " + year;
                            }
                        } else if(hasYear) {
                            tracksArtistAlbumYear += ", " + year;
                        }
                    } else if(hasAlbum) {
                        tracksArtistAlbumYear += album;
                        if(hasYear) {
                            tracksArtistAlbumYear += ", " + year;
                        }
                    } else if(hasYear) {
                        tracksArtistAlbumYear += year;
                    }
                    tracksArtistAlbumYear += ")";
                    title = tracksArtistAlbumYear;
                }
                // Streams append their URL after a space so the shared text points at the stream:
                // title "Song (A)" with url u becomes "Song (A) u".
                if(item.isStream()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                tracksTitle = title;
            } else {
                // With no title the URL is used as is; if the URL is also null or empty,
                // tracksTitle stays "" and only the format string remains.
                String uri = item.url;
                if(uri != null && uri.length() > 0) {
                    tracksTitle = item.url;
                }
            }
        }
        tracksTitle = getString(R.string.listening_to, tracksTitle);
        return tracksTitle;
    }

    boolean showingTrackInfo;
    AudioItem pendingItem;
    MetadataLoadTask metadataTask;
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;

    /**
     * Maps a RingtoneManager type, not one of the request codes 1 to 3, to the display name used
     * in toasts. Any other value throws IllegalArgumentException, so startSetSoundService must
     * only be given TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: "  + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Second step of setting a sound, once write-settings access is known to be granted.
     * ringtoneType is a request code (1 to 3) and is reused as the permission request code, so the
     * result callback knows the type. If storage permission is already granted, the service starts
     * at once and the pending state is cleared; otherwise the pending fields stay set until
     * onRequestPermissionsResult or a dialog cancel.
     */
    private void requestSetAsSound(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = itemIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Asks with pendingRingtoneType rather than the argument. The two
                                // are equal unless another request overwrote the field while this
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio19631.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Negative, and any other button value, abandons the request so a
                                // later permission result starts nothing.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(rationale, buttonListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);

                // The callback method gets the
                // result of the request.
            }
        } else {
            // Maps the request code to a RingtoneManager type. A value outside 1 to 3 matches no
            // case, so no service starts and the pending state is still cleared.
            switch(ringtoneType) {
                case permissionWriteExternalStorageRingtone:
                    startSetSoundService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case permissionWriteExternalStorageNotification:
                    startSetSoundService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case permissionWriteExternalStorageAlarm:
                    startSetSoundService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 come from requestSetAsSound. An empty grantResults, which the platform returns
     * when the request was interrupted, or a denial starts nothing. The pending fields are cleared
     * after every result, including codes passed to the superclass, so any other permission result
     * also drops a pending sound request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case permissionWriteExternalStorageRingtone: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row is only known from pendingTrackIndex, which requestSetAsSound stored
                    // before asking for the permission.
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case permissionWriteExternalStorageNotification: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case permissionWriteExternalStorageAlarm: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings screen, the permission is checked again instead of
     * trusting resultCode. If it is now granted and a request is still pending, the flow goes back
     * into requestSetAsSound, which then handles storage permission. If it is not granted, the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case requestWriteSettings:
                // Check for permission again
                if(canWriteSettings()) {
                    if(pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestSetAsSound(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks everything before handing work to SetRingtoneService: mounted external storage, a
     * playlist, a valid row, an item that is not a live stream, and telephony when the type is
     * TYPE_RINGTONE. Each failed check shows its own toast and starts nothing. type must be a
     * RingtoneManager type because getRingtoneTypeName throws for anything else. The item, the
     * playlist folder and the type go to the service as extras.
     */
    private void startSetSoundService(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if(playlist != null) {
                // An invalid index leaves item null, which ends in the could-not-get-item toast
                // rather than an exception.
                if(playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if(item != null) {
                    if(item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.AUDIO_ITEM", item);
                            startIntent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startIntent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(startIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 there is no runtime check, so this returns true; from API 23 it asks
     * Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        // Without a telephony manager the device is assumed to be a phone
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without a cellular radio. Such devices get no ringtone
        // entry in the row menu, and a ringtone request that still arrives ends in a toast in
        // startSetSoundService.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step when the app cannot write system settings: it stores the pending request and
     * shows a rationale. The positive button opens the system manage-write-settings screen for
     * this package with requestWriteSettings, and onActivityResult resumes from there. Negative
     * and cancel clear the pending fields. The listeners read the fields, not the parameters, so a
     * newer request replaces this one.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = itemIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry
                        // instead of the full list of apps.
                        permIntent.setData(Uri.parse("package:com.mivorio.dev27966.app202103"));
                        startActivityForResult(permIntent, requestWriteSettings);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(rationale, buttonListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers Back and touching outside
     * the dialog, which press no button, so the pending state is cleared on every way out.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Copies a metadata result into the track fields that onPrepareDialog shows and
     * onSaveInstanceState saves. A real result adds the now-playing text to the title after a
     * blank line and builds a server status block of online state, listeners, peak, maximum and
     * bitrate, one per line. A null or empty result leaves only the item title. Artist, album and
     * year are always set to "", so those dialog rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ResolvedTrack track) {
        String shoutcastText;
        // The != is a reference comparison with the object that empty() returns, which is the
        // value the failure callbacks pass in.
        if(track != null && track != ResolvedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = track.getNowPlaying().length() > 0
                    ? item.title + lineSeparator + lineSeparator + track.getNowPlaying() : item.title;
            // A status of 0 shows as offline; any other value shows as online.
            shoutcastText = new StringBuilder()
                    .append(getString(track.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            track.currentListeners, track.totalListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            track.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            track.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            track.bitrate)).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Used as the single finish point of every metadata load. The dialog swap is posted to
     * uiHandler so it runs on the main thread whichever thread delivers the result. metadataTask
     * and pendingItem are cleared first, so a later cancel of the progress dialog finds no task
     * and onSaveInstanceState no longer saves the item.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
        metadataTask = null;
        pendingItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the progress dialog is not brought back
                    // when the activity is recreated.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // A newly shown info dialog opens at the top. A restored one uses the scroll
                    // offset that onCreate read back instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * The item that the user clicked on the list
     *
     * @param itemIndex
     * The position in the list that was clicked
     */
    @Override
    public final void onItemClick(int itemIndex) {
        // Negative positions, such as -1 from a RecyclerView row without a position, are ignored.
        if(itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry gets a group id naming the action and listIndex as its item id, which
     * onContextItemSelected decodes. The track-info entry needs a non-null item, while the sound
     * and share entries only need a valid index. A row outside the playlist, or a null playlist,
     * gives a menu without entries.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int listIndex) {
        // We have to make sure this is a playlist item
        if(playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry is left out on devices without telephony, the same check
                // startSetSoundService repeats before starting the service.
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_SET_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when the player is bound and Playlist.matches says its list is this activity's
     * list. Most UI updates and all AudioServiceReceiver handling depend on this, so playback
     * started from another screen does not change this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Decodes entries built by onItemContextMenu: the item id is the playlist row and the group id
     * the action. An item id of -1 means the entry is not tied to a row and goes to the
     * superclass, as does an unknown group. Every known group returns true, even when its checks
     * let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        Intent intent;
        int listIndex = item.getItemId();

        if(listIndex != -1) {
            int itemId = item.getGroupId();

            switch (itemId) {
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Each sound entry first makes sure system settings can be written.
                        // Without that access, the request goes through the settings screen and
                        // resumes in onActivityResult.
                        int ringtoneType = permissionWriteExternalStorageRingtone;
                        if(canWriteSettings()) {
                            requestSetAsSound(ringtoneType, listIndex);
                        } else {
                            requestWriteSettingsPermission(ringtoneType, listIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        int ringtoneType = permissionWriteExternalStorageNotification;
                        if(canWriteSettings()) {
                            requestSetAsSound(ringtoneType, listIndex);
                        } else {
                            requestWriteSettingsPermission(ringtoneType, listIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (alarmMenuEnabled) {
                        int ringtoneType = permissionWriteExternalStorageAlarm;
                        if(canWriteSettings()) {
                            requestSetAsSound(ringtoneType, listIndex);
                        } else {
                            requestWriteSettingsPermission(ringtoneType, listIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            // A null item shows the could-not-get-item toast, and intent stays
                            // null so no share sheet opens.
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String tracksTitle = getListeningText(audioItem);
                                // If the listening text comes back empty, the share names the app
                                // through AppNameResolver with themeColor.
                                if (tracksTitle.length() == 0) {
                                    tracksTitle = getString(R.string.listening_to, AppNameResolver.resolveName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, tracksTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if(selectedItem != null) {
                            // Streams and files both load their info once the progress dialog is prepared
                            if(selectedItem.source.isLiveStream()) {
                                // pendingItem must be set before showDialog, because
                                // onPrepareDialog reads it to decide which loader to start.
                                pendingItem = selectedItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                pendingItem = selectedItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_STREAM_CACHE:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        // Downloads the item through the cache service and has playback start when
                        // it is done, through a PendingIntent that sends the PLAY command to
                        // AudioService for this row. Live streams and items that are not
                        // downloadable are skipped.
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator.
                            // PendingIntents with the same request code and intents that differ
                            // only in extras would otherwise be treated as one and share extras.
                            final int requestId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;

                            final String selectedItemTitle = selectedItem.title;

                            final Intent startIntent = new Intent("com.mivorio.dev27966.app202103.audio.action.PLAY",
                                    null, this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev27966.app202103.extra.TRACK_INDEX", listIndex);
                            startIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                startIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYLIST_MANAGER_PREFIX", Audio19631_PlaylistManager.getPrefix());
                            if (selectedItemTitle != null && !selectedItemTitle.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev27966.app202103.extra.TITLE", selectedItemTitle);
                            }
                            // The load request for the saved playlist file goes along as a
                            // PendingIntent extra, wrapped with its own new request code.
                            final Intent loadIntent = Audio19631_PlaylistManager.createLoadIntent(this, "Audio19631_playlist.json");
                            startIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent
                                            .getService(this, IdGenerator.next(), loadIntent, 0));

                            final PendingIntent playIntent = PendingIntent
                                                                 .getService(this, requestId, startIntent, 0);

                            // When the cache service is bound it is called directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY true, which
                            // also starts the service.
                            if(playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.url, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev27966.app202103.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Both play groups take the same path as tapping the row.
                case MENU_GROUP_PLAY_PLAY:
                case MENU_GROUP_PLAY:
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_PAUSE:
                    // Acts only when the player is on this playlist and the row is playable;
                    // otherwise the entry does nothing but still counts as handled.
                    if(audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(listIndex))) {
                        // startIndex 0 and auto-start off are set before the command, so the service does
                        // not start a track of its own while the user is controlling it.
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_PLAY_STOP:
                    if(audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(listIndex))) {
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Sets the cached progress for the row's URL back to 0 and, when the player is on
                // this playlist, also seeks it to the start and turns off auto-start. stopIt
                // records whether anything changed, so the list is redrawn only then.
                case MENU_GROUP_PLAY_CANCEL:
                    if(audioService != null && playlist != null) {
                        boolean stopIt = false;
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setStartPlaying(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(listIndex), 0);
                            }
                            stopIt = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(listIndex), 0);
                            stopIt = true;
                        }
                        if(stopIt) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, either through the bound service or with a DELETE
                // intent that also starts it.
                case MENU_GROUP_CACHE_DELETE:
                    if(playlist != null) {
                        AudioItem currentItem = playlist.getItem(listIndex);
                        if(currentItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteCached(currentItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev27966.app202103.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", currentItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Queues a download without playback afterwards. The intent fallback sends
                // AUTOPLAY false explicitly, while the stream-and-cache entry above sends true.
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev27966.app202103.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. Without it the entry does nothing but
                // still counts as handled.
                case MENU_GROUP_CACHE_CANCEL:
                    if(playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(listIndex);
                        if(currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.url);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19631_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Navigation to the parent is only allowed within the same theme
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * refreshItem is the toolbar refresh entry; it is null until onCreateOptionsMenu runs, and
     * stays null when refresh is not needed. refreshSpinning records that the spinner should run
     * once the item exists and is kept across rotation. refreshNeeded decides whether the menu
     * keeps the refresh entry at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    /**
     * Row to play from the launching intent's AutoPlayTrack extra; -1 means none.
     * refreshPlaylistView or playbackConnection resets it to -1 the first time it is acted on, so
     * the row is not replayed.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service, redraws the controls and brings the two playlists into
     * line. If the player already holds a non-empty list that matches, the activity switches to
     * the player's object so both share one list. If the player holds none, it is given the
     * activity's list. A player on another playlist is left alone. A pending auto-play runs last,
     * once both sides use the same list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            Audio19631.this.serviceBound = true;

            refreshPlaybackUi();

            // A paused session of this list is shown by blinking the current-time label.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if(playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if(playlist.matches(audioServicePlaylist)) {
                        // Taking the player's object means its current index and state also show
                        // in the list view.
                        playlist = audioServicePlaylist;
                        // Keep the service from starting a track on its own
                        audioService.startIndex = 0;
                        audioService.setStartPlaying(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // No player playlist, set it from the activity
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPlaying(false);
                }
                // autoPlayTrack takes precedence over autoPlayPending. Each is cleared after use
                // so a reconnect does not start playback again.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio19631.this.serviceBound = false;
        }
    };

    /**
     * On connect it calls switchTo and then mergeAndDelete on the cache service with the two cache
     * file names, then starts a CacheSyncTask to align each row's cache record with the files on
     * disk and the current playback. The task is kept in a field so onStop can cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio19631_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio19631.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. startTitleBlink runs
     * it while this list is paused, and stopTitleBlink stops it and makes the label visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * The playlist reaches Audio19631_PlaylistManager through its static current-playlist slot,
     * not the intent. The slot must be set before startService so the service saves this list and
     * not an older one.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.action.SAVE", null, Audio19631.this,
                Audio19631_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", "Audio19631_playlist.json");
        Audio19631_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if(titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        if(titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Last text given to setTitleText. It is saved across rotation, and handlers compare it with
     * no_track to tell the placeholder from a real title.
     */
    String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by the connection callback. serviceBindRequested, declared further down, covers the time
     * between bindService and that callback, so onStart does not bind twice and onStop still
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean titleVisible = false;
    /**
     * Scroll offset of the info dialog. It is saved while the dialog shows, restored in onCreate
     * and applied again after the description text is set.
     */
    int trackInfoScrollY;

    /**
     * The track fields are filled by fillTrackInfo and read by onPrepareDialog. They outlive the
     * dialog and are saved in onSaveInstanceState, so a recreated dialog shows the same text.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for it. A null or empty name counts as missing and never reaches File.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Checks each playlist row's cache record on a worker thread, using the activity's fields, and
     * returns whether any record changed; onPostExecute then redraws the list once. The activity
     * field must be set before execute. The loops stop early after cancel, which onStop calls.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio19631 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // Two preferences control the pass: keep-cache decides whether files on disk count
                // as downloaded, and auto-download decides whether QUEUED rows are queued again.
                boolean allowCacheImport = CachePrefs.isKeepCache();
                boolean startQueuedDownloads = CachePrefs.isAutoDownload();
                // With the player bound, row statuses are also matched to what is playing. The
                // branch without the player only checks files.
                if (activity.audioService != null) {
                    boolean playingItem = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the player is on another playlist, rows are compared with
                    // AudioItem.empty() instead of the player's current item.
                    AudioItem currentAudioItem = playingItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean itemIsPlaying = item.matches(currentAudioItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                // A keepOffline row stays marked downloaded only if cache import
                                // is allowed and its file still exists; otherwise its flag is
                                // cleared. A plain DOWNLOADED row gets the flag set when its file
                                // is there, or goes back to NONE when it is not.
                                if (ci.keepOffline) {
                                    if(!(allowCacheImport && activity.cacheFileExists(ci.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if(allowCacheImport && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = ci.status;
                                // QUEUED rows are queued again only with auto-download on, and
                                // only for downloadable items that are not live streams. A row
                                // still marked PLAYING or STREAMING that is not what this list's
                                // player is playing now is set to STOPPED.
                                if(startQueuedDownloads && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if((status == CacheItem.CacheItemStatus.PLAYING
                                                   || status == CacheItem.CacheItemStatus.STREAMING)
                                                  && (!playingItem || !itemIsPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, such as
                            // stopped, continue leaves that row's status unchanged.
                            if (playingItem && itemIsPlaying) {
                                CacheItem.CacheItemStatus newStatus;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run. continue skips rows whose
                    // record already agrees with the disk, and changed is set only when a row was
                    // updated.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.keepOffline) {
                                    if(allowCacheImport && activity.cacheFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if(ci.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if(allowCacheImport && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed because the task uses the raw AsyncTask type; onPostExecute casts it back.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread. A cancelled task or a pass without changes skips the full
         * redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    CacheSyncTask cacheSyncTask;

    /**
     * Updates the seek bar and time label, then posts itself again one second later only while the
     * player reports playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * as 0:00.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int curPos = audioService.getPosition();
                    if(curPos != -1) {
                        // Update the time display
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Continue playing, queue up another update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls, restores saved dialog, title and refresh state, then decides how to get
     * the playlist. If the playlist manager is already loading or expanding, it only waits for the
     * manager's broadcast. Otherwise an expandable list is loaded from its saved file, and any
     * other list is built at once from resource arrays. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio19631_activity_title);

        // The controls layout is inflated into a stub; if inflate returns null, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility. Prev, next, shuffle and repeat only need their click listener.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if(themeColor == -1) {
            themeColor = AppNameResolver.resolveThemeId(this);
        }

        boolean isTrackInfoShowing = false;
        // A saved pendingItem means a track-info load was running, so it counts as showing info;
        // that sets the file age limit below to 0.
        if(savedInstanceState != null) {
            isTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isTrackInfoShowing = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null) {
            // An AutoPlayTrack extra picks a row to play once the playlist and the player are both
            // ready; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first row starts off, and nothing in onCreate turns it on.
        autoPlayPending = false;

        // When the manager is busy, its result comes later as a PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast, received once onStart has registered the receiver.
        boolean isExpanding = Audio19631_PlaylistManager.isLoadingOrExpanding(this);
        if(!isExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio19631_track_types,
                    R.array.Audio19631_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                // Age limit for the saved file: 1440 * 60 * 1000 = 86,400,000 ms, one day. 0 is
                // sent instead while track info is showing or being restored.
                final long maxAgeMillis = (showingTrackInfo || isTrackInfoShowing) ? 0 : 1440 * 60 * 1000;
                // Playlist expandable, try to shortcut the process and load from file
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Playlist not expandable
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio19631/playlist_202103_27966_19631";

                expander = expander.expand(this, R.array.Audio19631_track_files,
                        R.array.Audio19631_track_titles, R.array.Audio19631_track_descriptions,
                        R.array.Audio19631_track_types);

                // expandPlaylist sets up its expander with the same key, source, modes and id, so
                // both ways produce lists that carry the same id.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                // The class name serves as the playlist id. AudioService and matches rely
                // on it to recognise this list.
                expander.id = getClass().getName();

                // The player is not bound yet, so refreshPlaylistView only sets the adapter and
                // scroll position here; its auto-play part needs audioService.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start works out expandability again; after rotation the saved flags
            // stay as restored.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio19631_track_types,
                        R.array.Audio19631_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Audio19631_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));


        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if(disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme. onToolbarSwatchReady
        // later calls it again with a colour from the toolbar.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the oldest
     * acceptable age in milliseconds. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.action.LOAD", null, Audio19631.this,
                Audio19631_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", "Audio19631_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private int displayRotation = -1;
    /**
     * Both start as 0xDFFFFFFF, white with alpha 0xDF (223 of 255), until applyThemeColors sets
     * them from the theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The argument is an ARGB colour, and -1 means none was given, so the toolbar theme's default
     * colour is used. activeColor tints play, pause, prev, next and the title and time texts;
     * inactiveColor, a blend of the toolbar theme with activeColor, tints shuffle and repeat. If
     * the toolbar theme attribute does not resolve (0), activeColor keeps its previous value and
     * inactiveColor equals it.
     */
    private void applyThemeColors(int themeId) {
        if(themeId == -1) {
            // We are using the theme defined at design time
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                themeId = ThemeUtils.getDefaultColor(ThemeUtils.loadTheme(this, toolbarTheme));
                activeColor = themeId;
            }
        } else {
            // We are using a color defined at runtime
            activeColor = themeId;
        }
        // inactiveColor starts equal to activeColor and is blended only when the toolbar theme
        // resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, toolbarTheme), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * The stored PLAYLIST_MODE wins. Its default is SEQUENTIAL, so once preferences exist the
     * fallbacks to the playlist or the player are reached only if preferences is null. valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            String type = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(type);
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the activity list and to the player's list, saves it and updates the
     * icon. Turning shuffle on reshuffles the activity list. The player's list is reshuffled only
     * when isEquivalent says it differs from the activity list, or when there is no activity list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the mode on the playlist and whoever needs it
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the current playlist
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if(audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // We may have to shuffle the service playlist
                boolean doShuffle = false;
                if(playlist != null) {
                    doShuffle = !audioServicePlaylist.isEquivalent(playlist);
                }
                else {
                    doShuffle = true;
                }
                if(doShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        if(playlistView.getAdapter() != null) {
            playlistView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in inactiveColor. SHUFFLE keeps the current
     * drawable, tinted activeColor. Any other mode goes back to the plain icon in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            int colorId;
            switch(shuffle) {
                case SEQUENTIAL:
                    // Shuffle is off
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;
                case SHUFFLE:
                    // Shuffle is on
                    colorId = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order of precedence as getShuffleMode, using REPEAT_MODE with default OFF; valueOf
     * throws for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Unlike shuffle, repeat goes to the player through setRepeatMode rather than through its
     * playlist field, and straight into the activity list's field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor,
     * ALL_TRACKS the repeat icon in activeColor. In ALL_TRACKS the primary-colour filter is
     * replaced by the SRC_IN filter set last, so activeColor is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            int colorId;
            switch(repeat) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both icons follow the stored preferences, which the getters read first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * View references are looked up on demand. onStop clears titleView and seekBar, and playTrack
     * clears titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private static final String EMPTY_TRACK_TIME = "0:00";
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Named preference file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list scroll position and the playback snapshot.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev27966.app202103.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Expands the refresh action view when the menu entry exists. Otherwise it sets
     * refreshSpinning so onCreateOptionsMenu starts the spinner once the menu is built. When the
     * entry exists, refreshSpinning is set to false.
     */
    private void startRefreshAnimation() {
        boolean startSpin = false;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            // No menu item yet, start spinning once the menu is created
            startSpin = true;
        }
        refreshSpinning = startSpin;
    }

    /**
     * Collapses the refresh action view if the entry exists, and always clears refreshSpinning so
     * a menu built later does not start spinning.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Puts the seek bar at 0 and the current time at 0:00, looking up the seek bar first if onStop
     * or nothing yet has set it.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText(EMPTY_TRACK_TIME);
    }

    /**
     * Redraws the controls from the player's state. With no player, or a player on another list,
     * it disables the seek bar, shows 0:00 twice and no_track, and redraws the list so no row
     * looks like it is playing. Otherwise it sets the seek bar maximum to the duration, shows
     * position and duration (-1 shows as 0:00), restarts the one-second updater while playing, and
     * sets a seek listener. The title is replaced only when none is showing or it is the no_track
     * placeholder, so a now-playing text from a broadcast stays.
     */
    private void refreshPlaybackUi() {
        // Scrubber
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(EMPTY_TRACK_TIME);
                setTotalTimeText(EMPTY_TRACK_TIME);
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                // Make sure to reset the playlist so we have no playing indicator
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView also counts; playTrack clears it so the new track's title
                    // replaces the old one.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getTrackTitle());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(EMPTY_TRACK_TIME);
                    }
                    int totalTime = audioService.getDuration();
                    if(totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText(EMPTY_TRACK_TIME);
                    }
                    // Each call made while playing posts another progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks are sent to the player only while it is on this playlist. The time label
                // follows the drag whenever a player is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progresValue);
                                }
                                // Update the time display
                                setCurrentTimeText(TimeFormatter.format(progresValue));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Records text in statusText even when the view cannot be found, so it can be saved and shown
     * again after recreation.
     */
    private void setTitleText(final String text) {
        statusText = text;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Registered with LocalBroadcastManager in onStart and unregistered and set to null in onStop.
     * The null checks in onStart keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Binds the player only if it is neither bound nor already requested, always binds the cache
     * service, registers the three receivers and redraws the controls. onStop undoes each of these
     * steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev27966.app202103.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is made on every start, and onStop unbinds it every time, so each
        // start and stop pair matches.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app202103.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app202103.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app202103.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app202103.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app202103.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev27966.app202103.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Set when bindService is called for the player and cleared in onStop, so a bind still in
     * progress is neither repeated nor left bound.
     */
    private boolean serviceBindRequested = false;

    /**
     * Turns player broadcasts into UI changes and ignores all of them while the player is on
     * another playlist. STATE_CHANGED maps each playback state to buttons, title, blinking and
     * progress, then redraws the list for the playing-row marker. POSITION_CHANGED moves the seek
     * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev27966.app202103.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for a name that is not a PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState) {
                    case Preparing:
                        if(audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop a real track title is cleared, but the no_track placeholder is
                        // left in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev27966.app202103.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev27966.app202103.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev27966.app202103.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. While the player is stopped, a non-empty text
                // replaces a real title with "" instead, matching the Stopped state handling
                // above.
                if(message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTitleText(message);
            } else if(!"com.mivorio.dev27966.app202103.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev27966.app202103.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev27966.app202103.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles answers from Audio19631_PlaylistManager. A load or an expand takes the new list from
     * the manager's static slot, applies the stored repeat and shuffle modes and passes it to the
     * player; a load also saves the list and redraws the playback controls. NOT_LOADED falls back
     * to expanding from resources, and an ERROR with status ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only gets the new playlist when it has none or already plays this one
                boolean updateServicePlaylist = true;
                // Decided before playlist is replaced, so the player is compared with the old
                // list: false when no player is bound, or when the player holds a list that does
                // not match.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentListPlaylist = Audio19631_PlaylistManager.getCurrentPlaylist();
                if(currentListPlaylist != null) {
                    playlist = currentListPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // The loaded list, now carrying the current modes, is written back to the
                    // playlist file.
                    savePlaylistToFile();

                    // audioService cannot be null here, because updateServicePlaylist is false
                    // whenever it is.
                    if(updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Should mean that the playlist was not saved or not valid
                expandPlaylist();
            } else if("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = true;
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentListPlaylist = Audio19631_PlaylistManager.getCurrentPlaylist();
                if(currentListPlaylist != null) {
                    playlist = currentListPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if(updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if(!"com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus. A missing
                    // STATUS extra skips the switch.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Gives the player a new list while keeping its place in it. If the player already holds a
     * list that is neither the playlist field, which callers have already set to newPlaylist, nor
     * a match for the new list, nothing changes. For a match, the playing track is found in the
     * new list and made its current index, and the new list copies the player's state before
     * replacing the player's list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist currentAudioPlaylist = audioService.getPlaylist();
            if(currentAudioPlaylist != null) {
                Playlist.prepare();
                if(!currentAudioPlaylist.isSameAs(playlist)) {
                    if(!currentAudioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int currentPlayerIndex = currentAudioPlaylist.getCurrentIndex();
                    // The player's own index is kept while it still points at the playing item,
                    // say index 3. If index 3 now holds another item or is -1, the item is
                    // searched for in the new list, first as an item and then by URL.
                    if(currentPlayerIndex == -1 || !AudioItem.areSame(currentAudioPlaylist.getItem(currentPlayerIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if(currentAudioItem != null) {
                            currentPlayerIndex = newPlaylist.indexOf(currentAudioItem);
                            if(currentPlayerIndex == -1) {
                                currentPlayerIndex = newPlaylist.indexOfUrl(currentAudioItem.url);
                            }
                        } else {
                            currentPlayerIndex = -1;
                        }
                    }
                    // isValidIndex rejects the -1 of a failed search, so the new list keeps its
                    // own current index.
                    if(newPlaylist.isValidIndex(currentPlayerIndex)) {
                        newPlaylist.setCurrentIndex(currentPlayerIndex);
                    }
                }
                // The playback state is copied even when the two lists are the same.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex 0 is where the service starts if it is told to play after the swap.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Starts a full rebuild of the list from resource arrays in the playlist manager service. An
     * expander with key, source, modes and id is built here and placed in the manager's static
     * slot; the resource ids, the file name and SAVE_AFTER_EXPANDING go as extras. The result
     * comes as PLAYLIST_EXPANDED, and the spinner started here stops there or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.mivorio.dev27966.app202103.Audio19631.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio19631_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio19631/playlist_202103_27966_19631";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.id = getClass().getName();

        Audio19631_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio19631_track_files);
        expanderIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio19631_track_titles);
        expanderIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio19631_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio19631_track_types);
        expanderIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME",
                "Audio19631_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        startRefreshAnimation();
    }

    /**
     * Creates or updates the adapter, scrolls to the saved row, then runs any pending auto-play.
     * Auto-play needs both a playlist and a player; without the player the pending values stay for
     * playbackConnection. An explicit autoPlayTrack is used up even when its condition fails, so a
     * paused session of this list is not restarted.
     */
    private void refreshPlaylistView() {
        if(playlistView == null) {
            return;
        }
        if(playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19631));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // listIndex is the first fully visible row saved by savePlaylistState; the default 0
            // is the top of the list.
            int pos = prefs.getInt("listIndex", 0);
            if(playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(pos);
            }
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play runs only when the service is active, or when it is paused on a
                // different playlist. A paused session of this list is not interrupted.
                if(audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if(!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isActive() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks the row current in the activity list. Then, if the adapter has an item at that row and
     * the player is bound, it gives the player this list and sends PLAY with the row index.
     * titleView is cleared so refreshPlaybackUi replaces the title. If the connection is marked
     * unbound, it binds again with the play intent and returns; the connect callback redraws
     * later.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // Without a bound player only the current index changes and nothing plays.
        if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPlaying(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev27966.app202103.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the first fully visible row, with -1 (none fully visible) saved as 0, for
     * refreshPlaylistView, plus the list's playback state and current index. Called from onPause
     * and before a manual refresh.
     */
    private void savePlaylistState() {
        if(playlistLayoutManager != null) {
            int pos = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops cached views. The player is unbound even when only a bind was requested, which matches
     * the bindService call made in onStart or playTrack.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio19631_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The sync is cancelled before its service is unbound; its loops check isCancelled before
        // each row.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if(serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background colour of -1 leaves the controls bar as it is. controlColor goes to
     * applyThemeColors, where -1 again means take colours from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if(backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(controlColor);
    }

    /**
     * Cancels an outstanding metadata load and clears pendingItem, so a late result no longer
     * finds a pending item, and drops the reference to the player, which onStop has already
     * unbound.
     */
    @Override
    protected void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shows pause only when the caller says playing and the player is on this playlist; every
     * other case shows play. When both buttons exist, exactly one is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created when the activity is built on the main thread, so posts run on the main looper;
     * metadata callbacks and asset-load failures use it to change dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * True when url is non-null and differs from lastBadHtml, the last status page that failed.
     * With lastBadHtml null, any non-null url gives true; a null url always gives false.
     */
    private boolean isDifferentFromLastHtml(String url) {
        boolean res = false;
        if(url != null) {
            if(!url.equals(lastBadHtml)) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Saves the dialog, title and refresh state that onCreate reads back. The info dialog's scroll
     * offset is taken from the live view only while it is showing; otherwise no TrackInfoScrollY
     * is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item means a load was running; onCreate treats its presence as info showing.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and kept for onPrepareDialog and the scroll
     * save in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Runs on every showDialog. For the info dialog it copies the track fields into the views. For
     * the progress dialog it starts the metadata load for pendingItem, picking the loader by item
     * kind, and returns; the result comes back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            // Fills the views only while showingTrackInfo is set; after the dialog's OK or cancel
            // it is false and the views keep their old text.
            if(showingTrackInfo) {
                if(trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;
                    TextView artistTextView;
                    TextView albumTextView;
                    TextView yearTextView;
                    TextView shoutcastTextView;
                    TextView descriptionTextView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        String title = trackTitle;
                        // An empty or null title shows the track_has_no_title text instead.
                        if(title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Each optional section, a heading, a divider line and the text, is shown only
                    // when its field is non-empty; otherwise all three are GONE. fillTrackInfo
                    // sets artist, album and year to "", so after a load those three sections are
                    // hidden.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackArtist != null && trackArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackAlbum != null && trackAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackYear != null && trackYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // The server status block from fillTrackInfo shows only for results that
                    // carried data.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackShoutcast != null && trackShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackDescription != null && trackDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has measured the new
                            // text; otherwise scrollTo could be clamped to the old height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item, for example once showTrackInfo has cleared it, the progress
            // dialog is only removed.
            final AudioItem item = pendingItem;
            if(item != null) {
                if(item.source.isLiveStream()) {
                    // Live streams report their status from the server page
                    if(isDifferentFromLastHtml(item.url)) {
                        pendingItem = item;
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(
                                new TrackInfoCallback() {
                                    @Override
                                    public void handleTrackInfoResults(ResolvedTrack track) {
                                        showTrackInfo(item, track);
                                    }

                                    @Override
                                    public void onFailure(String reason) {
                                        // Remember the page that failed so it isn't requested again
                                        lastBadHtml = item.url;
                                        showTrackInfo(item, ResolvedTrack.empty());
                                    }
                                });
                        // Kept so cancelling the progress dialog or onDestroy can cancel the load.
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ResolvedTrack.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void handleTrackInfoResults(ResolvedTrack track) {
                        showTrackInfo(item, track);
                    }

                    @Override
                    public void onFailure(String reason) {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                };
                if(item.isAsset()) {
                    // It's an asset resource item, read it from the assets
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;
                    try {
                        String filePath = item.url;
                        String assetSubfolder = this.playlist.folder;
                        // Joins the playlist folder and the item url with "/": folder "tracks" and
                        // url "a.mp3" give "tracks/a.mp3". A null or empty folder uses the url
                        // alone.
                        String assetPath = assetSubfolder != null && !"".equals(assetSubfolder)
                                ? assetSubfolder + "/" + filePath : filePath;
                        // openFd throws IOException for a missing asset or one stored compressed,
                        // which cannot be opened as a file descriptor; the catch below clears the
                        // load state.
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        return;
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        // Posted, so the dialog is removed after the current showDialog call has
                        // returned.
                        if(uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // It's a remote url, so we can use the general metadata task
                MetadataTask task = new MetadataTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            if(uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Creates each managed dialog on first use, and later shows reuse it until removeDialog. Both
     * ways out of the info dialog clear showingTrackInfo so it is not shown again after rotation.
     * Cancelling the progress dialog stops a running load and removes the dialog; with no task
     * running, the cancel only dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog becomes its container through
                // setView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Checks the menu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks shuffle-on; repeat OFF, or a mode not listed, checks
     * repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem item;

        // Play mode menu
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem selectedShuffleModeItem = subMenu.findItem(menuId);
                if(selectedShuffleModeItem != null) {
                    selectedShuffleModeItem.setChecked(true);
                }
            }
        }

        // Repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedRepeatModeItem = subMenu.findItem(menuId);
                if (selectedRepeatModeItem != null) {
                    selectedRepeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Switches set to true here. They decide the share action in the toolbar, and each row-menu
     * entry is checked against them both when the menu is built and again when the entry is
     * picked.
     */
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Inflates the list options, keeps share as an always-visible action, and keeps refresh only
     * when refreshNeeded. refreshItem is saved here so startRefreshAnimation can expand it, and a
     * spin asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Items handled here return true. The shuffle entries leave handled false, so after being
     * applied they are also passed to the superclass. Repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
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

            case R.id.share:
                // The share text prefers the player's current track title, skipping the no_track
                // placeholder and adding the url for streams. Without a player track it uses the
                // list's current item, and if both are empty it names the app.
                String tracksTitle = "";
                if(audioService != null && audioService.hasTrack()) {
                    // Get the current track title
                    String trackTitle = audioService.getTrackTitle();
                    if(trackTitle != null && trackTitle.length() > 0
                               && !trackTitle.equals(getString(R.string.no_track))
                               ) {
                        tracksTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if(currentAudioItem != null && currentAudioItem.isStream()) {
                        if(tracksTitle.length() > 0) {
                            tracksTitle += " ";
                        }
                        tracksTitle += currentAudioItem.url;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    tracksTitle = getListeningText(playlist.getCurrent());
                }
                if(tracksTitle.length() == 0) {
                    tracksTitle = getString(R.string.listening_to, AppNameResolver.resolveName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, tracksTitle);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop goes to the player whatever list it is playing, and counts as handled even
                // with no player bound.
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Handles the controls bar. Play starts the list's current row, or 0 without a list. Prev and
     * next go to the player while it plays this list; otherwise they only move the list's current
     * index and redraw. Shuffle switches between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always replaces the player's list with this one, so pressing it takes
                    // over from playback started on another screen.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex can be -1 when no row is current, and that value is sent as
                    // it is.
                    playIntent.putExtra("com.mivorio.dev27966.app202103.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if(isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode = getShuffleMode();
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode = getRepeatMode();
                switch (newMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only for expandable lists, on return from stop: status EXPANDED starts a new expand, and
     * status SAVED reloads the file with a one-day limit (1440 * 60 * 1000 = 86,400,000 ms). Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audio19631_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                // Reload the playlist if it's accessible
                startPlaylistLoad(1440 * 60 * 1000);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate uses.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
