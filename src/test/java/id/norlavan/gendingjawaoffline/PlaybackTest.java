package id.norlavan.gendingjawaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs of issue 3: the screens play their tracks through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest {
    private static final String P = "id.norlavan.gendingjawaoffline.";
    private static final List<Intent> broadcasts = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioService service;

    @Before
    public void setUp() {
        Host.install();
        broadcasts.clear();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        service = Host.service(AudioService.class);
    }

    /** The broadcast manager outlives a test: the screens' receivers and this one are removed. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        service.onDestroy();
    }

    /**
     * Jobs 1, 2, 7: a fresh screen plays its first track unless another list plays; a tapped row
     * plays that track on either screen.
     */
    @Test
    public void tapPlaysTheTrackOnBothScreens() {
        Activity first = open(Audio243091.class, null);
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "Gending 1", "Playing"), events());
        Activity second = open(Audio243114.class, null);
        assertEquals(Arrays.asList(), events());
        for (Activity activity : Arrays.asList(first, second)) {
            tap(activity, 2);
            String title = rowTitle(activity, 2);
            assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", title, "Playing"), events());
            assertEquals(title, service.getCurrentItem().title);
            assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
            assertEquals(2000, service.getDuration());
            assertEquals(title, text(activity, R.id.track_title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        }
        assertEquals("Gending 6", service.getCurrentItem().title);
    }

    /** Job 3: pause, play, seek, next, previous, stop and the labels that follow them. */
    @Test
    public void controlsFollowThePlayer() {
        Activity activity = open(Audio243114.class, null);
        events();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        advance(1000);
        assertEquals(2000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01 0:02", text(activity, R.id.time_current) + " " + text(activity, R.id.time_total));
        int position = service.getPosition();
        click(activity, R.id.pause);
        assertEquals(Arrays.asList("Paused"), events());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(position, service.getPosition());
        click(activity, R.id.play);
        assertEquals(Arrays.asList("Playing"), events());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.idle();
        assertEquals(1500, broadcasts.get(0).getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(1500, service.getPosition());
        click(activity, R.id.next);
        assertEquals("Gending 5", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Gending 7", service.getCurrentItem().title);
        events();
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.runStartedServices();
        assertEquals(Arrays.asList("Stopped"), events());
        assertTrue(service.isStopped());
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertEquals("Gending 7", service.getCurrentItem().title);
        // While the service plays another screen's list, next and previous move this list only.
        open(Audio243091.class, null);
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals("Gending 1", service.getCurrentItem().title);
        assertTrue(list(activity).getChildAt(1).isActivated());
    }

    /** Job 4: the track that follows the end of a track, per repeat and shuffle mode. */
    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        Activity activity = open(Audio243091.class, null);
        tap(activity, 2);
        advance(2000);
        assertTrue(service.isStopped());
        click(activity, R.id.indicator_repeat);
        tap(activity, 1);
        advance(2000);
        assertEquals("Gending 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(activity, R.id.indicator_repeat);
        tap(activity, 2);
        advance(2000);
        assertEquals("Gending 1", service.getCurrentItem().title);
        click(activity, R.id.indicator_shuffle);
        tap(activity, 0);
        Playlist playlist = service.getPlaylist();
        List<Integer> order = new ArrayList<>();
        while (order.isEmpty() || order.equals(Arrays.asList(1, 2, 0))) {
            click(activity, R.id.indicator_shuffle);
            click(activity, R.id.indicator_shuffle);
            order.clear();
            for (int i = 0; i < 3; i++) {
                playlist.next(Playlist.PlaylistAdvance.MANUAL);
                order.add(playlist.getCurrentIndex());
            }
        }
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            advance(2000);
            played.add(playlist.indexOf(service.getCurrentItem()));
        }
        assertEquals(order, played);
    }

    /** Job 5: the foreground notification shows the track and opens the playing screen. */
    @Test
    public void notificationOpensThePlayingScreen() {
        open(Audio243114.class, null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Gending 4", shadowOf(notification).getContentText());
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio243114.class.getName(), content.getComponent().getClassName());
        events();
        Activity reopened = open(Audio243114.class, content);
        assertEquals(Arrays.asList(), events());
        assertEquals("Gending 4", text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
        click(reopened, R.id.pause);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Job 6: a play intent for a list the service does not hold waits for its load. */
    @Test
    public void playIntentForAnotherListWaitsForItsLoad() {
        open(Audio243114.class, null);
        String id = service.getPlaylist().id;
        Activity other = open(Audio243091.class, null);
        service.onStartCommand(playIntent(id, 2), 0, 0);
        tap(other, 1);
        assertEquals("Gending 2", service.getCurrentItem().title);
        service.onStartCommand(playIntent(id, 2), 0, 0);
        Host.runStartedServices();
        assertEquals("Gending 6", service.getCurrentItem().title);
        assertEquals(id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
    }

    /** Error path: a source that fails gives the ERROR broadcast and its message in the title line. */
    @Test
    public void failingSourceShowsTheError() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        Activity activity = open(Audio243091.class, null);
        advance(100);
        assertEquals("Unable to play Gending 1", text(activity, R.id.track_title));
        assertTrue(service.isStopped());
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(activity, 1);
        assertEquals("Unable to play Gending 2", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private static Intent playIntent(String playlistId, int index) {
        Context context = RuntimeEnvironment.getApplication();
        Intent load = Audio243114_PlaylistManager.createLoadIntent(context, "Audio243114_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", index);
        play.putExtra(P + "extra.PLAYLIST_ID", playlistId);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        return play;
    }

    private Activity open(Class<? extends Activity> screen, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        Host.runStartedServices();
        return controller.get();
    }

    private static RecyclerView list(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return activity.findViewById(R.id.recycler);
    }

    private static String rowTitle(Activity activity, int row) {
        return ((TextView) list(activity).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private static void tap(Activity activity, int row) {
        list(activity).getChildAt(row).performClick();
        Host.runStartedServices();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.runStartedServices();
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The recorded broadcasts as their state, now-playing text or short action name; clears them. */
    private static List<String> events() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            String state = intent.getStringExtra(P + "extra.STATE");
            result.add(state != null ? state : text != null ? text : intent.getAction().substring(P.length() + 10));
        }
        broadcasts.clear();
        return result;
    }
}
