/*
 * Drives one MediaPlayer from a single current playlist. Actions from onStartCommand reach play,
 * pause, stop or a playlist step. play resets the player, picks an asset or URI source and
 * prepares it asynchronously; after that, onPrepared starts the track, and onCompletion or onError
 * either move on or end the run through fail and stop. setState is the single place that records
 * the state on the service and the playlist, broadcasts it and moves the service in or out of the
 * foreground. A start for a playlist not yet held is parked in pendingPlaylistId and startIndex
 * until the static onPlaylistLoaded, reached through instance, posts it back onto the main thread.
 */
package id.norlavan.gendingjawaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist through a MediaPlayer. The screens bind to it for queries and
 * send it play, pause, stop, previous and next actions; every change is reported by local
 * broadcast. While a track is preparing or playing the service runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * play moves Stopped to Preparing, onPrepared moves Preparing to Playing, pause and resume
     * switch between Playing and Paused, and stop moves any state to Stopped; setState copies each
     * onto the playlist too.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "id.norlavan.gendingjawaoffline.";
    /**
     * onStartCommand dispatches on these actions; the public getters below return them so callers
     * can build their start intents.
     */
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Every broadcast goes through newBroadcast, so it carries CATEGORY_DEFAULT, and it is sent
     * only within the app by LocalBroadcastManager.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * An absent or -1 value means the playlist's current index, or 0 for a start that waits for
     * its playlist.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    /**
     * setState always puts 0 here.
     */
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * startForeground and notify share this one id, so the paused notification replaces the
     * foreground one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The created service, so the managers' static hooks can reach it. Null when none runs. */
    private static volatile AudioService instance;

    /**
     * Screen class names by playlist id. A playlist handed in without a className (a copy made
     * from one without it) takes the one remembered here as its notification target.
     */
    private static final Map<String, String> ownerClassNames = new ConcurrentHashMap<>();

    /** Index played once a pending start gets its playlist (see onPlaylistLoaded). */
    public int startIndex = 0;

    /**
     * Bound to the main looper, so onPlaylistLoaded, which runs on a worker thread, can move its
     * deferred start onto the thread where onStartCommand runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset or release; getPosition, getDuration, seekTo
     * and resume check it because a MediaPlayer that is not prepared cannot seek or report a
     * duration.
     */
    private boolean prepared = false;
    /**
     * Starts as Stopped; setState is the only writer.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    // The playlist currentItem was taken from: two lists may hold the same uri in other folders.
    private Playlist currentPlaylist;
    /**
     * Fallback for getRepeatMode while no playlist is set; setRepeatMode writes both this and the
     * playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    // A play request waits for the playlist with this id to be loaded.
    private boolean resumePlayback = false;
    private String pendingPlaylistId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any static hook can reach the service, and cleared in onDestroy only while it
        // still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this service; a bound service outlives stopSelf
        // until its last client unbinds.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, so nothing below matches and nothing changes.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayAction(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() moves the playlist's index, and play restarts from the beginning of
            // whatever track it lands on.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When next(MANUAL) returns false nothing happens, and the current track keeps its
            // state.
            if (playlist != null && playlist.next(Playlist.PlaylistAdvance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the system kills the process, the service is not recreated, so playback does not
        // resume on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Keeps a newer service that was already created from being cleared.
        if (instance == this) {
            instance = null;
        }
        // Drops deferred starts posted by onPlaylistLoaded, which would otherwise run against this
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A play request for another playlist than the one held waits for that playlist: the load
     * intent it carries is sent and onPlaylistLoaded finishes the start. Without a new index a
     * paused player resumes; the track already playing or preparing is not restarted.
     */
    private void onPlayAction(Intent intent) {
        boolean hasIndex = intent.hasExtra(EXTRA_TRACK_INDEX);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // An id other than the held playlist's, or any id while none is held, defers the start;
        // for example, with no playlist and id b, b is parked with startIndex 0 when no index
        // came.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // An absent or -1 index becomes 0.
            startIndex = Math.max(index, 0);
            pendingPlaylistId = playlistId;
            // onPlaylistLoaded acts only while this is true and the loaded id equals
            // pendingPlaylistId.
            resumePlayback = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the start still waits, and it runs if another caller reports
            // that playlist as loaded.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "Playlist load intent cancelled", e);
                }
            }
            return;
        }
        // There is no playlist id and none is held, so there is nothing to play.
        if (playlist == null) {
            return;
        }
        if (!hasIndex || index == -1) {
            // A negative current index falls back to 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The check compares the playlist and item that play last used, not indexes.
        boolean sameTrack = playlist.isSamePlaylist(currentPlaylist)
                && AudioItem.areSame(playlist.getItem(index), currentItem);
        // Trace: Paused on this track resumes; Playing or Preparing on it does nothing; another
        // track, or Stopped, goes to play. Paused with another index also goes to play, which
        // resets the player.
        if (state == State.Paused && sameTrack) {
            resume();
        } else if (!sameTrack || state == State.Stopped) {
            play(index);
        }
    }

    /** Prepares the playlist's track at index; the player starts once it is prepared. */
    private void play(int index) {
        // An out-of-range index ends playback and the started service instead of leaving an old
        // track loaded.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // currentItem and currentPlaylist are set before any broadcast, so listeners and the
        // notification already see the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        currentPlaylist = playlist;
        // Cleared before reset, so position queries stop touching the player while it is prepared
        // again.
        prepared = false;
        // The player is created once and reused: reset returns it to the idle state, in which
        // setDataSource may be called again, and the listeners stay registered.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Order: TRACK_CHANGED, then Preparing with its foreground notification, then the
        // now-playing text; a failure below follows them with Stopped and ERROR.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder gending and uri a.mp3 give gending/a.mp3; a null or empty folder
                // uses the uri alone.
                String path = folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri;
                // openFd works only for assets stored uncompressed; for any other asset it throws
                // an IOException, which ends in fail.
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    // The descriptor is for the whole package file, so the start offset and length
                    // select the asset inside it.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                // Any other uri goes to the player as a path or URL string.
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later without blocking this thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot play " + currentItem.uri, e);
            fail();
        }
    }

    private void resume() {
        if (state == State.Paused && prepared) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        // A pause while Preparing is ignored, and the track still starts once it is prepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    /** Also cancels a start that waits for its playlist. */
    private void stop() {
        // Cancels a parked start first, so a load that finishes afterwards does not restart
        // playback.
        setResumePlayback(false);
        releasePlayer();
        setState(State.Stopped);
        // The service lives on while clients are still bound; only the started part ends here.
        stopSelf();
    }

    /** Stops first, so the screens show the error message after the Stopped state clears the title. */
    private void fail() {
        // Example: an empty title and uri x.mp3 give the message Unable to play x.mp3; with no
        // current item the name is empty.
        String name = currentItem == null ? "" : currentItem.title != null && !currentItem.title.isEmpty()
                ? currentItem.title : currentItem.uri;
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + name);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        // Cleared before release, so nothing treats the released player as prepared.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start, so position queries are valid as soon as Playing is broadcast.
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    /** The next track follows the playlist's order and repeat mode; at the end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A false return ends the run through stop, which also stops the started service.
        if (playlist != null && playlist.next(Playlist.PlaylistAdvance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which could start the next track after fail has stopped.
        return true;
    }

    /** Sets the state on the service and its playlist, broadcasts it and updates the notification. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist object carries the state too, so anything holding it reads the same
            // value.
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
        if (newState == State.Preparing || newState == State.Playing) {
            // Calling startForeground again for Preparing and then Playing only updates the same
            // notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Paused) {
            // Leaves the foreground but keeps the notification, now dismissable.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            // Stopped removes the notification together with the foreground state.
            stopForeground(true);
        }
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Shows the now-playing text; a tap opens the playlist's screen. */
    private Notification buildNotification() {
        // Falls back to the app name when the playlist has no title.
        String title = playlist != null && playlist.title != null && !playlist.title.isEmpty()
                ? playlist.title : getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(getNowPlayingText())
                .setOngoing(state != State.Paused);
        // Without a className, tapping the notification opens nothing.
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.className);
            // The opened screen gets fromNotification set to true.
            open.putExtra("fromNotification", true);
            // SINGLE_TOP reuses the screen when it is already on top instead of stacking a copy.
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for the same screen
            // and replaces its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /**
     * Callers use these to build the intents they start this service with.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The same playlist (same id) keeps playing and takes the service's state; another one only
     * replaces the reference until the next play action. A playlist without className takes the
     * one remembered for its id.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Null also replaces the reference; the player keeps its track, and its completion then
        // stops playback.
        Playlist oldPlaylist = playlist;
        playlist = newPlaylist;
        if (newPlaylist == null || newPlaylist == oldPlaylist) {
            return;
        }
        if (newPlaylist.id != null) {
            // Trace: an id without a className reads the remembered one, which may be null; an id
            // with a className stores it for later copies.
            if (newPlaylist.className == null) {
                newPlaylist.className = ownerClassNames.get(newPlaylist.id);
            } else {
                ownerClassNames.put(newPlaylist.id, newPlaylist.className);
            }
        }
        // A same playlist takes the running state, for example Playing, while a different one only
        // marks the old object Stopped; the player is not touched either way.
        if (newPlaylist.isSamePlaylist(oldPlaylist)) {
            newPlaylist.state = state;
        } else if (oldPlaylist != null) {
            oldPlaylist.state = State.Stopped;
        }
    }

    /** False cancels a start that waits for its playlist to be loaded. */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
        if (!resume) {
            pendingPlaylistId = null;
        }
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is prepared or the player does not know it. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is prepared, so position and duration are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track is played from a URL, not from the bundled assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The track the player holds, null before any track was started. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player; an
            // unprepared player skips both the seek and the broadcast.
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is stored on both, so it survives while no playlist is set and applies to the
        // one held.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // SEQUENTIAL while no playlist is set.
        return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist managers on their worker thread once a playlist was read from its
     * file. A start that waits for this playlist plays startIndex on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once, so the runnable targets the service seen now even if the field
        // changes.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // Posting moves both the check and the start onto the main thread, with the rest of the
        // player code.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The check is made when the runnable runs, so a stop or another play request in
                // between cancels or redirects this start.
                if (service.resumePlayback && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    // Cleared first, so a second load of the same id does not start playback
                    // again.
                    service.setResumePlayback(false);
                    service.setPlaylist(loaded);
                    service.play(service.startIndex);
                    service.startIndex = 0;
                }
            }
        });
    }

    /**
     * Called by the playlist managers with the expanded playlist. Its screen class is remembered,
     * and a start that waits for it plays as after a load.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        if (expanded != null && expanded.id != null && expanded.className != null) {
            // Stored even when no start waits, so later copies of this playlist without a
            // className still open its screen.
            ownerClassNames.put(expanded.id, expanded.className);
        }
        onPlaylistLoaded(expanded);
    }
}
