/*
 * Drives whole playback flows through the two audio screens and the AudioService instance that
 * Host hands out. Tests open screens, tap rows, press controls and advance the main looper's clock
 * so the shadow media players prepare, play and finish their 2000 ms tracks. A receiver registered
 * in setUp collects the service's local broadcasts, and events turns them into short strings so a
 * test can assert the exact sequence since its last call. The first screen's rows are Gending 1 to
 * 3 and the second's Gending 4 to 7, as the titles asserted below show.
 */
package id.norlavan.gendingjawaoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of every action and extra name the service uses; events strips it back off.
     */
    private static final String P = "id.norlavan.gendingjawaoffline.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * The same instance the screens are bound to, so its state reflects what they did.
     */
    private AudioService service;

    @Before
    public void setUp() {
        Host.install();
        service = Host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" ")) {
            filter.addAction(P + "broadcast." + action);
        }
        // Without DEFAULT in the filter, broadcasts carrying that category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
    }

    // The broadcast manager outlives the test: its receivers, the screens' too, go.
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop();
        }
    }

    /** Jobs 1, 2, 7: a new screen plays track 1 unless another list plays; a tap plays the row. */
    @Test
    public void tapPlaysTheTrackOnBothScreens() {
        Activity first = open(Audio243091.class, null);
        // With nothing else playing, the first screen autoplays row 0. The events are the track
        // change, Preparing, the now-playing text, then Playing.
        assertEquals(asList("TRACK_CHANGED", "Preparing", "Gending 1", "Playing"), events());
        Activity second = open(Audio243114.class, null);
        // The service already plays the first list, so the second screen starts nothing and no
        // events arrive.
        assertEquals(asList(), events());
        for (Activity activity : asList(first, second)) {
            tap(activity, 2);
            String title = activity == first ? "Gending 3" : "Gending 6";
            assertEquals(asList("TRACK_CHANGED", "Preparing", title, "Playing"), events());
            // Row tracks are not streams, so the service is prepared and playing but not
            // streaming.
            assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
            assertEquals(title, text(activity, R.id.track_title));
            assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
        }
        // Screens opened later, their lists already there, leave the playing track alone.
        open(Audio243091.class, null);
        open(Audio243114.class, null);
        assertEquals(asList(), events());
    }

    /** Job 3: the controls and what they show. */
    @Test
    public void controlsFollowThePlayer() {
        Activity activity = open(Audio243114.class, null);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        advance(1000);
        // The maximum comes from the 2000 ms duration that Host gives every source; after one
        // second the progress is at least 1000.
        assertEquals(2000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        // Times show as m:ss, so 1000 ms is 0:01 and 2000 ms is 0:02.
        assertEquals("0:01 0:02", text(activity, R.id.time_current) + " " + text(activity, R.id.time_total));
        int position = service.getPosition();
        // Drops the events so far so that only the pause's event is counted next.
        events();
        click(activity, R.id.pause);
        assertEquals(asList("Paused"), events());
        assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
        advance(500);
        // While paused, the current time is hidden after 500 ms and the position does not move.
        assertFalse(shown(activity, R.id.time_current));
        assertEquals(position, service.getPosition());
        click(activity, R.id.play);
        assertEquals(asList("Playing"), events());
        // Calling the listener with fromUser true stands for a drag. The idle delivers the seek
        // broadcast, which is the first one recorded, with SEEK_POSITION 1500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.idle();
        assertEquals(1500, broadcasts.get(0).getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(1500, service.getPosition());
        // From Gending 4, next gives Gending 5. Two prev steps then reach Gending 7, so stepping
        // back past the first row wraps to the last.
        click(activity, R.id.next);
        assertEquals("Gending 5", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Gending 7", service.getCurrentItem().title);
        click(activity, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.play));
        // While the service plays another screen's list, next moves this list only.
        open(Audio243091.class, null);
        click(activity, R.id.next);
        click(activity, R.id.next);
        assertEquals("Gending 1", service.getCurrentItem().title);
        assertTrue(list(activity).getChildAt(1).isActivated());
    }

    /** Job 4: the track after a track's end, per repeat mode and shuffled order. */
    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        Activity activity = open(Audio243091.class, null);
        tap(activity, 2);
        // Repeat starts off, so the end of the last row stops the service.
        advance(2000);
        assertTrue(service.isStopped());
        // The first click sets ONE_TRACK, so Gending 2 plays again after it ends.
        click(activity, R.id.indicator_repeat);
        tap(activity, 1);
        advance(2000);
        assertEquals("Gending 2", service.getCurrentItem().title);
        // The second click sets ALL_TRACKS, so the end of the last row wraps to Gending 1.
        click(activity, R.id.indicator_repeat);
        tap(activity, 2);
        advance(2000);
        assertEquals("Gending 1", service.getCurrentItem().title);
        click(activity, R.id.indicator_shuffle);
        tap(activity, 0);
        Playlist playlist = service.getPlaylist();
        String order = "";
        // "120" is what three nexts from row 0 give in list order: 1, 2, then the wrap to 0.
        // Toggling shuffle off and on reshuffles until the order differs, and the empty start
        // forces at least one round.
        while (order.isEmpty() || order.equals("120")) { // reshuffled until not the list order
            click(activity, R.id.indicator_shuffle);
            click(activity, R.id.indicator_shuffle);
            order = "";
            for (int i = 0; i < 3; i++) {
                playlist.next(Playlist.PlaylistAdvance.MANUAL);
                order += playlist.getCurrentIndex();
            }
        }
        String played = "";
        // Each advance covers one 2000 ms track; the three track ends must play the same cycle the
        // manual walk found.
        for (int i = 0; i < 3; i++) {
            advance(2000);
            played += playlist.indexOf(service.getCurrentItem());
        }
        assertEquals(order, played);
    }

    /** Job 5 (and AutoPlayTrack): the notification shows the track, opens the expanded list's screen. */
    @Test
    public void notificationOpensThePlayingScreen() {
        open(Audio243114.class, new Intent().putExtra("AutoPlayTrack", 1));
        // AutoPlayTrack 1 plays row 1, Gending 5, in the foreground, and the notification shows
        // its title.
        var notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Gending 5", shadowOf(notification).getContentText());
        // The content intent opens the list's own screen, flagged fromNotification so the screen
        // plays nothing by itself.
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio243114.class.getName(), content.getComponent().getClassName());
        assertTrue(content.getBooleanExtra("fromNotification", false));
        Activity reopened = open(Audio243114.class, content);
        assertEquals("Gending 5", text(reopened, R.id.track_title));
        assertTrue(shown(reopened, R.id.pause));
        click(reopened, R.id.pause);
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Job 6: a play intent for a list the service does not hold waits for its load. */
    @Test
    public void playIntentForAnotherListWaitsForItsLoad() {
        open(Audio243114.class, null);
        Intent load = Audio243114_PlaylistManager.createLoadIntent(service, "Audio243114_playlist.json");
        // As the screens' download-and-play intent: the list's load intent travels with it.
        Intent play = new Intent(P + "audio.action.PLAY", null, service, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", service.getPlaylist().id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0));
        // The second list is playing, so opening this screen does not take over the service.
        Activity other = open(Audio243091.class, null);
        service.onStartCommand(play, 0, 0);
        tap(other, 1);
        // Tapping makes the service hold this screen's list instead.
        assertEquals("Gending 2", service.getCurrentItem().title);
        // The play intent now names a list the service does not hold. The service starts the load,
        // runStartedServices runs it, and only then does row 2, Gending 6, play.
        service.onStartCommand(play, 0, 0);
        Host.runStartedServices();
        assertEquals("Gending 6", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // With no saved file the list is expanded instead, and the waiting play starts with it.
        tap(other, 1);
        // assertTrue shows the saved file existed; deleting it makes the list be expanded instead
        // of loaded.
        assertTrue(service.deleteFile("Audio243114_playlist.json"));
        service.onStartCommand(play, 0, 0);
        Host.runStartedServices();
        assertEquals("Gending 6", service.getCurrentItem().title);
    }

    /** Error path: a failing source gives the ERROR broadcast, its message in the title line. */
    @Test
    public void failingSourceShowsTheError() {
        // Every source reports MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO 1 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        Activity activity = open(Audio243091.class, null);
        advance(100);
        // The first four events are the autoplay sequence; the error adds Stopped and then the
        // message.
        assertEquals(asList("Stopped", "Unable to play Gending 1"), events().subList(4, 6));
        assertEquals("Unable to play Gending 1", text(activity, R.id.track_title));
        // A source the player cannot open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(activity, 1);
        assertEquals("Unable to play Gending 2", text(activity, R.id.track_title));
        assertTrue(service.isStopped() && shown(activity, R.id.play));
    }

    private Activity open(Class<? extends Activity> screen, Intent intent) {
        // The controller is kept so tearDown can pause and stop the screen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        Host.runStartedServices();
        return controller.get();
    }

    private static RecyclerView list(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at 720x1280 gives the RecyclerView laid-out
        // rows, so getChildAt finds a view to click.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return activity.findViewById(R.id.recycler);
    }

    private static void tap(Activity activity, int row) {
        list(activity).getChildAt(row).performClick();
        Host.runStartedServices();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Running started services delivers the control's intent to the service before the test
        // checks state.
        Host.runStartedServices();
    }

    private static void advance(long ms) {
        // idleFor moves the main looper's clock forward and runs everything due, including the
        // shadow players' preparation, completion and scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The broadcasts so far as state, text, error message or short action name; clears them.
    private List<String> events() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Drops P and "broadcast." (10 characters) to get the short action name. A STATE,
            // NOW_PLAYING_TEXT or ERROR_MESSAGE extra replaces that name, and a later one in this
            // order wins over an earlier one.
            String value = intent.getAction().substring(P.length() + 10);
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                value = intent.hasExtra(P + "extra." + extra) ? intent.getStringExtra(P + "extra." + extra) : value;
            }
            result.add(value);
        }
        broadcasts.clear();
        return result;
    }
}
