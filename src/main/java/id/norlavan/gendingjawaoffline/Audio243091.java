/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * TrackListAdapter, and forwards play, pause, seek, skip and mode changes to a bound AudioService
 * as Intents. onStart binds the audio and cache services and registers three local broadcast
 * receivers, and onStop undoes all of it, so audioService, audioCacheService and the receivers are
 * usable only between those two calls. Expandable playlists are loaded or expanded by
 * Audio243091_PlaylistManager, and the results come back as broadcasts to PlaylistManagerReceiver.
 * Context menu actions set ringtones after a permission chain, share text, manage cached
 * downloads, or open a track info dialog filled by background metadata tasks.
 */
package id.norlavan.gendingjawaoffline;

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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so refreshPlaylistAdapter
 * can pass this for the context and both adapter callbacks, and onCreate can register this on
 * every control button.
 */
public class Audio243091 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnItemClickListener, TrackListAdapter.OnContextMenuCreateListener {
    private static boolean sLoggingEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color of the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when that swatch is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view has not been found
     * yet, is saved and restored with the instance state, and is compared with the no_track string
     * to decide whether the service's now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy. Nearly every
     * playback path checks it for null, because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound in onStart. When it is null, the cache context actions fall back to startService
     * intents to AudioCacheService, and CacheSyncTask does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created on every cache service connection and cancelled in onStop, so at most
     * the latest one survives a stop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset. removeTrackInfoDialog sets it to null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved while the dialog shows and
     * reapplied by a posted scrollTo, and it is reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * These track info strings are what dialog 2 displays. Any of artist, album, year, stream info
     * or description that is null or empty hides that section's heading, divider and text in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. Non-null means a fetch is
     * pending. It is saved as a Parcelable, so after recreation onCreate treats track info as in
     * progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
     * every result path sets it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream URL for which no metadata fetch is made: isNewHtml returns false for it, and dialog 3
     * then shows the stream's info with empty metadata. Being volatile, a write from another
     * thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded by the playlist
     * manager. In that case the playlist arrives asynchronously, the refresh menu item stays,
     * onRestart re-syncs, and onStop saves the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. Both autoplay paths
     * clear it once they have run with a bound service.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null before the options menu exists and also when the refresh
     * item was removed; in those cases showRefreshProgress records startProgressWhenActionReady
     * instead of showing a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to put the spinner into the refresh action once onCreateOptionsMenu has
     * found it. It is saved across recreation, so a running expansion keeps its spinner after a
     * rotation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists in
     * onCreate and carried across recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing or has just been filled. The dialog's OK and cancel listeners
     * clear it, and onCreate uses it to pass a zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * When false, dialog 2's OK and cancel listeners leave showingTrackInfo alone. It is toggled
     * through disableTrackInfoDialogListeners and enableTrackInfoDialogListeners.
     */
    private boolean trackInfoDialogListenersEnabled = true;
    /**
     * The playlist this screen shows. It can differ from the service's playlist when another
     * screen is playing, and isPlayingThisPlaylist compares the two. onServiceConnected may
     * replace it with the service's own instance of the same list.
     */
    private Playlist playlist;
    private CacheRequest cacheClient;
    /**
     * The view fields below are looked up lazily with findViewById and stay null when the layout
     * lacks the view. onStop clears seekBar and trackTitleView, and playTrack clears
     * trackTitleView, so those two are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not read yet. onCreate fills it from AppInfo.getDefaultColor, and the share paths
     * pass it to AppInfo.getAppLabel.
     */
    int defaultColor = -1;
    /**
     * Context menu group of a sound action waiting on permission (1 ringtone, 2 notification, 3
     * alarm), or -1. The same value is the storage permission request code, which is how
     * onRequestPermissionsResult maps a result back to a sound type.
     */
    private int pendingRequest = -1;
    /**
     * Track position that pendingRequest applies to, or -1. It is always set and cleared together
     * with pendingRequest.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the play, pause and skip buttons, the title and both time labels, and for an active
     * shuffle or repeat indicator. applyThemeColors replaces this starting value.
     */
    private int controlColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators in their off state. applyThemeColors blends it from
     * the toolbar color and controlColor, or copies controlColor when the theme has no toolbar
     * color.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceBound is set by the connection callbacks and cleared in onStop. bindingService is set
     * before each bindService call, so onStart does not bind a second time while a bind is still
     * in flight.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Feature switches for menu entries. Each starts true, and each is checked both where its
     * entry is added and where the selection is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next tick; it is flipped after every tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks do
     * their dialog and field work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. When set, it takes
     * precedence over autoPlayFirst and is consumed by the first autoplay check that runs with a
     * bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, takes the service from the LocalBinder, syncs the playlist in whichever
     * direction applies, and runs any pending autoplay. On disconnect, it only clears the bound
     * flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the binder to be a LocalBinder whose serviceRef holds an
            // AudioService. The null checks that follow allow for get() returning null.
            Audio243091.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio243091.this.serviceBound = true;
            // Repaints the seek bar, time labels, title and play/pause buttons from the state of
            // the newly connected service.
            Audio243091.this.refreshPlaybackUi();
            // A track of this playlist that is paused when the activity rebinds shows the blinking
            // time again, as it would after a Paused broadcast.
            if (Audio243091.this.audioService != null && Audio243091.this.isPlayingThisPlaylist()
                    && Audio243091.this.audioService.getState() == AudioService.State.Paused) {
                Audio243091.this.startBlink();
            }
            if (Audio243091.this.playlist != null && Audio243091.this.audioService != null) {
                Playlist loadedPlaylist = Audio243091.this.audioService.getPlaylist();
                // If the service already holds a non-empty copy of the same playlist, the screen
                // adopts the service's instance so both share one current index and state. The
                // adapter is repointed to that instance. A service playing an unrelated list is
                // left alone.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (Audio243091.this.playlist.isSamePlaylist(loadedPlaylist)) {
                        Audio243091.this.playlist = loadedPlaylist;
                        Audio243091.this.audioService.startIndex = 0;
                        Audio243091.this.audioService.setResumePlayback(false);
                        TrackListAdapter adapter = (TrackListAdapter) Audio243091.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    // A service without a playlist, or with an empty one, receives this screen's
                    // playlist, so Play and autoplay start from it.
                    Audio243091.this.audioService.setPlaylist(Audio243091.this.playlist);
                    Audio243091.this.audioService.startIndex = 0;
                    Audio243091.this.audioService.setResumePlayback(false);
                }
                // An explicit AutoPlayTrack wins over autoPlayFirst; as in updateAdapter, either
                // starts only when the service is stopped or paused on a different playlist. Both
                // flags are cleared so playback starts only once per launch.
                boolean idle = Audio243091.this.audioService.isStopped() || Audio243091.this.audioService.isPaused()
                        && !Audio243091.this.playlist.isSamePlaylist(Audio243091.this.audioService.getPlaylist());
                // In idle, && binds tighter than ||. A stopped service gives true. A paused
                // service on another playlist gives true. Paused on this playlist gives false, and
                // any playing state gives false, so a paused track here is not restarted from the
                // top.
                if (Audio243091.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Audio243091.this.playTrack(Audio243091.this.autoPlayTrack);
                    }
                    Audio243091.this.autoPlayTrack = -1;
                    Audio243091.this.autoPlayFirst = false;
                } else if (Audio243091.this.autoPlayFirst) {
                    if (idle) {
                        Audio243091.this.playTrack(0);
                    }
                    Audio243091.this.autoPlayFirst = false;
                }
            }
            // Repaints both indicators from the saved preference modes, so they match whatever the
            // service connection changed.
            Audio243091.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            Audio243091.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same LocalBinder pattern as the audio connection: the service instance comes from
            // serviceRef.get().
            Audio243091.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio243091.this.cacheServiceBound = true;
            // Selects audio_cache.dat on the cache service, then calls mergeAndDelete with this
            // screen's Audio243091_cache.dat, before any sync runs against the cache.
            Audio243091.this.audioCacheService.switchTo("audio_cache.dat");
            Audio243091.this.audioCacheService.mergeAndDelete("Audio243091_cache.dat");
            // A new sync starts on every connect. The task reads playlist, audioService and
            // audioCacheService through its activity field, so that field must be set before
            // execute().
            Audio243091.this.cacheSyncTask = new CacheSyncTask();
            Audio243091.this.cacheSyncTask.activity = Audio243091.this;
            Audio243091.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears cacheClient along with the flag. audioCacheService itself keeps its
            // reference.
            Audio243091.this.cacheServiceBound = false;
            Audio243091.this.cacheClient = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks are ignored until the time label has been looked up by setCurrentTimeText or
            // resetSeekBar.
            if (Audio243091.this.currentTimeView != null) {
                Audio243091.this.currentTimeView.setVisibility(
                        Audio243091.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied, so the label alternates. With
                // timeVisible false, the first tick hides the label, the second shows it, and so
                // on. stopBlink then forces the label visible again.
                Audio243091.this.timeVisible = !Audio243091.this.timeVisible;
            }
        }
    });
    /**
     * Polls the service position once a second and writes it to the seek bar and the current time
     * label. It reschedules itself only while the service is playing, so the loop ends on its own
     * after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio243091.this.audioService != null) {
                if (Audio243091.this.seekBar != null) {
                    int position = Audio243091.this.audioService.getPosition();
                    // -1 means the service has no position. The bar is given the -1 unchanged and
                    // the label shows 0:00. Any other value is in the same unit that
                    // TimeFormat.format and setMax(getDuration()) use.
                    if (position != -1) {
                        Audio243091.this.seekBar.setProgress(position);
                        Audio243091.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio243091.this.seekBar.setProgress(position);
                        Audio243091.this.setCurrentTimeText("0:00");
                    }
                    if (Audio243091.this.audioService.isPlaying()) {
                        // Posting through the seek bar runs the next poll on the UI thread.
                        // refreshPlaybackUi starts the loop with the same runnable and delay.
                        Audio243091.this.seekBar.postDelayed(Audio243091.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text. The title is followed, in parentheses, by album, artist and year, listing
     * only those that are non-empty. A shareable item then gets its uri appended, and the result
     * is wrapped in the listening_to string. Example: title A, no album, artist B, year 1990 gives
     * A (B, 1990). A missing title falls back to the bare uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearText = item.year;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveYear = yearText != null && yearText.length() > 0;
                // Parentheses are added only if at least one detail exists, so a track with
                // nothing but a title stays as that title.
                if (haveAlbum || haveArtist || haveYear) {
                    String details = title + " (";
                    // Separators depend on which detail comes first. Album, then artist and year.
                    // Without an album, artist, then year. Year alone. So the text never starts
                    // with a comma.
                    if (haveAlbum) {
                        details += albumName;
                        if (haveArtist) {
                            details += ", " + artistName;
                        }
                        if (haveYear) {
                            details += ", " + yearText;
                        }
                    } else if (haveArtist) {
                        details += artistName;
                        if (haveYear) {
                            details += ", " + yearText;
                        }
                    } else if (haveYear) {
                        details += yearText;
                    }
                    title = details + ")";
                }
                // The title is non-empty here because of the outer check, so a shareable item
                // always yields the title, a space and the uri.
                result = item.isShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the uri is used instead. If that is empty too, result stays ""
                // and is still passed to listening_to.
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(id.norlavan.gendingjawaoffline.R.string.listening_to, result);
    }

    /**
     * Second step of the sound action chain, reached after write settings is granted. It records
     * the pending action and asks for storage access when it is missing, showing a rationale
     * dialog if Android says one is due. If access is already there, it sets the sound at once.
     */
    private void requestRingtonePermission(int type, int index) {
        // Stored before any dialog or request, so the permission result, or onActivityResult on
        // return from Settings, can find the group and track again.
        this.pendingRequest = type;
        this.pendingTrackIndex = index;
        // This branch runs only while storage access is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the user has already denied once. Its OK
            // button then makes the real request, using pendingRequest as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(id.norlavan.gendingjawaoffline.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Declining or cancelling clears the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio243091.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio243091.this.pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio243091.this.pendingRequest = -1;
                                        Audio243091.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio243091.this.pendingRequest = -1;
                                Audio243091.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale is due, so the system request goes out directly. type becomes the
            // request code that onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Storage access is already granted: act now. Menu type 3 becomes ringtone type 4 because
        // getRingtoneTypeName accepts only the three RingtoneManager types and throws on anything else.
        switch (type) {
            // Groups 1 to 3 map to the RingtoneManager ringtone, notification and alarm constants.
            // Any other type sets nothing but still clears the pending state.
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after acting, so a later callback that arrives with no pending action finds -1
        // in both fields.
        this.pendingRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Audio243091_playlist.json with the given
     * MAX_AGE_MILLISECS limit. The reply arrives in PlaylistManagerReceiver: PLAYLIST_LOADED
     * installs the playlist, and PLAYLIST_NOT_LOADED starts a full expansion.
     */
    private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
        Intent intent = new Intent("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.action.LOAD", null, this,
                Audio243091_PlaylistManager.class);
        intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.FILENAME", "Audio243091_playlist.json");
        intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills dialog 2's fields for a live stream. The title is the station title, followed by the
     * stream's current title when metadata has one. Stream info is a five-line block:
     * online/offline status, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are set to empty so onPrepareDialog hides them.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String streamInfo;
        // The != check compares references with the instance StreamMetadata.empty() returns. Such
        // an instance, or null, gives the plain title and an empty stream info block, which hides
        // that section.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item title Radio and metadata title Song give Radio, two line separators,
            // then Song. An empty metadata title leaves just Radio.
            trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + nl + nl + metadata.getTitle() : item.title;
            streamInfo = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? id.norlavan.gendingjawaoffline.R.string.metadata_status_online
                            : id.norlavan.gendingjawaoffline.R.string.metadata_status_offline)).append(nl)
                    .append(getString(id.norlavan.gendingjawaoffline.R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(nl)
                    .append(getString(id.norlavan.gendingjawaoffline.R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(nl)
                    .append(getString(id.norlavan.gendingjawaoffline.R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(nl)
                    .append(getString(id.norlavan.gendingjawaoffline.R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            streamInfo = "";
        }
        trackInfoShoutcast = streamInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for stream metadata results, and for the fallback when an asset cannot be
     * opened. The pending fetch state is cleared at once. The dialog swap is posted so it runs on
     * the main thread even when the caller is a background callback.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards progress dialog 3 instead of only hiding it, so it is
                    // not among the managed dialogs restored with the activity, and a new
                    // showDialog(3) builds it again.
                    Audio243091.this.removeDialog(3);
                    Audio243091.this.fillStreamTrackInfo(item, metadata);
                    // New info always opens scrolled to the top. showingTrackInfo must be true
                    // before showDialog(2), because onPrepareDialog fills the view only when it is
                    // set.
                    Audio243091.this.trackInfoScrollY = 0;
                    Audio243091.this.showingTrackInfo = true;
                    Audio243091.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Turns off the showingTrackInfo reset in dialog 2's OK and cancel listeners until
     * enableTrackInfoDialogListeners is called.
     */
    void disableTrackInfoDialogListeners() {
        trackInfoDialogListenersEnabled = false;
    }

    void enableTrackInfoDialogListeners() {
        trackInfoDialogListenersEnabled = true;
    }

    /**
     * Also drops trackInfoView, so onSaveInstanceState does not read scroll from a discarded view,
     * and the next showDialog(2) inflates a fresh one.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
        trackInfoView = null;
    }

    /**
     * Shuffle tints the icon with controlColor. SEQUENTIAL and any other mode reset the shuffle
     * drawable and use indicatorColor. The SHUFFLE case keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(id.norlavan.gendingjawaoffline.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(id.norlavan.gendingjawaoffline.R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(id.norlavan.gendingjawaoffline.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, repaints the
     * indicator, stores the mode name under PLAYLIST_MODE, and shows message as a toast when it is
     * non-empty. The options menu passes null, so no toast is shown there.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.mode = mode;
            // Switching to shuffle reshuffles the local list each time. Switching back to
            // sequential only changes the mode field.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            // The service's list is shuffled only when its order differs from the freshly shuffled
            // local list, or when there is no local list. When both are the same instance, as
            // after onServiceConnected adopts the service's list, it is not shuffled a second
            // time.
            if (mode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored in the shared audio preferences file, which getSavedPlaylistMode,
        // expandPlaylist and onPrepareOptionsMenu read back.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the value is on disk before the next getSaved*
                // read or process death.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor. ONE_TRACK shows the repeat-one icon in
     * controlColor. ALL_TRACKS shows the repeat icon in controlColor. Any other value falls back
     * to the off look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(id.norlavan.gendingjawaoffline.R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(id.norlavan.gendingjawaoffline.R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(id.norlavan.gendingjawaoffline.R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(id.norlavan.gendingjawaoffline.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorFromAttr(this,
                            id.norlavan.gendingjawaoffline.R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(id.norlavan.gendingjawaoffline.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, so both agree even when
     * the service holds a different playlist instance. It repaints the indicator, persists
     * REPEAT_MODE and toasts message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers dismissal by Back or by
     * touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause replaces play only when playing is true and the service is on this playlist. Playback
     * started from another screen therefore leaves this screen offering Play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(id.norlavan.gendingjawaoffline.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(id.norlavan.gendingjawaoffline.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the cache service builds from that name. A false result makes CacheSyncTask downgrade
     * the entry.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * False for null, and false for the one URL recorded in lastBadHtml. For that URL,
     * onPrepareDialog skips the network fetch and shows empty metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of the sound action chain on API 23 and up. It stores the pending action,
     * explains the need, and opens the system write-settings screen for this package with request
     * code 50. onActivityResult continues from there when the user returns.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRequest = type;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(id.norlavan.gendingjawaoffline.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:id.norlavan.gendingjawaoffline"));
                                Audio243091.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio243091.this.pendingRequest = -1;
                                Audio243091.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio243091.this.pendingRequest = -1;
                        Audio243091.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the track it is currently on.
    private void applyPlaylistBinding(Playlist newPlaylist) {
        // Nothing is handed over until a service is bound and a new playlist exists. The
        // PlaylistManagerReceiver paths then also call setPlaylist themselves when
        // serviceHasPlaylist is true.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's list still matches this screen's previous list, the new list
                // keeps its own index. Otherwise the service's current track is located in the new
                // list.
                if (!servicePlaylist.matches(playlist)) {
                    // A service on an unrelated playlist is left untouched. The method returns
                    // before setPlaylist, so another screen's playback continues.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is taken only if it still points at the item being
                    // played. Otherwise the item is searched in the new list, first with indexOf
                    // and then by uri. Example: the track at index 3 moved to index 5 after
                    // expansion. Index 3 no longer matches the current item, and indexOf returns
                    // 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state into the new list, so savePlaylistState records what the
                // service is actually doing.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service has no playlist yet; the new list is then installed as
            // is, with the start index reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused and only its text changes, so quick repeated mode toggles replace the
     * message instead of queueing several toasts.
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

    /**
     * color -1 means no explicit color. The control color then becomes the contrasting color of
     * the toolbar theme's color, or keeps its current value if the theme attribute is unset. Any
     * other value is used directly. The result tints play, pause, prev and next, the title and
     * both time labels.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this,
                    id.norlavan.gendingjawaoffline.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastingColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        // The indicator color starts as the control color and is replaced by a blend with the
        // toolbar color when a toolbar theme exists, which sets the off-state indicators apart
        // from active controls.
        this.indicatorColor = this.controlColor;
        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this,
                id.norlavan.gendingjawaoffline.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.indicatorColor = ThemeUtils.blendColors(ThemeUtils.getToolbarColor(this, toolbarTheme),
                    this.controlColor);
        }
        ImageView iv = (ImageView) findViewById(id.norlavan.gendingjawaoffline.R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(id.norlavan.gendingjawaoffline.R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(id.norlavan.gendingjawaoffline.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.controlColor);
        }
        tv = (TextView) findViewById(id.norlavan.gendingjawaoffline.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.controlColor);
        }
        iv = (ImageView) findViewById(id.norlavan.gendingjawaoffline.R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(id.norlavan.gendingjawaoffline.R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(id.norlavan.gendingjawaoffline.R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(id.norlavan.gendingjawaoffline.R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(id.norlavan.gendingjawaoffline.R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.controlColor);
        }
    }

    /**
     * Runs the checks in order: external storage mounted, a playlist, a valid item, not a live
     * stream, and for ringtones a phone. Each failure shows a long toast and stops. On success,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to copy, so its toast names the requested sound
                    // type through getRingtoneTypeName.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(id.norlavan.gendingjawaoffline.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs phone hardware. Notification and alarm sounds are allowed
                    // on devices without telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, id.norlavan.gendingjawaoffline.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.norlavan.gendingjawaoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("id.norlavan.gendingjawaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("id.norlavan.gendingjawaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, id.norlavan.gendingjawaoffline.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, id.norlavan.gendingjawaoffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(id.norlavan.gendingjawaoffline.R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(id.norlavan.gendingjawaoffline.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, hands the playlist to the service, and sends the play action
     * with TRACK_INDEX. With no adapter item or no service, only the index changes. recyclerView
     * must already be set, which onCreate guarantees.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist. A position the adapter does not
        // return an item for therefore starts nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("id.norlavan.gendingjawaoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi's trackTitleView == null test
            // true, so the title is replaced by the service's now-playing text for the new track.
            trackTitleView = null;
            // When the connection is not up yet, the same play intent is used to bind, and
            // onServiceConnected repaints the controls later. Otherwise they are repainted now.
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(id.norlavan.gendingjawaoffline.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager type constants to display strings for toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = id.norlavan.gendingjawaoffline.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = id.norlavan.gendingjawaoffline.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = id.norlavan.gendingjawaoffline.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The text is recorded in statusText even when the view is absent, so later checks against
     * no_track and the saved state still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(id.norlavan.gendingjawaoffline.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a seed playlist with only key, expand mode, saved modes and class name set, passes it
     * to the manager through a static setter, and asks the manager to expand it from the four
     * resource arrays and save the result. The refresh spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio243091_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio243091/playlist_723511_677140_243091";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.mode = getSavedPlaylistMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        // The seed playlist travels through the manager's static setter rather than as an intent
        // extra. PlaylistManagerReceiver later reads the finished playlist back with getPlaylist.
        Audio243091_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.FILES_RES_ID",
                id.norlavan.gendingjawaoffline.R.array.Audio243091_track_files);
        intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.TITLES_RES_ID",
                id.norlavan.gendingjawaoffline.R.array.Audio243091_track_titles);
        intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                id.norlavan.gendingjawaoffline.R.array.Audio243091_track_descriptions);
        intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                id.norlavan.gendingjawaoffline.R.array.Audio243091_track_types);
        intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.FILENAME", "Audio243091_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it. It then scrolls
     * to the row saved by savePlaylistState and, if a service is bound, runs any pending autoplay
     * under the same idle rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    id.norlavan.gendingjawaoffline.R.layout.audio_list_row_audio243091));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            // Update the old adapter with the new playlist.
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row stored by savePlaylistState, or 0 when
            // nothing was stored.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track starts when the service is stopped, or
                // when it is paused on another playlist. The request is consumed whether or not it
                // started.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay pending, there is nothing to clear, so it returns early.
                if (!autoPlayFirst) {
                    return;
                }
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            }
            // Reached after either autoplay branch, so autoPlayFirst is also cleared when an
            // explicit track was requested.
            autoPlayFirst = false;
        }
    }

    /**
     * One preferences file shared by name for the playback modes. getPreferences, used for
     * listIndex, playerState and currentTrack, is private to this activity class instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("id.norlavan.gendingjawaoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is absent. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name. The fallbacks to the
     * playlist, then the service, then OFF apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode: PLAYLIST_MODE, defaulting to SEQUENTIAL, throws on an
     * unknown stored name, and consults the playlist, then the service, only when no preferences
     * object exists.
     */
    private Playlist.PlaylistMode getSavedPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaylistMode mode;
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.mode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences; NO_POSITION, for
     * example in an empty list, becomes 0. With a playlist, it also stores its state name and
     * current index. It is called from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service's playlist is the same playlist as this screen's, whether or not
     * it is playing. AudioServiceReceiver ignores every broadcast unless this holds, and the
     * play/pause, seek and skip handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (Android 6.0), writing system settings needs a separate grant that the user
     * gives in Settings. Before that it is implied, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts an indeterminate ProgressBar into the refresh action. Before the menu exists, it only
     * records the request, so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * The seek bar is looked up if needed and set to 0, and the current time label reads 0:00.
     * Used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(id.norlavan.gendingjawaoffline.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request. Called on expansion
     * success, on expansion error, and in onStop.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Looks the seek bar up again each time. When the service plays this playlist, it sets max and
     * progress, the title, both time labels, the polling loop and the seek listener. Otherwise it
     * disables the bar, shows 0:00, 0:00 and no_track, stops the blink and redraws the rows.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(id.norlavan.gendingjawaoffline.R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Until the player is prepared, duration and position are not read. The bar stays
                // at 0 but enabled, so it becomes usable as soon as a later refresh finds the
                // player prepared.
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, nothing is shown, or
                    // no_track is shown. A title or error message set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(id.norlavan.gendingjawaoffline.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    // -1 means no position, shown as progress 0 and 0:00. The same -1 rule applies
                    // to the duration label below.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is reinstalled on every refresh. Only user drags act on it, and
                // they seek only while the service still plays this playlist; the label follows
                // the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio243091.this.audioService != null) {
                            if (Audio243091.this.isPlayingThisPlaylist()) {
                                Audio243091.this.audioService.seekTo(progress);
                            }
                            Audio243091.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Reached when no service is bound or it plays another list. The controls return to
            // their empty state, and rows are redrawn so no row keeps a playing mark.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(id.norlavan.gendingjawaoffline.R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the current playlist to the manager through its static setter and asks it to write
     * Audio243091_playlist.json. onStop and the PLAYLIST_LOADED handler call it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.action.SAVE", null, this,
                Audio243091_PlaylistManager.class);
        intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.FILENAME", "Audio243091_playlist.json");
        Audio243091_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, because the blinker may have left it hidden. Nothing
     * happens until the label has been looked up.
     */
    private void stopBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedPlaylistMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored. Any other position
     * starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info),
     * and item ids carry the row position, which onContextItemSelected reads back as the track
     * index. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, id.norlavan.gendingjawaoffline.R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries, under a generic header. The
                // handlers then report could-not-get-item.
                menu.setHeaderTitle(id.norlavan.gendingjawaoffline.R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with phone hardware, matching the check
            // in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, id.norlavan.gendingjawaoffline.R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, id.norlavan.gendingjawaoffline.R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, id.norlavan.gendingjawaoffline.R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, id.norlavan.gendingjawaoffline.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(id.norlavan.gendingjawaoffline.R.string.Audio243091_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(id.norlavan.gendingjawaoffline.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now exists and both pending fields are set, the
     * chain continues into the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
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
     * Play re-sends the whole playlist and its current index (0 without a playlist). Prev and next
     * go to the service only when it plays this playlist; otherwise they move the local selection
     * and redraw the rows. The indicator buttons cycle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == id.norlavan.gendingjawaoffline.R.id.play) {
            if (audioService != null) {
                // Play hands over this screen's playlist first, so pressing Play while the service
                // holds another list switches playback to this one.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("id.norlavan.gendingjawaoffline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == id.norlavan.gendingjawaoffline.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == id.norlavan.gendingjawaoffline.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == id.norlavan.gendingjawaoffline.R.id.prev) {
            // When another list is playing, prev only moves this list's selection, so the next
            // Play starts from that track.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, id.norlavan.gendingjawaoffline.R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == id.norlavan.gendingjawaoffline.R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.PlaylistAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, id.norlavan.gendingjawaoffline.R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == id.norlavan.gendingjawaoffline.R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getSavedPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(id.norlavan.gendingjawaoffline.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(id.norlavan.gendingjawaoffline.R.string.audio_shuffle_is_off));
            }
        } else if (viewId == id.norlavan.gendingjawaoffline.R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming the
            // new mode each time.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(id.norlavan.gendingjawaoffline.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(id.norlavan.gendingjawaoffline.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(id.norlavan.gendingjawaoffline.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index. An item id of -1 goes
     * straight to the superclass. Groups 1 to 4 are the sound and share entries built in
     * onCreateContextMenu. Groups 11 to 19 are cache and playback actions. Group 6 opens track
     * info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, skips the switch: it stores the track and opens progress dialog
            // 3, whose onPrepareDialog starts the fetch.
            if (groupId != 6) {
                Intent intent = null;
                boolean positionReset = false;
                // The label lets the inner switch leave both switches with break outer. Those
                // paths, and the plain outer breaks, end at the final return true; only unknown
                // inner groups reach the superclass.
                outer:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Sound actions need two grants in turn: write settings first (always
                            // true below API 23), then storage in requestRingtonePermission. Each
                            // step records the group and track it is waiting on.
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            if (playlist != null) {
                                // The item id is passed to getItem without an isValidIndex check.
                                // A null result is reported as could-not-get-item.
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    String text = buildNowPlayingText(track);
                                    // An empty built text falls back to listening_to with the app
                                    // label, the same fallback used by the options menu share.
                                    String shareText = text.length() == 0
                                            ? getString(id.norlavan.gendingjawaoffline.R.string.listening_to,
                                                    AppInfo.getAppLabel(this, defaultColor))
                                            : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this,
                                            id.norlavan.gendingjawaoffline.R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, id.norlavan.gendingjawaoffline.R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Cases 14 and 15 play the row, then fall through to the analytics calls and
                    // return true. Every break outer path also returns true, through the final
                    // return.
                    default:
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    // Downloads are offered only for cacheable, non-live tracks.
                                    // Other tracks fall to break outer without a message.
                                    if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                                        // A fresh request code keeps this play PendingIntent from
                                        // matching an earlier one with the same action. With flags
                                        // 0, a match would hand back the old PendingIntent,
                                        // carrying the old extras.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = track.title;
                                        // The play intent carries the track index, the player type
                                        // 0, the playlist id, the manager prefix, the title when
                                        // present, and a PendingIntent that starts a load of
                                        // Audio243091_playlist.json.
                                        Intent playIntent = new Intent("id.norlavan.gendingjawaoffline.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("id.norlavan.gendingjawaoffline.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio243091_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("id.norlavan.gendingjawaoffline.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio243091_PlaylistManager.createLoadIntent(this,
                                                "Audio243091_playlist.json");
                                        playIntent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        // This PendingIntent is the autoplay action handed to the
                                        // cache download. getService returns null only in the case
                                        // handled by the toast below.
                                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (pendingPlay != null) {
                                            if (audioCacheService != null) {
                                                // With a bound cache service, the download is
                                                // requested directly with the autoplay
                                                // PendingIntent. Otherwise a DOWNLOAD intent with
                                                // AUTOPLAY true and the same PendingIntent starts
                                                // the cache service.
                                                audioCacheService.download(track.uri, false, true, pendingPlay);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "id.norlavan.gendingjawaoffline.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("id.norlavan.gendingjawaoffline.extra.FROM_URI",
                                                    track.uri);
                                            downloadIntent.putExtra("id.norlavan.gendingjawaoffline.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("id.norlavan.gendingjawaoffline.extra.AUTOPLAY_INTENT",
                                                    pendingPlay);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this,
                                                id.norlavan.gendingjawaoffline.R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            // Plain download without autoplay, through the bound
                                            // service or, failing that, a DOWNLOAD intent with
                                            // AUTOPLAY false.
                                            audioCacheService.download(track.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "id.norlavan.gendingjawaoffline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("id.norlavan.gendingjawaoffline.extra.FROM_URI",
                                                track.uri);
                                        downloadIntent.putExtra("id.norlavan.gendingjawaoffline.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            case 13:
                                // Cancelling needs a bound cache service; without one, nothing is
                                // sent.
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause applies only to the row that is the service's current
                                // track on this same playlist. Before the pause intent, the start
                                // index and resume flag are reset, as in the play paths.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setResumePlayback(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 17:
                                // Stop follows the same rule as pause: only the current track of
                                // this playlist.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setResumePlayback(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 18:
                                // Resets the stored position to 0. For the row now playing on this
                                // list, it seeks the player and resets the cache entry. For any
                                // other row, it resets only the cache entry, and only with a bound
                                // cache service. Rows are redrawn when something was reset.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setResumePlayback(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                                        }
                                        positionReset = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                                        positionReset = true;
                                    }
                                    if (positionReset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        // Deletes through the bound service when possible, or else
                                        // sends a DELETE intent carrying the track uri.
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(track.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "id.norlavan.gendingjawaoffline.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("id.norlavan.gendingjawaoffline.extra.FROM_URI",
                                                track.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls and restores track info and menu flags from the bundle, then reads the
     * autoplay extras. It then starts an asynchronous load for expandable playlists or builds the
     * playlist from resources directly. Finally it loads the ad, records the display rotation and
     * tints the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(id.norlavan.gendingjawaoffline.R.string.Audio243091_activity_title);
        ViewStub stub = (ViewStub) findViewById(id.norlavan.gendingjawaoffline.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(id.norlavan.gendingjawaoffline.R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // A ViewStub inflates only once. When inflation returns null, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(id.norlavan.gendingjawaoffline.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(id.norlavan.gendingjawaoffline.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton iBtn = (ImageButton) findViewById(id.norlavan.gendingjawaoffline.R.id.prev);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }
        iBtn = (ImageButton) findViewById(id.norlavan.gendingjawaoffline.R.id.next);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }
        iBtn = (ImageButton) findViewById(id.norlavan.gendingjawaoffline.R.id.indicator_shuffle);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }
        iBtn = (ImageButton) findViewById(id.norlavan.gendingjawaoffline.R.id.indicator_repeat);
        if (iBtn != null) {
            iBtn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(id.norlavan.gendingjawaoffline.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks defaultColor as unread, so the color is fetched only when no earlier value
        // exists.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }
        boolean haveInternalTrackInfo;
        // These keys must match those written in onSaveInstanceState, including the LastBad7Html
        // spelling.
        if (savedInstanceState != null) {
            haveInternalTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveInternalTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending fetch counts as track info in progress, like a showing dialog.
            // This changes the max age passed to loadPlaylist below.
            if (trackInfoItem != null) {
                haveInternalTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before any service binds, so the bar does not
            // flash no_track after a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            haveInternalTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay is allowed only on a fresh launch: not after recreation, and not when opened
        // from the notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // When the manager is already loading, no second load starts; the pending broadcast will
        // deliver the playlist to PlaylistManagerReceiver.
        if (!Audio243091_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    id.norlavan.gendingjawaoffline.R.array.Audio243091_track_types,
                    id.norlavan.gendingjawaoffline.R.array.Audio243091_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A cached playlist up to a day old is accepted normally. 0 is
                // passed instead while track info was showing or being fetched.
                loadPlaylist(!showingTrackInfo && !haveInternalTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved modes, so the adapter is set at once without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio243091/playlist_723511_677140_243091";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        id.norlavan.gendingjawaoffline.R.array.Audio243091_track_files,
                        id.norlavan.gendingjawaoffline.R.array.Audio243091_track_titles,
                        id.norlavan.gendingjawaoffline.R.array.Audio243091_track_descriptions,
                        id.norlavan.gendingjawaoffline.R.array.Audio243091_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.mode = getSavedPlaylistMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start during a load, the flags are derived again here. After recreation
            // they came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        id.norlavan.gendingjawaoffline.R.array.Audio243091_track_types,
                        id.norlavan.gendingjawaoffline.R.array.Audio243091_track_files);
            }
            // An expansion already running shows its spinner again, deferred until the menu exists
            // if needed.
            if (Audio243091_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(id.norlavan.gendingjawaoffline.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is stored once at creation.
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive colors from the toolbar theme. onToolbarSwatchReady
        // repeats this with the swatch's text color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view with an OK button. Dialog 3 is an indeterminate progress
     * dialog shown while metadata is fetched; its start happens in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(id.norlavan.gendingjawaoffline.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing state unless the listeners
                                // have been turned off.
                                if (Audio243091.this.trackInfoDialogListenersEnabled) {
                                    Audio243091.this.showingTrackInfo = false;
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (Audio243091.this.trackInfoDialogListenersEnabled) {
                                    Audio243091.this.showingTrackInfo = false;
                                }
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(id.norlavan.gendingjawaoffline.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog interrupts the task and drops both the
                        // item and the dialog, so a recreated activity does not restart the fetch.
                        if (Audio243091.this.trackInfoTask != null) {
                            Audio243091.this.trackInfoTask.cancel(true);
                            Audio243091.this.trackInfoTask = null;
                            Audio243091.this.trackInfoItem = null;
                            Audio243091.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Share is pinned to the toolbar, or removed when disabled. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is applied now
     * that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(id.norlavan.gendingjawaoffline.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(id.norlavan.gendingjawaoffline.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(id.norlavan.gendingjawaoffline.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(id.norlavan.gendingjawaoffline.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(id.norlavan.gendingjawaoffline.R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(id.norlavan.gendingjawaoffline.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(id.norlavan.gendingjawaoffline.R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the service reference. The service connections
     * and receivers were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Every handled item reports true except the two shuffle entries, which report false, so those
     * also reach super.onOptionsItemSelected after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case id.norlavan.gendingjawaoffline.R.id.goto_current_track:
                Toast.makeText(this, id.norlavan.gendingjawaoffline.R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case id.norlavan.gendingjawaoffline.R.id.refresh:
                // The scroll position is saved before expansion, so refreshPlaylistAdapter can
                // scroll back when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case id.norlavan.gendingjawaoffline.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case id.norlavan.gendingjawaoffline.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case id.norlavan.gendingjawaoffline.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            // Prefers the prepared service's now-playing text plus a shareable uri, even when the
            // service plays another screen's list. Without a prepared player, it uses this
            // playlist's current item. An empty result falls back to the app label.
            case id.norlavan.gendingjawaoffline.R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String status = audioService.getNowPlayingText();
                    // A no_track status adds nothing to the share text.
                    if (status != null && status.length() > 0
                            && !status.equals(getString(id.norlavan.gendingjawaoffline.R.string.no_track))) {
                        nowPlayingText = getString(id.norlavan.gendingjawaoffline.R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(id.norlavan.gendingjawaoffline.R.string.listening_to,
                                AppInfo.getAppLabel(this, defaultColor))
                        : nowPlayingText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case id.norlavan.gendingjawaoffline.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case id.norlavan.gendingjawaoffline.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            case id.norlavan.gendingjawaoffline.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row and player state are saved on every pause, so refreshPlaylistAdapter and
        // a later launch can restore them.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, writes the stored fields into the view; artist, album, year, stream info and
     * description each show their heading and divider only when non-empty. For dialog 3, starts
     * the matching metadata task for trackInfoItem, or removes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // The view is filled only while showingTrackInfo is set, so a dialog built before its
            // data arrives keeps the inflated layout's defaults.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank header.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(id.norlavan.gendingjawaoffline.R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.artist_heading);
                View line = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.album_heading);
                line = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.year_heading);
                line = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.description_heading);
                line = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(id.norlavan.gendingjawaoffline.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; scrollTo on a view not yet laid out would be
                            // limited to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio243091.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            final AudioItem track = this.trackInfoItem;
            if (track != null) {
                // Live streams fetch stream metadata through Audio243091_StreamInfoListener. The
                // URL in lastBadHtml skips the fetch and goes straight to showTrackInfo with empty
                // metadata.
                if (track.source.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio243091_StreamInfoListener(this, track));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamMetadata.empty());
                    return;
                }
                // Receiver for file tags. It clears the pending state at once, then posts the
                // dialog swap to the main thread, preferring the tag title over the playlist title
                // when the tag title is non-empty.
                TrackInfoReceiver trackReceiver = new TrackInfoReceiver() {
                    @Override
                    public final void onTrackInfoReceived(final String title, final String album,
                            final String artist, final String year) {
                        Audio243091.this.trackInfoTask = null;
                        Audio243091.this.trackInfoItem = null;
                        if (Audio243091.this.handler != null) {
                            Audio243091.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio243091.this.removeDialog(3);
                                    Audio243091.this.trackInfoTitle = title != null && title.length() > 0
                                            ? title : track.title;
                                    Audio243091.this.trackInfoAlbum = album;
                                    Audio243091.this.trackInfoArtist = artist;
                                    Audio243091.this.trackInfoYear = year;
                                    Audio243091.this.trackInfoShoutcast = "";
                                    Audio243091.this.trackInfoDescription = track.description;
                                    Audio243091.this.trackInfoScrollY = 0;
                                    Audio243091.this.showingTrackInfo = true;
                                    Audio243091.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened with an AssetFileDescriptor under the playlist folder.
                // Example: folder audio and uri a.mp3 give audio/a.mp3, and an empty or null
                // folder gives just a.mp3. If openFd fails, the dialog falls back to the
                // stream-style view with empty metadata.
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(trackReceiver);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio243091.this.showTrackInfo(track, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other source is read from its uri by a TrackInfoFetchTask, whose result
                // comes back through the same receiver.
                TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(trackReceiver);
                trackInfoTask = fetchTask;
                fetchTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending item, the progress dialog is removed in a posted runnable, so the
            // removal happens after showDialog has finished with it.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio243091.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries that match the saved modes before the menu opens. A repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(id.norlavan.gendingjawaoffline.R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(getSavedPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? id.norlavan.gendingjawaoffline.R.id.shuffle_mode_off
                        : id.norlavan.gendingjawaoffline.R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(id.norlavan.gendingjawaoffline.R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int modeItemId = id.norlavan.gendingjawaoffline.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItemId = id.norlavan.gendingjawaoffline.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = id.norlavan.gendingjawaoffline.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the pending groups used as request codes by requestRingtonePermission. A
     * grant sets the matching sound for pendingTrackIndex, and a denial sets nothing. The pending
     * state is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A result counts only when the first permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, a restart re-syncs with the manager. An EXPANDED status runs the
     * expansion again, and a SAVED status reloads the file with a one-day limit; other statuses do
     * nothing. Non-expandable playlists skip all of this, including the ad refresh.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio243091_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains a non-configuration instance across a configuration
        // change. onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live view and
     * saved only while dialog 2 is showing, so in every other case onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch item is saved so the restored activity can see that track info was being
        // fetched.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(id.norlavan.gendingjawaoffline.R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once with a START intent, guarded by serviceBound and
     * bindingService, and binds the cache service on every start. Each local receiver is
     * registered unless it already exists. The controls are then repainted from whatever service
     * state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("id.norlavan.gendingjawaoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is unconditional and matched by the unconditional unbind in onStop. Each
        // connect starts a CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // Only the service's state, text, position, track and error broadcasts are received,
            // and only through LocalBroadcastManager, so other apps' broadcasts cannot reach these
            // receivers.
            IntentFilter iFilter = new IntentFilter("id.norlavan.gendingjawaoffline.broadcast.STATE_CHANGED");
            iFilter.addAction("id.norlavan.gendingjawaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("id.norlavan.gendingjawaoffline.broadcast.POSITION_CHANGED");
            iFilter.addAction("id.norlavan.gendingjawaoffline.broadcast.TRACK_CHANGED");
            iFilter.addAction("id.norlavan.gendingjawaoffline.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("id.norlavan.gendingjawaoffline.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("id.norlavan.gendingjawaoffline.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
        }
        // Repaints at once. Before the bind completes, this shows the empty no_track state, and
        // onServiceConnected repaints again.
        refreshPlaybackUi();
    }

    /**
     * Mirror of onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services and unregisters the receivers. Cached views are
     * dropped so the next onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio243091_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The audio service is unbound only when the connection came up. Both flags are then
        // reset, so onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingService = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Any spinner is removed. A running expansion shows it again through isExpanding when the
        // activity is recreated.
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background as it is, but the controls are still tinted
     * with textColor, or with theme-derived colors when textColor is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(id.norlavan.gendingjawaoffline.R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(id.norlavan.gendingjawaoffline.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces this screen's list,
     * gets the saved modes, is reconciled with the service and shown. NOT_LOADED starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list, before playlist is replaced. It is true when a
                // service is bound and holds no list or the same list. Example: a service on
                // another screen's list gives false, so that list stays installed.
                boolean serviceHasPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();
                // The manager delivers the playlist through a static getter. A null result leaves
                // the screen unchanged but still returns.
                Playlist loadedPlaylist = Audio243091_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;
                    applyPlaylistBinding(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded list is saved again right away. An expanded list is not, because
                    // the expand request already asked the manager to save.
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Repaints after the swap and resumes the blink when this list's track is
                    // paused, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();
                Playlist loadedPlaylist = Audio243091_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;
                    applyPlaylistBinding(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner goes away even when no playlist came back.
                hideRefreshProgress();
                return;
            }
            if ("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another list. STATE_CHANGED updates buttons,
     * blink, title and rows for the new state. POSITION_CHANGED moves the bar.
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("id.norlavan.gendingjawaoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("id.norlavan.gendingjawaoffline.extra.STATE");
                // The STATE extra must name an AudioService.State. valueOf throws on an unknown
                // name, and also on a missing one.
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows pause at once, with the bar at 0 and the new title, before
                    // the player reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        // On stop, the title is blanked unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(id.norlavan.gendingjawaoffline.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing repaints everything, which also starts the once-a-second
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the playing mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("id.norlavan.gendingjawaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int newProgress = intent.getIntExtra("id.norlavan.gendingjawaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newProgress);
                    setCurrentTimeText(TimeFormat.format(newProgress));
                }
                return;
            }
            if ("id.norlavan.gendingjawaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("id.norlavan.gendingjawaoffline.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // A non-empty title that arrives while stopped is replaced by an empty title
                    // unless no_track is showing. An empty or missing title shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(id.norlavan.gendingjawaoffline.R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(id.norlavan.gendingjawaoffline.R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            if ("id.norlavan.gendingjawaoffline.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("id.norlavan.gendingjawaoffline.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache state of every track in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute(). doInBackground reads its playlist and both
         * services from a background thread, and onPostExecute uses its recyclerView on the main
         * thread.
         */
        Audio243091 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returned to onPostExecute, so rows are redrawn only when some cache entry changed.
            boolean someChange = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a policy change during the loop takes effect on the next
                // sync.
                boolean cacheEnabled = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, curTrack is AudioItem.empty(), so no
                    // row counts as current and no status is copied from the player.
                    AudioItem curTrack = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled() is checked on each pass, so onStop's cancel ends the loop at
                    // the next row.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            boolean trackIsCurrent = track.isSameTrack(curTrack);
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem ci = activity.audioCacheService.getItem(path);
                                // A stored entry whose file is gone, or with caching disabled, is
                                // marked not downloaded. A DOWNLOADED entry that is not marked
                                // stored becomes stored if its file exists, or NONE if it does
                                // not.
                                if (ci.stored) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        someChange = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.Status.NONE);
                                    }
                                    someChange = true;
                                }
                                // The status used below is the one read before the updates above,
                                // so a row reset in this pass is still compared by its old status.
                                CacheItem.Status status = ci.status;
                                // Queued rows start downloading only when auto-download is on and
                                // the track is cacheable and not live. A PLAYING or STREAMING row
                                // that is no longer the service's current track becomes STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!serviceHasPlaylist || !trackIsCurrent)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.Status.STOPPED);
                                    someChange = true;
                                }
                            }
                            // The current row's status mirrors the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. In any other player state,
                            // the row keeps its status.
                            if (serviceHasPlaylist && trackIsCurrent) {
                                CacheItem.Status playerStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(path, playerStatus);
                                someChange = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the stored/downloaded consistency checks
                    // run, with the same rules as above.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            if (activity.audioCacheService.contains(path)) {
                                CacheItem ci = activity.audioCacheService.getItem(path);
                                if (ci.stored) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(path, false);
                                } else {
                                    if (ci.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.Status.NONE);
                                    }
                                }
                                someChange = true;
                            }
                        }
                    }
                }
            }
            return someChange;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed, and the list view
            // still exists.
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
