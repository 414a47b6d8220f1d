/*
 * Shows a list of audio tracks in a RecyclerView and plays them by sending action intents to a
 * bound AudioService, while a bound AudioCacheService keeps download and playback status per
 * track. The playlist itself comes from Audio19630_PlaylistManager, a service that loads, expands
 * and saves it and answers with local broadcasts. Alternatively, onCreate builds the playlist
 * directly from resource arrays. onStart binds both services and registers three receivers; onStop
 * saves the playlist, unbinds the services and unregisters the receivers. The activity's playlist
 * field is reconciled with the service's playlist on connection and on manager broadcasts, so that
 * matching lists end up as one shared object. Shuffle and repeat modes are kept in a shared
 * preferences file and copied onto each playlist as it arrives. Setting a track as a system sound
 * goes through a write-settings screen and a storage permission request, and the pending choice is
 * held in two fields until the result returns.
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
import android.support.v4.content.ContextCompat;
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
 * Acts as the click listener for the transport buttons. It also takes row clicks and row
 * context-menu requests from PlaylistAdapter, which is given this activity three times when
 * refreshAdapter creates it.
 */
public class Audio19630 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextListener {

  /**
   * -1 means not yet resolved. onCreate fills it from AppNameResolver.resolveThemeId, and the two
   * share paths pass it to AppNameResolver.resolveName when no track description is available.
   */
  int themeId = -1;

  /**
   * Lower-cases the literal, so the result is always "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private LocalBroadcastManager broadcastManager;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * The type and index of a set-sound request waiting on a dialog, the permission callback or the
   * settings screen. -1 in either field means nothing is pending, and every completion or refusal
   * path puts both back to -1.
   */
  private int permissionRequestType = -1;
  private int permissionRequestIndex = -1;

  /**
   * These flags decide which rows onItemContextMenu adds and which actions onContextItemSelected
   * will carry out. A ringtone entry additionally requires hasTelephony().
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;

  /**
   * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
   * bar.
   */
  private boolean shareMenuEnabled = true;

  private static boolean defaultEnabled = true;

  /**
   * A swatchColor of -1 means no swatch was found, and the bar keeps its colour. textColor may
   * also be -1, which applyThemeColors treats as "use the toolbar theme's default".
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      // The controls bar comes from the ViewStub inflated in onCreate, so the lookup can fail; in
      // that case only toolbarColor is stored.
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Static, so every instance of this activity shares one checker.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  public String[] getParentClassNamesArray() {
    // The candidate parent activities are listed in a string-array resource rather than
    // hard-coded.
    String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    return classNames;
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
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio19630_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Dispatches on view id. Play, pause and stop are sent to the service as startService intents
   * built with the service's own action strings and class, so the running instance receives them.
   * Prev and next fall back to moving the local cursor when the service holds another list.
   */
  @Override
  public void onClick(View view) {

    // Returns early on a null view before getId, which would otherwise throw.
    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {

      if (audioService != null) {
        // The service gets this playlist first, so TRACK_INDEX refers to the same list. The index
        // is the playlist's current index, or 0 when there is no playlist. PLAYER_TYPE is always 0
        // here.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = 0;
        if (playlist != null) {
          index = playlist.getCurrentIndex();
        }

        intent.putExtra("com.mivorio.dev27966.app202103.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);

        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }

    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }

    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }

    else if (id == R.id.prev) {
      // If the service holds a matching playlist, it moves the track. Otherwise only the local
      // cursor moves, and every row is redrawn so the highlight follows; with no playlist at all a
      // toast is shown.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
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
    }

    else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          // Advancing here is tagged MANUAL, which is how Playlist is told the move came from the
          // user.
          playlist.advance(Playlist.TrackAdvance.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }

    else if (id == R.id.indicator_shuffle) {

      // Toggles between two modes: only SEQUENTIAL turns into SHUFFLE, and any other value turns
      // into SEQUENTIAL. Each change is persisted and toasted by setPlaylistMode.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }

    else if (id == R.id.indicator_repeat) {

      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, tapping while in
      // ONE_TRACK sets ALL_TRACKS and shows the "repeating all songs" toast.
      Playlist.RepeatMode mode = getRepeatMode();

      switch (mode) {

        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Runs once the audio service binds. It fetches the service instance, refreshes the seek bar,
   * resumes blinking if playback is paused on this list, reconciles the two playlists, runs any
   * pending autoplay, and redraws the mode icons.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

          // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
          // binder type makes this cast throw ClassCastException.
          audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
          serviceBound = true;

          bindSeekBar();

          // Blinking is started only when the service is Paused on a playlist that matches ours;
          // other states leave the time text as bindSeekBar set it.
          if (audioService != null && isPlayingThisPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }

          // Reconciliation and autoplay need both a local playlist. Without one, this whole block
          // is skipped and autoplay waits for a later refreshAdapter call.
          if (playlist != null && audioService != null) {
            // Grab current playlist from audio service unless we have one that matches
            Playlist newPlaylist = null;
            if (audioService != null) {
              newPlaylist = audioService.getPlaylist();
            }
            // When the service has no playlist or an empty one, it adopts ours.
            // setStartPlaying(false) is called so this handover does not begin playback by itself.
            if (newPlaylist == null || newPlaylist.size() == 0) {
              // The service has no playlist or an empty one, so hand it ours.
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setStartPlaying(false);
            } else {
              // When the lists don't match, neither side changes and the service keeps playing its
              // own list.
              if (playlist.matches(newPlaylist)) {
                // Same playlist: take the service's copy, which carries its current modes.
                playlist = newPlaylist;

                audioService.startIndex = 0;
                audioService.setStartPlaying(false);

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(newPlaylist);
                }
              }
            }
            // A track requested by the launch intent takes priority over autoPlayPending. Both
            // flags are cleared after use, so autoplay runs at most once per request.
            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayPending = false;
            } else if (autoPlayPending) {
              playTrack(0);
              autoPlayPending = false;
            }
          }

          // Runs whether or not reconciliation happened. Both getters read preferences first, so
          // the icons reflect the stored modes.
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Only the flag is cleared. audioService keeps its old reference until onDestroy, so
          // null checks elsewhere do not detect a lost connection.
          serviceBound = false;
        }
      };

