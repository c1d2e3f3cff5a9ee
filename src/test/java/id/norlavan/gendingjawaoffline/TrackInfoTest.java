/*
 * Tests "Track info" from the context menu on both screens. The progress dialog must show first,
 * then an info dialog built from MediaMetadataRetriever tags, from a stream's statistics page or
 * from the track's own text. A local HTTP server answers every path: "/admin" serves a page
 * without statistics, and "/slow" waits on release for up to five seconds, which tearDown opens.
 * The ManagedDialogs shadow sends showDialog and removeDialog to Activity's real code, so the info
 * dialog survives recreation as the framework keeps it. shown() turns a dialog into
 * "title|name=text|…" for each visible section, and trackInfo() waits for that dialog.
 */
package id.norlavan.gendingjawaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The context menu's "Track info" on both screens: progress dialog 3, then info dialog 2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Values in order: 5 listeners, 1 online, peak 9, maximum 100, 4 unique, 128 kbps, then the
     * song, as the stream test's expected text shows.
     */
    private static final String STATS = "<html><body>5,1,9,100,4,128,Artist - Song</body></html>";
    private static final String NOT_STATS = "<html><body>Shoutcast admin login</body></html>";
    private static final String FOLDER = "Audio243091/playlist_723511_677140_243091/";
    /**
     * The statistics text joins its lines with the platform separator, so the expected text does
     * too.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * Holds "/slow" requests open until a test or tearDown counts down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String base;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Both tag() and the screen read assets through file descriptors; mapping each to "asset@"
        // plus its offset gives both the same key for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // A wait of 0 seconds returns at once, so only "/slow" paths are held.
                release.await(path.startsWith("/slow") ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = (path.startsWith("/admin") ? NOT_STATS : STATS).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases any held request before stopping the server.
        release.countDown();
        server.stop(0);
        // Clears the registered tags so they do not carry into the next test.
        ShadowMediaMetadataRetriever.reset();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        Audio243091 screen = Robolectric.buildActivity(Audio243091.class).setup().get();
        tag(screen, "track1.mp3", "Ladrang Wilujeng", "Klenengan", "Nartosabdho", "1975");
        // An empty title and nulls: the dialog falls back to the playlist title "Gending 2" and
        // shows only the artist.
        tag(screen, "track2.mp3", "", null, "Pesinden", null);
        assertEquals("Ladrang Wilujeng|artist=Nartosabdho|album=Klenengan|year=1975|description=Placeholder tone A",
                trackInfo(screen, 0));
        assertEquals("Gending 2|artist=Pesinden|description=Placeholder tone C", trackInfo(screen, 1));
        // With no tags the dialog keeps the playlist title and the description.
        assertEquals("Gending 3|description=Placeholder tone E", trackInfo(screen, 2));
    }

    @Test
    public void remoteFileShowsTagsFromItsUrlAndAMissingAssetItsOwnText() throws Exception {
        Audio243114 screen = Robolectric.buildActivity(Audio243114.class).setup().get();
        String url = base + "/a.mp3";
        // Remote files are looked up by URL, so the tags are registered under the URL itself.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        handOver(screen, new String[]{url, "missing.mp3"}, new String[]{"Remote", "Missing"},
                new String[]{"remote", "asset"});
        assertEquals("Remote Song|album=Remote Album|description=About Remote", trackInfo(screen, 0));
        // An asset that does not exist still gives a dialog with its playlist title and
        // description.
        assertEquals("Missing|description=About Missing", trackInfo(screen, 1));
    }

    @Test
    public void streamShowsItsStatisticsOrItsOwnTextWhenThePageIsNotStatistics() {
        Audio243091 screen = Robolectric.buildActivity(Audio243091.class).setup().get();
        handOver(screen, new String[]{base, base + "/admin"}, new String[]{"Radio", "Admin"},
                new String[]{"stream", "stream"});
        assertEquals(String.join(NL, "Radio", "", "Artist - Song|shoutcast=Stream is online", "Listeners: 5 (4 unique)",
                "Peak listeners: 9", "Max listeners: 100", "Bitrate: 128 kbps|description=About Radio"),
                trackInfo(screen, 0));
        assertEquals("Admin|description=About Admin", trackInfo(screen, 1));
        // The page that was not statistics is kept in lastBadHtml.
        assertEquals(NOT_STATS, screen.lastBadHtml);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        Audio243114 screen = Robolectric.buildActivity(Audio243114.class).setup().get();
        handOver(screen, new String[]{base + "/slow"}, new String[]{"Slow"}, new String[]{"stream"});
        Dialog progress = select(screen, 0);
        MetadataTask task = screen.infoTask;
        progress.cancel();
        Host.idle();
        release.countDown();
        // Opening the latch lets the held request finish so the task can reach FINISHED.
        Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        // No info dialog follows a cancelled fetch: the progress dialog is still the latest.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void infoDialogOutlivesRecreationUntilClosed() throws Exception {
        ActivityController<Audio243091> controller = Robolectric.buildActivity(Audio243091.class).setup();
        tag(controller.get(), "track1.mp3", "Tagged", "Album", null, null);
        trackInfo(controller.get(), 0);
        Audio243091 recreated = controller.recreate().get();
        Host.idle();
        // The recreated screen still shows the info dialog, which the managed dialogs restored.
        assertTrue(recreated.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tagged|album=Album|description=Placeholder tone A", shown(dialog));
        // The positive button closes the dialog and clears showingTrackInfo.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertFalse(recreated.showingTrackInfo);
    }

    /** The framework's managed dialogs: Robolectric's removeDialog leaves the dialog up. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own showDialog and skips this shadow.
            return reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /** Registers the tags of one of Audio243091's asset tracks (null: no such tag). */
    private static void tag(Activity screen, String file, String title, String album, String artist, String year)
            throws Exception {
        try (AssetFileDescriptor afd = screen.getAssets().openFd(FOLDER + file)) {
            // Builds the same DataSource the screen's lookup produces for this asset, offset and
            // length.
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String[] values = {title, album, artist, year};
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
            for (int i = 0; i < keys.length; i++) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
            }
        }
    }

    /** Hands the screen a playlist as its manager does after an expansion. */
    private static void handOver(Activity screen, String[] uris, String[] titles, String[] types) {
        // Each description is "About " plus the title, as in "About Remote".
        String[] descriptions = Arrays.stream(titles).map(title -> "About " + title).toArray(String[]::new);
        Playlist playlist = new Playlist.PlaylistExpander(screen.getClass().getSimpleName() + "/test", "Test")
                .addTracks(uris, titles, descriptions, types).build();
        boolean first = screen instanceof Audio243091;
        if (first) {
            Audio243091_PlaylistManager.setPlaylist(playlist);
        } else {
            Audio243114_PlaylistManager.setPlaylist(playlist);
        }
        // The prefix comes from the manager itself, so the broadcast matches what that manager
        // sends.
        String prefix = first ? Audio243091_PlaylistManager.getPrefix() : Audio243114_PlaylistManager.getPrefix();
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(prefix + "broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        Host.idle();
    }

    /** Long-press track index, choose Track info: the progress dialog shows. */
    private static Dialog select(Activity screen, int index) {
        // The row index serves as the item id, and the assertion requires the screen to accept the
        // item.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Chooses Track info, waits for the info dialog and returns what it shows. */
    private static String trackInfo(Activity screen, int index) {
        Dialog progress = select(screen, index);
        // Waits for a different dialog that is showing, since the info dialog arrives after the
        // background fetch.
        Host.await(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(progress.isShowing());
        return shown(ShadowDialog.getLatestDialog());
    }

    /** The title, then name=text of each section whose heading, line and text are visible. */
    private static String shown(Dialog dialog) {
        StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        String[] names = {"artist", "album", "year", "shoutcast", "description"};
        // Three ids per section in names order: heading, line and text. Section i uses ids[3*i] to
        // ids[3*i+2], so "album" is ids[3] to ids[5].
        int[] ids = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line,
                R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading,
                R.id.shoutcast_line, R.id.shoutcast_text, R.id.description_heading, R.id.description_line,
                R.id.description_text};
        for (int i = 0; i < names.length; i++) {
            TextView text = dialog.findViewById(ids[3 * i + 2]);
            // A section's heading, line and text must be visible or hidden together.
            assertEquals(text.getVisibility(), dialog.findViewById(ids[3 * i]).getVisibility());
            assertEquals(text.getVisibility(), dialog.findViewById(ids[3 * i + 1]).getVisibility());
            if (text.getVisibility() == View.VISIBLE) {
                shown.append('|').append(names[i]).append('=').append(text.getText());
            }
        }
        return shown.toString();
    }
}
