/*
 * Checks the toolbar menu, the shuffle and repeat indicator buttons and the per-track Share
 * action, running every test once per screen class through the parameterized runner. Each test
 * opens a screen with open, which also runs the services the screen started. Results are read from
 * started intents, toasts, the shared preferences the screen saves and the screen's private
 * playlist field. Preferences persist across opens within one test, so a second open shows whether
 * a saved mode is restored.
 */
package id.norlavan.gendingjawaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The options menu, the indicator buttons and the context menu's Share track on both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MenuActionsTest {
    private final Class<? extends Activity> screen;

    public MenuActionsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each array is one set of constructor arguments, and the runner names each run after the
        // class.
        return Arrays.asList(new Object[] {Audio243091.class}, new Object[] {Audio243114.class});
    }

    @Before
    public void setUp() {
        Host.install();
    }

    @Test
    public void shareSendsTheTrackTextOrTheAppLabel() {
        // Opened from the notification, the screen plays nothing by itself.
        Activity activity = open(new Intent().putExtra("fromNotification", true));
        // The item is cast to MenuItemImpl only to read requiresActionButton, which must be true
        // so Share always shows on the toolbar.
        MenuItemImpl share = (MenuItemImpl) menu(activity).findItem(R.id.share);
        assertTrue(share.requiresActionButton());
        assertEquals(R.drawable.ic_share_black_24dp, shadowOf(share.getIcon()).getCreatedFromResId());
        // With nothing playing and no track given, the options Share falls back to the app label
        // text.
        assertEquals("Listening to Gending Jawa Offline", share(activity, -1));

        AudioItem item = playlist(activity).getItem(1);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        item.source = AudioItem.Source.STREAM;
        item.uri = "http://127.0.0.1/live";
        String details = screen == Audio243091.class ? "Album, Artist, 1999" : "Artist, Album, 1999";
        String expected = "Listening to " + item.title + " (" + details + ") http://127.0.0.1/live";
        assertEquals(expected, share(activity, 1));

        // A prepared service shares its own now-playing text and the stream's URL.
        playRow(activity, 1);
        // Once the service has prepared the stream, the options Share uses the service's
        // now-playing text plus the URL, with no details in parentheses.
        assertEquals("Listening to " + item.title + " http://127.0.0.1/live", share(activity, -1));
        // Stopped, the playlist's current item is shared.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.runStartedServices();
        assertEquals(expected, share(activity, -1));

        item.album = null;
        item.artist = null;
        // With album and artist null, only the year stays in the parentheses, with no empty
        // commas.
        assertEquals("Listening to " + item.title + " (1999) http://127.0.0.1/live", share(activity, 1));

        // Index 99 is past the end of the list, so the screen shows the error toast and starts no
        // share intent.
        activity.onContextItemSelected(shareTrack(99));
        assertToast(R.string.error_could_not_get_selected_item);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shuffleIsToggledSavedAndShown() {
        Activity activity = open(null);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The filter before any click is the inactive one; later filters are compared with it by
        // equals.
        PorterDuffColorFilter inactive = (PorterDuffColorFilter) shuffle.getColorFilter();
        shuffle.performClick();
        assertToast(R.string.audio_shuffle_is_on);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));

        // A fresh screen instance reads PLAYLIST_MODE back, so its indicator starts active and the
        // menu's shuffle item is checked.
        Activity restarted = open(null);
        shuffle = restarted.findViewById(R.id.indicator_shuffle);
        assertNotEquals(inactive, shuffle.getColorFilter());
        assertTrue(menu(restarted).findItem(R.id.shuffle_mode_on).isChecked());
        shuffle.performClick();
        assertToast(R.string.audio_shuffle_is_off);
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
        assertEquals(inactive, shuffle.getColorFilter());
        // Choosing the mode from the menu saves it just like the indicator does, but shows no
        // toast, which the unchanged toast count proves.
        int shown = ShadowToast.shownToastCount();
        restarted.onOptionsItemSelected(menu(restarted).findItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void shuffleReordersThePlayOrderButNotTheRows() {
        Activity activity = open(null);
        List<String> rows = StartAppTest.titles(activity);
        Playlist playlist = playlist(activity);
        // The list order is 0 to size - 1, used as the reference for every play order below.
        List<Integer> listOrder = IntStream.range(0, playlist.size()).boxed().collect(Collectors.toList());
        // A fair shuffle may give the list order; twenty in a row do not.
        boolean reordered = false;
        for (int round = 0; round < 20 && !reordered; round++) {
            activity.onOptionsItemSelected(menu(activity).findItem(R.id.shuffle_mode_on));
            List<Integer> order = playOrder(playlist);
            // Sorting the play order must give back each index once: shuffling permutes tracks and
            // never drops or repeats one, and a -1 from a failed next would fail here too.
            assertEquals(listOrder, order.stream().sorted().collect(Collectors.toList()));
            reordered = !order.equals(listOrder);
        }
        assertTrue(reordered);
        // The rows the screen shows keep their list order whatever the play order is.
        assertEquals(rows, StartAppTest.titles(activity));
        // Saved as SHUFFLE, the screen opened in a new process plays in a shuffled order as well.
        reordered = false;
        for (int round = 0; round < 20 && !reordered; round++) {
            // Resetting Host and clearing both static playlist managers makes open build its
            // playlist anew, as a new process would, with only the saved SHUFFLE preference
            // carried over.
            Host.install();
            Audio243091_PlaylistManager.setPlaylist(null);
            Audio243114_PlaylistManager.setPlaylist(null);
            reordered = !playOrder(playlist(open(null))).equals(listOrder);
        }
        assertTrue(reordered);
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.shuffle_mode_off));
        // Turning shuffle off on the first screen gives its playlist the list order again.
        assertEquals(listOrder, playOrder(playlist));
    }

    @Test
    public void repeatCyclesIsSavedAndShown() {
        Activity activity = open(null);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        PorterDuffColorFilter inactive = (PorterDuffColorFilter) repeat.getColorFilter();
        // One click per step cycles ONE_TRACK, ALL_TRACKS, then OFF. The parallel arrays hold each
        // step's toast and icon; OFF keeps the plain repeat icon but returns to the inactive
        // colour.
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] images = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertToast(toasts[i]);
            assertEquals(modes[i], preference("REPEAT_MODE"));
            assertEquals(images[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // Only at OFF (i == 2) does the filter equal the inactive one.
            assertEquals(i == 2, inactive.equals(repeat.getColorFilter()));
        }
        int shown = ShadowToast.shownToastCount();
        // Choosing a mode from the menu saves it with no toast, as with shuffle.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        assertEquals(shown, ShadowToast.shownToastCount());

        // The reopened screen restores ALL_TRACKS: the menu item is checked, the icon is the plain
        // repeat one and the colour is active.
        Activity restarted = open(null);
        assertTrue(menu(restarted).findItem(R.id.repeat_mode_all).isChecked());
        repeat = restarted.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(inactive, repeat.getColorFilter());
    }

    @Test
    public void stopStopsTheServiceAndGoToCurrentTrackToasts() {
        Activity activity = open(null);
        playRow(activity, 1);
        AudioService service = Host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        // The stop item starts an intent that only reaches the service once it is run here; only
        // then is the state Stopped.
        Host.runStartedServices();
        assertEquals(AudioService.State.Stopped, service.getState());

        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        // After stop there is no current track to go to, so the screen shows a toast.
        assertToast(R.string.no_current_track);
    }

    @Test
    public void controlsTakeTheToolbarContrastAndInactiveIndicatorsTheBlend() {
        Activity activity = open(null);
        int toolbar = ThemeUtils.getToolbarColor(activity,
                ThemeUtils.getResourceIdFromAttr(activity, R.attr.toolbar_theme));
        int active = ThemeUtils.getContrastingColor(toolbar);
        // Inactive indicators use the blend of the toolbar colour and its contrasting colour. The
        // assertNotEquals guarantees the checks below can tell active from inactive.
        int inactive = ThemeUtils.blendColors(toolbar, active);
        assertNotEquals(active, inactive);
        assertEquals(toolbar, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(active, color(activity, R.id.play));
        assertEquals(inactive, color(activity, R.id.indicator_shuffle));
        assertEquals(inactive, color(activity, R.id.indicator_repeat));
    }

    private static void assertToast(int text) {
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the screen (again: what it saved stays). */
    private Activity open(Intent intent) {
        // setup drives the screen through create to resume; running started services afterwards
        // lets any autoplay reach the service before the test reads state.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.runStartedServices();
        return activity;
    }

    private static void playRow(Activity activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Host.runStartedServices();
    }

    private static Menu menu(Activity activity) {
        // Idling first makes sure work the screen posted to the main looper has run before the
        // menu is read.
        Host.idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static RoboMenuItem shareTrack(int index) {
        // The track index travels as the menu item id, with group id 4, which is the form
        // onContextItemSelected receives in these tests.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(4);
        return item;
    }

    /** The text shared by the options menu's Share (track -1) or the context menu's Share track. */
    private static String share(Activity activity, int track) {
        // Either handler must report the item as handled; getNextStartedActivity then pops the
        // share intent it started, if any.
        assertTrue(track < 0 ? activity.onOptionsItemSelected(new RoboMenuItem(R.id.share))
                : activity.onContextItemSelected(shareTrack(track)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Action and type are joined into one string so a mismatch shows both in the failure.
        assertEquals(Intent.ACTION_SEND + " text/plain", intent.getAction() + " " + intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String preference(String key) {
        // Mode 0 is MODE_PRIVATE, and a missing key gives null, so a mode that was never saved
        // fails the equality checks.
        return RuntimeEnvironment.getApplication().getSharedPreferences("id.norlavan.gendingjawaoffline.AudioActivity", 0)
                .getString(key, null);
    }

    private static int color(Activity activity, int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    private static Playlist playlist(Activity activity) {
        // Reads the screen's private playlist field. This is the object the screen uses, so the
        // item edits above show up in its share text.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /** The item indexes in the order next() plays them from the start. */
    private static List<Integer> playOrder(Playlist playlist) {
        // Index -1 makes the first next() land on the first track in play order. Each of size()
        // calls records the index it reaches, or -1 when next returns false. The playlist is left
        // on the last track of that order.
        playlist.setCurrentIndex(-1);
        return IntStream.range(0, playlist.size()).mapToObj(i -> playlist.next(Playlist.PlaylistAdvance.MANUAL)
                ? playlist.getCurrentIndex() : -1).collect(Collectors.toList());
    }
}