  /**
   * Runs once the cache service binds. switchTo("audio_cache.dat") is called first, then
   * mergeAndDelete is given this activity's own cache file name, and only after both does a
   * CacheSyncTask start reconciling track statuses.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

          cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
          cacheBound = true;

          cacheService.switchTo("audio_cache.dat");

          cacheService.mergeAndDelete("Audio19630_cache.dat");

          // A new task is created on every connection. Its activity field must be set before
          // execute because doInBackground reads everything through that field, and onStop cancels
          // the task.
          cacheTask = new CacheSyncTask();
          cacheTask.activity = Audio19630.this;
          cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          cacheBound = false;
          // cacheService itself is not cleared here, so later null checks on it still see the old
          // object.
          cacheStatusHolder = null;
        }
      };

  /**
   * Each run flips the elapsed-time text between visible and invisible. titleVisible starts false,
   * so the first tick hides the text and the next one shows it again. The blink is started on
   * Paused and ended by stopTitleBlink.
   */
  private BlinkTimer titleBlinker =
      new BlinkTimer(
          new Runnable() {

            @Override
            public void run() {

              if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
              }
            }
          });

  /**
   * ARGB values with alpha 0xDF (223 of 255) over white. They are used until applyThemeColors
   * replaces them.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  private int toolbarColor;

  /**
   * Picks the primary colour (buttons, title and times) and the secondary colour (shuffle and
   * repeat when idle). A textColor of -1 asks for the toolbar theme's default colour. If that
   * theme attribute does not resolve either, primaryColor keeps its previous value.
   */
  private void applyThemeColors(int textColor) {

    if (textColor == -1) {

      // No text color supplied: use the default color of the toolbar theme.

      int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

      if (themeRes != 0) {
        textColor = ThemeUtils.getDefaultColor(ThemeUtils.loadTheme(this, themeRes));
        primaryColor = textColor;
      }

    } else {
      primaryColor = textColor;
    }

    // Secondary starts equal to primary. Only a resolvable toolbar theme replaces it with
    // ThemeUtils.blendColor of that theme and the primary colour.
    secondaryColor = primaryColor;

    int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      secondaryColor = ThemeUtils.blendColor(ThemeUtils.loadTheme(this, themeRes), primaryColor);
    }

    // Every view is null-checked because the controls come from a ViewStub that may not have
    // inflated.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // The shuffle and repeat indicators get the secondary colour here; updateShuffleIcon and
    // updateRepeatIcon later switch them to primary when a mode is on.
    ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }
  }

  /**
   * cacheBound and cacheService are set by cacheConnection. cacheStatusHolder is only ever
   * cleared, in onServiceDisconnected.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheOperations cacheStatusHolder;

  /**
   * bindRequested is set when bindService is called, and serviceBound when the connection arrives.
   * onStop unbinds if either is set, so a bind still in flight is released too, and onStart avoids
   * binding twice.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  private SeekBar seekBar;
  /**
   * These view references are filled lazily by the setters that use them. onStop and playTrack
   * clear some of them so the next use looks them up again.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  private boolean titleVisible = false;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * The contents of the track-info dialog. They are written by the fetch callbacks, read by
   * onPrepareDialog, and carried across recreation through onSaveInstanceState and onCreate.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The last text passed to setTrackTitle, kept even when the view is missing. Comparing it with
   * the no_track string decides whether later state changes may blank the title.
   */
  private String statusText;

  /**
   * True while the track-info dialog is meant to be visible. Its Ok and cancel handlers clear it,
   * and onCreate uses a restored true value to force an immediate playlist load.
   */
  boolean showingTrackInfo;

  /**
   * The item whose info is being fetched. It is parcelled into saved state, so a fetch interrupted
   * by recreation is started again from onPrepareDialog.
   */
  AudioItem gettingTrackItem;
  MetadataLoadTask trackInfoTask;

  /**
   * The URL of the last live stream whose lookup returned nothing. isNewHtml skips a new fetch for
   * that URL. The field is volatile and is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Applies results from the playlist manager. LOADED and EXPANDED both install the manager's
   * current playlist while keeping the current modes. LOADED also saves it and rebinds the seek
   * bar. NOT_LOADED falls back to expanding from resources, and an expansion error hides the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      boolean startPlaying = false;

      if ("com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Decided before the playlist is replaced: true when the service has no playlist or its
        // playlist matches the old local one. Only in that case is the service handed the new list
        // below.
        if (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist))) {
          startPlaying = true;
        }

        // The modes are read before replacement and written onto the new list, so whatever modes
        // the loaded file carried are overridden by the stored preferences.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio19630_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {

          // setPlaylistRef, next, compares the service's list against the new one and carries over
          // the current track index where it can.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Connect the playlist up with the adapter and then sync up.

          setPlaylistRef(playlist);

          // Besides attaching the list to the adapter, this may play autoPlayTrack if the service
          // is active.
          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Writes the installed list back through the manager: savePlaylist publishes it as the
          // manager's current playlist and then sends SAVE.
          savePlaylist();

          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          bindSeekBar();

          if (audioService != null && isPlayingThisPlaylist()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so it is rebuilt from the resource arrays. The result
        // arrives later as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        if (audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist))) {
          startPlaying = true;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio19630_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {

          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Connect the playlist up with the adapter and then sync up.

          setPlaylistRef(playlist);

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Hides the refresh progress even when the manager reported no playlist, so the spinner
        // does not stay on.
        hideRefreshProgress();
      } else if ("com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved.
      } else if ("com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusTextValue = intent.getStringExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS");
        if (statusTextValue != null) {
          // Enum.valueOf throws IllegalArgumentException if the status string names no
          // PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusTextValue);
          switch (status) {

            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  // Keeps the audio service's playlist in step with a newly loaded one, carrying over the current track.
  private void setPlaylistRef(Playlist newPlaylist) {

    // Nothing can be synchronised without a service, and a null list is never handed over.
    if (audioService == null || newPlaylist == null) {
      return;
    }

    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      // Playlist.prepare() is called before any of the comparisons below.
      Playlist.prepare();
      // isSameAs compares the service's list with the old local one, while matches compares it
      // with the new one. If the service still holds our old object, the index is not carried
      // over. If it holds an unrelated list, the method returns and leaves the service alone.
      if (!servicePlaylist.isSameAs(playlist)) {
        if (!servicePlaylist.matches(newPlaylist)) {
          return;
        }
        // The service's own index is trusted only when it points at the item actually playing.
        // Otherwise that item is searched in the new list, first as an item and then by URL. For
        // example, index 3 while the playing track sits at 5 in the new list gives 5.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            index = newPlaylist.indexOf(current);
            if (index == -1) {
              index = newPlaylist.indexOfUrl(current.url);
            }
          } else {
            index = -1;
          }
        }
        // An index of -1 or one out of range leaves the new list's cursor where it was.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      // The new list takes the service's playback state so the rows can show it.
      newPlaylist.playbackState = audioService.getState();
    }

    // Reached both when the service had no list and after reconciliation; the service ends up
    // holding the new object.
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  /**
   * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms while the service
   * reports isPlaying. The loop ends once playback stops or the seek bar reference is gone. A
   * position of -1 is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Stored preferences win, with OFF as the default name when the key is missing. The playlist,
   * then the service, are consulted only if preferences are unavailable. valueOf throws
   * IllegalArgumentException on a stored name that is not a RepeatMode.
   */
  private Playlist.RepeatMode getRepeatMode() {

    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup order as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the
   * default name.
   */
  private Playlist.ShuffleMode getShuffleMode() {

    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  @Override
  public void onItemClick(int position) {

    // Negative positions come from section headers and start nothing.
    if (position < 0) {
      // item section header was clicked
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action and its item id carries the row position.
   * onContextItemSelected reads both back. An invalid position adds nothing, and the track-info
   * entry needs a non-null item.
   */
  @Override
  public void onItemContextMenu(ContextMenu contextMenu, final int position) {

    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      contextMenu.setHeaderTitle(audioItem.title);
      contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled && hasTelephony()) {
      contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      contextMenu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Stores the first fully visible row under "listIndex" (0 when none is fully visible), plus the
   * playback state and current track index when a playlist exists. These go into this activity's
   * private preferences, and commit writes them synchronously. refreshAdapter later scrolls back
   * to "listIndex".
   */
  private void savePosition() {

    if (layoutManager == null) {
      return;
    }

    int index = layoutManager.findFirstCompletelyVisibleItemPosition();

    if (index == RecyclerView.NO_POSITION) {
      index = 0;
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

  /**
   * Moves the local cursor and then looks the item up through the adapter. Nothing is sent when
   * the adapter has no item at that position or when there is no service reference.
   */
  private void playTrack(int position) {

    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (audioItem != null) {

      if (audioService != null) {
        // The service gets this playlist before the PLAY intent, so TRACK_INDEX = position indexes
        // the list the user sees.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setStartPlaying(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev27966.app202103.extra.TRACK_INDEX", position);

        startService(intent);

        // Clearing the cached view makes bindSeekBar's "trackTitleView == null" test pass, so the
        // title is replaced by the service's track title.
        trackTitleView = null;

        // If the service is not bound yet, the same PLAY intent is used to bind; bindRequested
        // lets onStart and onStop see the pending bind. Otherwise the seek bar is rebound at once.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          bindSeekBar();
        }
      }
    }
  }

  /**
   * True whenever the service's playlist matches ours, whether or not audio is playing. It is
   * false when either side is missing.
   */
  private boolean isPlayingThisPlaylist() {
    if (audioService == null) {
      return false;
    }
    if (playlist == null) {
      return false;
    }
    return playlist.matches(audioService.getPlaylist());
  }

  private void setTrackTitle(String title) {
    // statusText is updated even if the view cannot be found, so the text still reaches saved
    // state.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * The pause button is shown only while playing a list that matches ours. Every other case,
   * including playback of another list, shows the play button.
   */
  private void updatePlayButtons(boolean isPlaying) {

    boolean showPlay = false;

    if (isPlaying) {
      if (isPlayingThisPlaylist()) {
        showPlay = true;
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * rotation is recorded from the display in onCreate. retainingConfig is set during a
   * configuration-change retain and cleared in onPause.
   */
  private int rotation = -1;
  private boolean retainingConfig;

  /**
   * Stops blinking and forces the time text visible, because a stop mid-blink could otherwise
   * leave it hidden. Without a time view it returns without stopping the blinker.
   */
  private void stopTitleBlink() {

    if (titleBlinker == null) {
      return;
    }

    if (currentTimeView == null) {
      return;
    }

    titleBlinker.stop();

    currentTimeView.setVisibility(View.VISIBLE);
  }

  /**
   * Asks the manager to read the saved JSON playlist, rejecting files older than maxAgeMillis.
   * onCreate passes one day, or 0 when track info is pending; onRestart passes one day. The answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {

    Intent intent =
        new Intent(
            "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.action.LOAD",
            null,
            this,
            Audio19630_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", "Audio19630_playlist.json");
    intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Checks run in order and each failure shows a toast and stops: external storage mounted, a
   * playlist present, a valid item, not a live stream, and telephony for the ringtone type. The
   * actual work goes to SetRingtoneService along with the item, the playlist folder and the type.
   */
  private void setSound(int index, int type) {

    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      String label = getRingtoneLabel(type);
      String message = getString(R.string.unable_to_set_no_external_storage, label);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;

    // An invalid index leaves item null, which leads to the "could not get selected item" toast
    // below.
    if (playlist != null) {
      if (playlist.isValidIndex(index)) {
        item = playlist.getItem(index);
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.source.isLiveStream()) {
      String ringtoneLabel = getRingtoneLabel(type);
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_live_stream, ringtoneLabel),
          Toast.LENGTH_LONG)
          .show();

      return;
    }

    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent =
        new Intent(this, SetRingtoneService.class);

    intent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_TYPE", type);

    startService(intent);
  }

  /**
   * Maps the three RingtoneManager types to labels and throws IllegalArgumentException on any
   * other value. Every caller in this class passes one of those three.
   */
  private String getRingtoneLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Neither result is acted upon here.
      if ("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev27966.app202103.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument. Back or an
   * outside tap goes to the cancel listener instead.
   */
  private void showPermissionDialog(
      String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {

    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);

    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Before API 23 (M) there is no runtime check for system settings, so it is treated as granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Stores the pending choice and explains why it is needed. Ok opens the system screen for this
   * package, and onActivityResult with code 50 resumes the flow. Any other button or a cancel
   * drops the pending choice.
   */
  private void requestWriteSettings(int type, final int index) {

    permissionRequestType = type;
    permissionRequestIndex = index;

    String message = getString(R.string.write_settings_permission_request);

    showPermissionDialog(
        message,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {

                // User chose Okay - open the system screen for this permission

                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev27966.app202103"));
                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                permissionRequestType = -1;
                permissionRequestIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestType = -1;
            permissionRequestIndex = -1;
          }
        });
  }

  /**
   * type doubles as the permission request code (1, 2 or 3), so onRequestPermissionsResult can
   * tell the sound kind from the code alone. Without the storage permission it asks, after an
   * explanation if one is due, and returns with the choice still pending.
   */
  private void setSoundWithPermission(int type, int index) {

    permissionRequestType = type;
    permissionRequestIndex = index;

    // The rationale dialog appears only when shouldShowRequestPermissionRationale says the user
    // refused once before; otherwise the request goes straight out below.
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Explain first; the permission is requested again if the user agrees.

        String message = getString(R.string.file_save_permission_request);

        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  // The request code is permissionRequestType, which holds the same value as type
                  // stored at the start of the method.
                  case DialogInterface.BUTTON_POSITIVE: {

                    // User chose Okay to request permission again

                    ActivityCompat.requestPermissions(
                        Audio19630.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestType);
                    break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    permissionRequestType = -1;
                    permissionRequestIndex = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestIndex = -1;
              }
            });
        return;

      }

      // No explanation needed, we can request the permission.
      // The callback method gets the result of the request.

      ActivityCompat.requestPermissions(
          this,
          new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
          type);
      return;
    }

    // Permission has already been granted

    switch (type) {
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
        setSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      }

      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
        setSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }

      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
        setSound(index, RingtoneManager.TYPE_ALARM);
        break;
      }

      default:
        break;
    }

    // Cleared only on this granted path. The paths that return earlier keep the choice for the
    // callback.
    permissionRequestType = -1;
    permissionRequestIndex = -1;
  }

  /**
   * Builds the playlist object without calling expand, unlike the non-expandable branch of
   * onCreate, and publishes it as the manager's current playlist before sending EXPAND with the
   * resource array ids. The manager fills it, saves it (SAVE_AFTER_EXPANDING) and replies
   * PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {

    Intent intent =
        new Intent(
            "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio19630_PlaylistManager.class
        );

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    // The same key onCreate uses, so both construction paths describe one playlist.
    expander.key = "Audio19630" + "/playlist_202103_27966_19630";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    // The class name becomes the playlist id; the download-and-play action later sends playlist.id
    // to the service.
    expander.id = getClass().getName();

    Playlist newPlaylist = expander.build();
    Audio19630_PlaylistManager.setCurrentPlaylist(newPlaylist);

    intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19630_track_files);
    intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19630_track_titles);
    intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19630_track_descriptions);
    intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19630_track_types);

    intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", "Audio19630_playlist.json");
    intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Shows refresh progress now, or marks it pending if the menu item does not exist yet.
    updateRefreshItem();
  }

  /**
   * The live-stream path for track info. On the main thread it dismisses the progress dialog and
   * builds the title and listener statistics, then shows the info dialog. A null or empty result
   * shows the title only and remembers the URL so the next request skips the fetch.
   */
  private void showTrackInfo(final AudioItem item, final ResolvedTrack info) {

    trackInfoTask = null;
    gettingTrackItem = null;

    if (handler != null) {
      handler.post(
          new Runnable() {

            @Override
            public void run() {

              removeDialog(GET_TRACK_INFO_DIALOG_ID);

              String shoutcast = "";
              // info is compared by reference with ResolvedTrack.empty(), the same value passed in
              // when isNewHtml refuses a refetch.
              if (info != null && info != ResolvedTrack.empty()) {

                String br = System.getProperty("line.separator");

                // The now-playing text, when present, goes two line separators below the item
                // title inside the title field.
                if (info.getNowPlaying().length() > 0) {
                  trackInfoTitle = item.title + br + br + info.getNowPlaying();
                } else {
                  trackInfoTitle = item.title;
                }

                // Any non-zero status counts as online.
                String online =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                // The statistics become five lines: online status, current and total listeners,
                // peak, maximum, and bitrate. Each is separated by the platform line separator,
                // with none after the bitrate.
                shoutcast +=
                    online
                        + br
                        + getString(
                        R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
                        + br;

                shoutcast +=
                    getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + br
                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + br;

                shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
              } else {
                trackInfoTitle = item.title;
              }

              trackInfoShoutcast = shoutcast;

              // Blank artist, album and year make onPrepareDialog hide those sections.
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;

              showingTrackInfo = true;
              showDialog(TRACK_INFO_DIALOG_ID);
              if (info == null || info == ResolvedTrack.empty()) {
                lastBadHtml = item.url;
              }
            }
          });
    }
  }

  /**
   * False for null, which sends such items straight to the empty-result dialog, and false for the
   * URL that last came back empty.
   */
  private boolean isNewHtml(String html) {

    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * A single Toast is reused, so rapid mode changes replace the text instead of queuing several
   * toasts. Null or empty messages are ignored.
   */
  private void showToast(String message) {

    if (message != null && message.length() > 0) {

      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private Toast toast = null;

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000, one day in milliseconds; used as the maximum playlist age.
   */
  private static final long MILLISECONDS_PER_DAY = 86400000L;

  /**
   * refreshPending records a progress request made before the menu existed, and
   * showRefreshMenuItem replays it. refreshNeeded decides whether the refresh item stays in the
   * menu.
   */
  private boolean refreshPending;
  private boolean refreshNeeded;

  /**
   * playlistExpandable controls whether onStop saves and onRestart reloads or expands.
   * autoPlayPending asks for track 0 to be played once the service and the list are both ready.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is in progress; onPause clears the flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * On first use it creates the adapter with this activity as context and both listeners; later
   * calls only repoint it at the current list. It then restores the saved scroll position and
   * finally runs at most one pending autoplay.
   */
  private void refreshAdapter() {

    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19630));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist == null || audioService == null) {
      return;
    }

    if (autoPlayTrack >= 0) {

      // The condition below reads as active || (paused && !samePlaylist). An active player always
      // switches to the requested track, but a player paused on this same list is left paused.
      boolean samePlaylist = playlist.matches(audioService.getPlaylist());

      // Start the track right away if the player is running, or paused on another playlist.

      if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
        playTrack(autoPlayTrack);
      }

      // Cleared even when no track was started, so the launch request is consumed either way.
      autoPlayTrack = -1;

    } else {

      if (!autoPlayPending) {
        return;
      }

      boolean samePlaylist = playlist.matches(audioService.getPlaylist());

      if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
        playTrack(0);
      }
    }

    // Not reached on the early returns; on those, autoPlayPending is either already false or kept
    // for a later call.
    autoPlayPending = false;
  }

  /**
   * The activity's list. After reconciliation it can be the very object the service holds, so
   * changes to modes or the cursor affect both.
   */
  private Playlist playlist;
  /**
   * Taken from the launch intent's "AutoPlayTrack" extra; -1 means no track requested.
   */
  private int autoPlayTrack = -1;

  private MenuItem refreshMenuItem;

  private CacheSyncTask cacheTask;

  /**
   * Walks the playlist off the main thread and brings each cached item's status in line with the
   * files on disk, the cache preferences and the player. Every field is read through the activity
   * reference. It returns true when any status or flag was written, so onPostExecute redraws the
   * list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    Audio19630 activity;

    @Override
    protected final Boolean doInBackground(Void... voids) {

      Playlist playlist = activity.playlist;
      boolean anyArrivals = false;

      // Needs both a playlist and a bound cache service; otherwise it returns false and nothing is
      // redrawn.
      if (playlist != null && activity.cacheService != null) {

        boolean keepCache = CachePrefs.isKeepCache();
        boolean doAutoDownload = CachePrefs.isAutoDownload();

        if (activity.audioService != null) {

          // Check every item against the current playback state, the keepOffline flag,
          // missing files and the downloaded flag.

          boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

          // The current item is used only when the service plays this list; otherwise it is
          // replaced by AudioItem.empty() for the matches test.
          AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          // isCancelled is checked on every item, so onStop's cancel ends the walk early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            final String uri = item.url;
            boolean isCurrent = item.matches(current);

            if (activity.cacheService.containsItem(uri)) {

              CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              // For a keep-offline item, the downloaded flag is cleared when keep-cache is off or
              // the file is missing.
              if (cacheItem.keepOffline) {

                if (!(keepCache && activity.cacheFileExists(cacheItem.fileName))) {
                  activity.cacheService.setDownloadedFlag(uri, false);
                  anyArrivals = true;
                }

              } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {

                // Reset the status based on actual file existence/keep cache preference.

                if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                  // A DOWNLOADED item stays downloaded only if keep-cache is on and the file
                  // exists; otherwise it falls back to NONE.
                  activity.cacheService.setDownloadedFlag(uri, true);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                }

                anyArrivals = true;
              }

              // Read from the cacheItem fetched earlier in this iteration.
              CacheItem.CacheItemStatus oldStatus = cacheItem.status;

              // With auto-download on, a QUEUED item is enqueued again, provided it is
              // downloadable and not a live stream.
              if (doAutoDownload
                  && oldStatus == CacheItem.CacheItemStatus.QUEUED) {

                if (item.isDownloadable() && !item.source.isLiveStream()) {
                  activity.cacheService.enqueueDownload(item.url);
                }

              } else if ((oldStatus == CacheItem.CacheItemStatus.PLAYING
                  || oldStatus == CacheItem.CacheItemStatus.STREAMING)
                  && (!samePlaylist || !isCurrent)) {

                // A row still marked PLAYING or STREAMING that is not the player's current item
                // becomes STOPPED. For example, item 2 marked PLAYING while the service plays item
                // 4 ends up STOPPED.
                activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                anyArrivals = true;
              }
            }

            // Put the current item's status in step with the player.

            if (samePlaylist && isCurrent) {

              // The current item mirrors the player: STREAMING or PLAYING while playing, PAUSED
              // while paused. Any other state leaves its status as set above.
              if (activity.audioService.isPlaying()) {

                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                }
                anyArrivals = true;

              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                anyArrivals = true;
              }
            }
          }

        } else {

          // No audio service, so only refresh the keepOffline flag, missing files
          // and downloaded flags.

          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            final String uri = item.url;

            if (!activity.cacheService.containsItem(uri)) {
              continue;
            }

            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

            // Without a service the same disk and preference rules apply, but there is no playback
            // status to sync.
            if (cacheItem.keepOffline) {

              if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                continue;
              }

              activity.cacheService.setDownloadedFlag(uri, false);

            } else {

              if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                continue;
              }

              if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                activity.cacheService.setDownloadedFlag(uri, true);
              } else {
                activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
              }
            }

            // Reached only after one of the writes above, because every unchanged case continues
            // earlier.
            anyArrivals = true;
          }
        }

      } else if (activity.playlist != null) {

        AudioCacheService service = activity.cacheService;
      }

      return new Boolean(anyArrivals);
    }

    @Override
    protected final void onPostExecute(Boolean anyArrivals) {

      // Redraws only when something changed, the task was not cancelled and the list view still
      // exists.
      if (!isCancelled() && anyArrivals && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * False without a service or for a null or empty name; otherwise it checks the path the cache
   * service builds for that name.
   */
  private boolean cacheFileExists(String fileName) {
    return cacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  }

  /**
   * Holds the shuffle and repeat modes. This is separate from getPreferences, which holds the list
   * position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev27966.app202103.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The manager reads the playlist from its static current slot, so setCurrentPlaylist must run
   * before the SAVE intent is sent.
   */
  private void savePlaylist() {

    Intent intent =
        new Intent(
            "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.action.SAVE",
            null,
            this,
            Audio19630_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", "Audio19630_playlist.json");

    Audio19630_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Handles broadcasts from the audio service, ignoring all of them while the service holds
   * another playlist. After a state change every row is redrawn, so per-track indicators follow.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev27966.app202103.broadcast.STATE_CHANGED".equals(action)) {

        String state = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.STATE");
        intent.getIntExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
        AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
        switch (stateValue) {

          case Preparing:

            // Preparing shows the new title and the pause button and resets progress to the start.
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayButtons(true);
            stopTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Stopped:

            // onStop nulls seekBar, so a stop that arrives later finds the view again.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopTitleBlink();

            // Leave the "No track." text if that's being displayed.

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              // The title is blanked only if it is not showing the no_track text.
              setTrackTitle("");
            }
            break;

          case Playing:

            // Rebinding on Playing restarts the once-a-second progress updater.
            bindSeekBar();
            updatePlayButtons(true);
            stopTitleBlink();
            break;

          case Paused:

            updatePlayButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev27966.app202103.broadcast.POSITION_CHANGED".equals(action)) {

        if (seekBar != null) {
          // A missing SEEK_POSITION extra is treated as 0.
          int position = intent.getIntExtra("com.mivorio.dev27966.app202103.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }

      } else if ("com.mivorio.dev27966.app202103.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.NOW_PLAYING_TEXT");

        String title = null;
        // An empty now-playing text shows no_track. While stopped, a non-empty text blanks the
        // title instead, unless no_track is already shown; for example, stopped with "Song A"
        // displayed, a new text gives "".
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          title = nowPlayingText;

          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {

              // Leave the "No track." text if that's being displayed.

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                title = "";
              }
            }
          }
        }
        setTrackTitle(title);

      } else if ("com.mivorio.dev27966.app202103.broadcast.TRACK_CHANGED".equals(action)) {

        // Nothing to do on a track change.

      } else if ("com.mivorio.dev27966.app202103.broadcast.ERROR".equals(action)) {

        String message = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.ERROR_MESSAGE");
        if (message != null) {
          // Errors replace the title text, and through setTrackTitle they are also recorded in
          // statusText.
          setTrackTitle(message);
        }
      }
    }
  }

  private AudioServiceReceiver audioReceiver;

  /**
   * Created with the activity on the main thread. Work posted to it from task callbacks therefore
   * touches views on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Looks the seek bar up again on every call. Without a service playing this list it disables the
   * bar and resets the times, buttons and title to "no track". Otherwise it enables the bar, fills
   * duration, position and title from the service, starts the updater while playing and installs
   * the seek listener.
   */
  private void bindSeekBar() {

    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {

      if (audioService == null || !isPlayingThisPlaylist()) {

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else {

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {

          seekBar.setMax(audioService.getDuration());

          // The service's title replaces the current text only when the view was not yet cached,
          // no text was set, or no_track is showing, so now-playing text from broadcasts is not
          // overwritten.
          if (trackTitleView == null
              || statusText == null || statusText.equals(getString(R.string.no_track))) {

            setTrackTitle(audioService.getTrackTitle());
          }

          int position = audioService.getPosition();
          String currentTime = "0:00";
          if (position != -1) {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(currentTime);

          String totalTime = "0:00";
          int duration = audioService.getDuration();
          // A duration of -1 is shown as "0:00".
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          }
          setTotalTime(totalTime);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }

        } else {

          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {

              @Override
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled. Seeking reaches the service only for this list, but
                // the time text always follows the thumb.
                if (fromUser && audioService != null) {
                  if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTime(TimeFormatter.format(progress));
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {}

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {}
            });

        updatePlayButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Expands the refresh item's action view when the item exists. Otherwise refreshPending is set
   * so showRefreshMenuItem does it once the menu is built.
   */
  private void updateRefreshItem() {

    boolean needRefresh = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      needRefresh = false;
    }

    refreshPending = needRefresh;
  }

  private void hideRefreshProgress() {

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Clearing refreshPending stops a later menu build from showing progress again.
    refreshPending = false;
  }

  /**
   * Ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int GET_TRACK_INFO_DIALOG_ID = 3;

  /**
   * Used as context-menu group ids; onContextItemSelected switches on the group id.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;

  /**
   * Further group ids, each with its own branch in onContextItemSelected.
   */
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_UNDOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_PLAY_NOW = 15;
  private static final int CONTEXT_MENU_PAUSE_NOW = 16;
  private static final int CONTEXT_MENU_STOP_NOW = 17;
  private static final int CONTEXT_MENU_START_OVER_NOW = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Sets the mode on the local list and on the service's list, shuffling each for SHUFFLE. The
   * service's list is shuffled separately only when there is no local list or isEquivalent reports
   * a difference. The mode is then persisted, and a toast is shown only for non-empty text (the
   * menu path passes null).
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {

    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist audioPlaylist = null;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    }

    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !audioPlaylist.isEquivalent(playlist)) {
          audioPlaylist.shuffle();
        }
      }
    }

    if (recyclerView.getAdapter() != null) {
      recyclerView.getAdapter().notifyDataSetChanged();
    }
    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {

    // Nothing is drawn when the controls did not inflate.
    ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicator == null) {
      return;
    }

    int color;

    switch (mode) {

      // SHUFFLE keeps the current drawable and highlights it with the primary colour; every other
      // mode resets the icon and dims it with the secondary colour.
      case SHUFFLE:
        color = primaryColor;
        break;

      case SEQUENTIAL:
      default:
        indicator
            .setImageDrawable(
                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = secondaryColor;
        break;
    }

    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Pushes the mode to the service and the local list, redraws the icon and stores it under
   * "REPEAT_MODE" so getRepeatMode returns it from then on.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {

    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator == null) {
      return;
    }

    int color;

    // ALL_TRACKS and ONE_TRACK are drawn in the primary colour with their own icons; OFF, or any
    // other value, uses the plain repeat icon in the secondary colour.
    switch (mode) {

      case ALL_TRACKS:
        indicator
            .setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = primaryColor;
        break;

      case ONE_TRACK:
        indicator
            .setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = primaryColor;
        break;

      case OFF:
      default:
        indicator
            .setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = secondaryColor;
        break;
    }

    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty, joined by ", ".
   * Streams have their URL appended after a space, and an untitled item uses its URL alone. For
   * example, title "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". The
   * result is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem audioItem) {
    String message = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        String songDetails = title;

        if (hasArtist || hasAlbum || hasYear) {
          songDetails = title + " (";
          if (hasArtist) {
            songDetails += artist;
            if (hasAlbum) {
              songDetails += ", " + album;
            }
            if (hasYear) {
              songDetails += ", " + year;
            }
          } else if (hasAlbum) {
            songDetails += album;
            if (hasYear) {
              songDetails += ", " + year;
            }
          } else {
            if (hasYear) {
              songDetails += year;
            }
          }
          songDetails += ")";
        }

        message = songDetails;

        if (audioItem.isStream()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += audioItem.url;
        }

      } else {
        String url = audioItem.url;
        if (url != null && url.length() > 0) {
          message = audioItem.url;
        }
      }
    }

    return getString(R.string.listening_to, message);
  }

  /**
   * A missing TelephonyManager also counts as telephony present; only PHONE_TYPE_NONE reports
   * none.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Keeps the refresh item for updateRefreshItem and hideRefreshProgress, and replays a progress
   * request made earlier.
   */
  boolean showRefreshMenuItem(Menu menu) {
    refreshMenuItem = menu.findItem(R.id.refresh);
    if (refreshPending) {
      updateRefreshItem();
    }
    return true;
  }

  /**
   * The item id carries the row position set by onItemContextMenu, and the group id selects the
   * action. Any listed group returns true even when its checks stopped it from doing anything.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    if (item.getItemId() != -1) {

      int selected = item.getItemId();
      Intent intent = null;

      switch (item.getGroupId()) {

        // If system settings are already writable, the flow goes on to the storage permission.
        // Otherwise it first sends the user to the write-settings screen, and onActivityResult
        // picks the flow up again.
        case CONTEXT_MENU_RINGTONE: {
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, selected);
            } else {
              requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, selected);
            }
          }
          break;
        }

        case CONTEXT_MENU_NOTIFICATION_SOUND: {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, selected);
            } else {
              requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, selected);
            }
          }
          break;
        }

        case CONTEXT_MENU_ALARM_SOUND: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, selected);
            } else {
              requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, selected);
            }
          }
          break;
        }

        case CONTEXT_MENU_SHARE: {
          if (shareEnabled) {

            // Shares a text description of the row. If describeItem returns nothing, the app name
            // resolved from themeId is used instead.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(selected);
              if (audioItem != null) {
                String description = describeItem(audioItem);
                if (description.length() == 0) {
                  String label = AppNameResolver.resolveName(this, themeId);
                  description = getString(R.string.listening_to, label);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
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
        }

        case CONTEXT_MENU_TRACK_INFO: {

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selected);
            if (audioItem != null) {
              audioItem.source.isLiveStream();
              // The item is stored and the progress dialog opened; onPrepareDialog starts the
              // actual fetch.
              gettingTrackItem = audioItem;
              showDialog(GET_TRACK_INFO_DIALOG_ID);
            }
          }
          break;
        }

        case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {

          // Download the item and start playing it once it has arrived.

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selected);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

              // Each PendingIntent gets its own request code from IdGenerator. PendingIntents
              // whose intents differ only in extras would otherwise be matched as one, and a later
              // download's autoplay details would replace an earlier one's.
              int requestCode = IdGenerator.next();
              String title = audioItem.title;

              Intent playIntent =
                  new Intent("com.mivorio.dev27966.app202103.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev27966.app202103.extra.TRACK_INDEX", selected);
              playIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);
              playIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYLIST_ID", playlist.id);
              playIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio19630_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev27966.app202103.extra.TITLE", title);
              }

              Intent loadIntent = Audio19630_PlaylistManager.buildLoadIntent(this, "Audio19630_playlist.json");
              // The service also receives a PendingIntent that reloads the saved playlist file,
              // along with the playlist id and manager prefix.
              playIntent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              // A null PendingIntent stops here with a toast, before any download is requested.
              if (autoplayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
              }

              // A bound cache service is called directly; otherwise a DOWNLOAD intent carries the
              // URL and the autoplay PendingIntent.
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, true, autoplayIntent);
              } else {
                intent =
                    new Intent(
                        "com.mivorio.dev27966.app202103.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);

                intent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }

        case CONTEXT_MENU_DOWNLOAD: {

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selected);

            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              // The same bound-or-intent split as above, but nothing plays when the download
              // finishes.
              if (cacheService != null) {
                cacheService.enqueueDownload(audioItem.url);
              } else {
                intent =
                    new Intent(
                        "com.mivorio.dev27966.app202103.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);

                intent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }

        case CONTEXT_MENU_UNDOWNLOAD: {

          // Cancelling a download needs a bound cache service; there is no intent fallback.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(selected);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
          break;
        }

        case CONTEXT_MENU_PLAY:
        case CONTEXT_MENU_PLAY_NOW: {

          playTrack(selected);

          getEventName();
          getActivityTitleForAnalytics();
          break;
        }

        case CONTEXT_MENU_PAUSE_NOW: {

          // Pause and stop apply only when the service holds this list and the row is playable.
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(selected)) {

            audioService.startIndex = 0;
            audioService.setStartPlaying(false);

            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }

        case CONTEXT_MENU_STOP_NOW: {

          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(selected)) {

            audioService.startIndex = 0;
            audioService.setStartPlaying(false);

            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }

        case CONTEXT_MENU_START_OVER_NOW: {

          if (audioService != null && playlist != null) {

            boolean needListRefresh = false;

            // For the playing list the player seeks to 0 and the cached progress is reset. For any
            // other case only the cached progress is reset, which requires the cache service. The
            // list is redrawn either way.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(selected)) {
              // Selected item is current, so seek the player back to the beginning.
              audioService.startIndex = 0;
              audioService.setStartPlaying(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.urlAt(selected), 0);
              }
              needListRefresh = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.urlAt(selected), 0);
              needListRefresh = true;
            }

            if (needListRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        case CONTEXT_MENU_DELETE: {

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selected);
            if (audioItem != null) {
              // As with downloads, deletion goes to the bound service or, failing that, to a
              // DELETE intent.
              if (cacheService != null) {
                cacheService.deleteCached(audioItem.url);
              } else {
                intent = new Intent("com.mivorio.dev27966.app202103.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", audioItem.url);
                startService(intent);
              }
            }
          }
          break;
        }

        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * The info dialog's inflated view is kept in trackInfoView so that onPrepareDialog can fill it
   * and onSaveInstanceState can read its scroll offset. Its Ok and cancel handlers clear
   * showingTrackInfo. The progress dialog cancels the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {

    switch (dialogId) {

      case TRACK_INFO_DIALOG_ID: {

        LayoutInflater li = LayoutInflater.from(this);
        trackInfoView = li.inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog =
            builder
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                      @Override
                      public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();

        return dialog;
      }

      case GET_TRACK_INFO_DIALOG_ID: {

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling acts only when a task is running. The paths that show results immediately
            // never set one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG_ID);
            }
          }
        });
        return dialog;
      }

      default:
        break;
    }

    return super.onCreateDialog(dialogId);
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {

    super.onPrepareDialog(dialogId, dialog);

    // Fills each section of the info dialog. A section whose text is null or empty has its
    // heading, divider and text hidden together.
    if (dialogId == TRACK_INFO_DIALOG_ID) {

      if (showingTrackInfo && trackInfoView != null) {

        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String title = trackInfoTitle;
          // A missing title is shown as track_has_no_title rather than left blank.
          if (title == null || title.length() == 0) {
            title = getString(R.string.track_has_no_title);
          }

          titleText.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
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
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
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
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear == null || trackInfoYear.length() == 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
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
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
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
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after layout; that way the offset restored after
            // recreation lands where the user left it.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
            }
          }
        }
      }
    } else if (dialogId == GET_TRACK_INFO_DIALOG_ID) {

      // Chooses a fetch route: live streams use HtmlTrackInfoTask unless the URL last failed;
      // assets use AssetMetadataTask on a descriptor opened from the APK; other items use
      // MetadataTask on the URL. A null item opens the info dialog with no title.
      final AudioItem audioItem = gettingTrackItem;
      if (audioItem != null) {

        if (audioItem.source.isLiveStream()) {

          if (isNewHtml(audioItem.url)) {
            gettingTrackItem = audioItem;

            HtmlTrackInfoTask task = new HtmlTrackInfoTask(new TrackInfoCallback() {
              @Override
              public void handleTrackInfoResults(ResolvedTrack info) {
                showTrackInfo(audioItem, info);
              }
            });
            trackInfoTask = task;

            task.execute(new String[]{ audioItem.url });

          } else {
            showTrackInfo(audioItem, ResolvedTrack.empty());
          }

        } else {

          gettingTrackItem = audioItem;

          TrackInfoCallback infoCallback = new TrackInfoCallback() {

            @Override
            public void handleTrackInfoResults(final ResolvedTrack info) {

              // The callback clears the fetch references and posts the UI work to the handler, so
              // the dialog code runs on the main thread.
              gettingTrackItem = null;
              trackInfoTask = null;

              if (handler != null) {
                handler.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);

                        // Every field is reset first, then only trimmed non-empty values are
                        // taken. Year and statistics therefore stay null and are hidden.
                        trackInfoTitle = null;
                        trackInfoArtist = null;
                        trackInfoAlbum = null;
                        trackInfoYear = null;
                        trackInfoShoutcast = null;
                        trackInfoDescription = null;

                        if (info != null) {

                          String value = null;

                          value = info.resolvedTrackTitle;
                          if (value != null) {
                            value = value.trim();
                            if (value.length() > 0) {
                              trackInfoTitle = value;
                            }
                          }

                          value = info.resolvedArtist;
                          if (value != null) {
                            value = value.trim();
                            if (value.length() > 0) {
                              trackInfoArtist = value;
                            }
                          }

                          value = info.resolvedAlbum;
                          if (value != null) {
                            value = value.trim();
                            if (value.length() > 0) {
                              trackInfoAlbum = value;
                            }
                          }
                        }

                        // The item's own title fills in when the lookup gave none.
                        if (trackInfoTitle == null || trackInfoTitle.trim().length() == 0) {
                          trackInfoTitle = audioItem.title;
                        }

                        String value = audioItem.description;
                        if (value != null) {
                          value = value.trim();
                          if (value.length() > 0) {
                            trackInfoDescription = value;
                          }
                        }

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                      }
                    });
              }
            }
          };

          if (audioItem.isAsset()) {

            AssetMetadataTask task = new AssetMetadataTask(infoCallback);
            trackInfoTask = task;
            try {
              String url = audioItem.url;
              String folder = playlist.folder;
              // A non-empty playlist folder is put in front of the URL; for example, folder
              // "music" and URL "a.mp3" open "music/a.mp3".
              if (folder != null && !"".equals(folder)) {
                url = folder + "/" + url;
              }
              task.execute(new AssetFileDescriptor[]{ getAssets().openFd(url) });
            } catch (IOException e) {
              // If the asset cannot be opened as a descriptor, the dialog still appears with the
              // item's own title and description.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackItem = null;
              if (handler != null) {
                handler.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);

                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                      }
                    });
              }
            }
            // Returns so the asset case never falls through to the MetadataTask below.
            return;
          }

          MetadataTask task = new MetadataTask(infoCallback);
          trackInfoTask = task;

          task.execute(new String[]{ audioItem.url });
        }

      } else {

        if (handler != null) {
          handler.post(
              new Runnable() {
                @Override
                public void run() {
                  removeDialog(GET_TRACK_INFO_DIALOG_ID);

                  trackInfoTitle = getString(R.string.track_has_no_title);
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = "";
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG_ID);
                }
              });
        }
      }
    }
  }

  /**
   * Pins the share item with its icon, or removes it when sharing is off. The refresh item is kept
   * only when refreshNeeded, which also lets showRefreshMenuItem replay pending progress. The base
   * class's three-argument onCreateOptionsMenu finishes the job.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      showRefreshMenuItem(menu);
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = false;

    int itemId = item.getItemId();

    switch (itemId) {

      // Repeat choices count as handled only when a playlist exists; without one the item also
      // reaches the superclass.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      // Shuffle choices are applied but left unhandled, so they go on to the superclass as well.
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }

      case R.id.share: {
        String description = "";

        // The share text prefers the service's title (skipping no_track), then the stream URL.
        // Without a track it uses the playlist's current item, and as a last resort the app name.
        if (audioService != null && audioService.hasTrack()) {

          String simpleTrackTitle = audioService.getTrackTitle();
          if (simpleTrackTitle != null && simpleTrackTitle.length() > 0) {
            if (!simpleTrackTitle.equals(getString(R.string.no_track))) {
              description = getString(R.string.listening_to, simpleTrackTitle);
            }
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isStream()) {
            if (description.length() > 0) {
              description += " ";
            }
            description += audioItem.url;
          }

        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          description = describeItem(playlist.getCurrent());
        }
        if (description.length() == 0) {
          String label = AppNameResolver.resolveName(this, themeId);
          description = getString(R.string.listening_to, label);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.refresh:
        // Saves the scroll position before expanding, so refreshAdapter returns to the same rows
        // when the new list arrives.
        savePosition();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      default:
        break;
    }

    if (handled) {
      return true;
    }

    if (super.onOptionsItemSelected(item)) {
      return true;
    }

    return false;
  }

  /**
   * Codes 1 to 3 double as the sound kinds used by setSoundWithPermission; 50 identifies the
   * return from the write-settings screen.
   */
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
  private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

  /**
   * A cancelled request arrives with empty grantResults and sets nothing. The index comes from the
   * stored pending choice, which is cleared after every code, including codes passed to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {

    switch (requestCode) {

      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        // Otherwise let super class resolve permissions
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestType = -1;
    permissionRequestIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // The settings screen gives no usable result code, so the permission is checked again
    // directly. Only a complete pending choice continues to the storage-permission step.
    if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestType != -1 && permissionRequestIndex != -1) {
          setSoundWithPermission(permissionRequestType, permissionRequestIndex);
        }
      } else {
        permissionRequestType = -1;
        permissionRequestIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, then cancels the
   * cache sync. It unbinds both services and unregisters the three receivers so onStart can redo
   * all of it, and drops view references that are looked up again later.
   */
  @Override
  protected void onStop() {

    super.onStop();

    if (playlistExpandable) {

      if (!Audio19630_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbound without a check because onStart binds the cache service on every start, which keeps
    // the two calls paired.
    unbindService(cacheConnection);
    cacheBound = false;

    // Also unbinds a bind that never connected, which clears bindRequested for the next onStart.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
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

    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position is saved on every pause, not just on stop.
    savePosition();
    retainingConfig = false;
  }

  @Override
  protected void onRestart() {

    super.onRestart();

    // Only expandable lists are refreshed. The manager's last recorded status picks the action:
    // EXPANDED expands again and SAVED loads with a one-day age limit.
    if (playlistExpandable) {

      AdLoader.resume();

      PlaylistStatus status = Audio19630_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {

        expandPlaylist();

      } else if (status == PlaylistStatus.SAVED) {

        loadPlaylist(MILLISECONDS_PER_DAY);
      }
    }
  }

  @Override
  protected void onDestroy() {

    // The info fetch is cancelled so its callback does not touch a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Binds the audio service with a START intent unless a bind exists or is pending, and binds the
   * cache service every time. Each receiver is registered only if onStop removed it. audioService
   * survives onStop, so the final bindSeekBar may use the earlier reference until the new
   * connection arrives and calls it again.
   */
  @Override
  protected void onStart() {

    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev27966.app202103.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev27966.app202103.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    // Paired with the unconditional unbindService in onStop.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202103.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev27966.app202103.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    bindSeekBar();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers the receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio19630_activity_title);

    // The controls bar is a ViewStub filled with R.layout.music_controls. With an inflated id of
    // NO_ID, the inflated root keeps whatever id its layout gives it.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }

    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setOnClickListener(this);
    }

    ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setOnClickListener(this);
    }

    // The RecyclerView gets a LinearLayoutManager that is also kept in a field, because
    // savePosition and refreshAdapter need it for scrolling.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppNameResolver.resolveThemeId(this);
    }

    // True when track info is being shown or fetched, so the playlist is reloaded at once.
    boolean trackInfoPending = false;

    if (savedInstanceState != null) {

      // Restores the track-info state. Either an open dialog or an interrupted fetch sets
      // trackInfoPending, which forces a fresh playlist load below.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;

      // The key must stay "LastBad7Html" to match onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // A row index to play once the list and service are ready; consumed by refreshAdapter or by
      // the connection callback.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is still loading or expanding for an earlier instance, no new request is
    // sent. The result will arrive through the receiver instead.
    boolean isLoading = Audio19630_PlaylistManager.isLoadingOrExpanding(this);

    if (!isLoading) {

      playlistExpandable = Playlist.isExpandable(this, R.array.Audio19630_track_types, R.array.Audio19630_track_files);

      // Expandable lists are loaded asynchronously and the refresh item is offered; fixed lists
      // are built right here from the resource arrays and shown at once.
      if (playlistExpandable) {

        refreshNeeded = true;

        long maxAge = MILLISECONDS_PER_DAY;

        if (trackInfoPending) {
          // A maximum age of 0 is passed when track info is pending.
          maxAge = 0;
        }
        loadPlaylist(maxAge);

      } else {

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio19630" + "/playlist_202103_27966_19630";

        expander = expander.expand(
            this,
            R.array.Audio19630_track_files,
            R.array.Audio19630_track_titles,
            R.array.Audio19630_track_descriptions,
            R.array.Audio19630_track_types);

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        playlist = expander.build();
        refreshAdapter();
      }

    } else {

      // A restored bundle already carries these flags, so they are recomputed only on a fresh
      // start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio19630_track_types, R.array.Audio19630_track_files);
        refreshNeeded = playlistExpandable;
      }

      // Shows refresh progress if an expansion from an earlier instance is still running.
      if (Audio19630_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is visible.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, layout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Starts with the toolbar theme's default colour; onToolbarSwatchReady may replace it later.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {

    // Repeats the ad load into the same layout once the base class signals a delayed load.
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, layout);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    // The item being fetched is stored only when there is one. onCreate treats its presence as a
    // pending fetch.
    if (gettingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is saved only while the dialog is shown; otherwise the key is absent and
    // onCreate restores 0.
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

    // Restored under the same keys in onCreate.
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {

    super.onRestoreInstanceState(inState);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Ticks the submenu entries to match the stored modes. Because getShuffleMode and
    // getRepeatMode read preferences first, the ticks follow the last saved choice.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
      if (shuffleSubmenu != null) {
        MenuItem subitem = null;
        switch (getShuffleMode()) {

          case SEQUENTIAL:
          default:
            subitem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
            break;

          case SHUFFLE:
            subitem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
            break;
        }
        if (subitem != null) {
          subitem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubmenu = repeatItem.getSubMenu();
      if (repeatSubmenu != null) {
        MenuItem subitem = null;
        // OFF, and any unexpected value, tick the "off" entry.
        int id = R.id.repeat_mode_off;
        switch (getRepeatMode()) {

          case OFF:
          default:
            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }

        subitem = repeatSubmenu.findItem(id);
        if (subitem != null) {
          subitem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
}
