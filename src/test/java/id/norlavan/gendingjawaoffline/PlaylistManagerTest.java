/*
 * Drives the Audio243114 playlist manager in two ways: directly with start() intents, and through
 * the Audio243114 screen's own lifecycle and menu. Each test checks the order of the broadcasts
 * the manager sends, the JSON file it writes and the playlist it hands over. After work is
 * started, Host.runStartedServices() lets it run. events() then reads and clears the broadcasts
 * collected for the actions given to Host.listen, so each assertion sees only what happened since
 * the previous call. The M3U test serves its lists from a local HTTP server.
 */
package id.norlavan.gendingjawaoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Audio243114's playlist through its manager: load, expand, save, refresh and cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts; an action is P + "action." + name, as in
     * start(), and a broadcast is B + name.
     */
    private static final String P = "id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.";
    private static final String B = P + "broadcast.";
    /**
     * Extras carry no Audio243114 segment, so the same FILENAME, MAX_AGE_MILLISECS and STATUS keys
     * serve both managers in the loops below.
     */
    private static final String E = "id.norlavan.gendingjawaoffline.PlaylistManager.extra.";
    /**
     * File under getFilesDir() that SAVE writes and LOAD reads.
     */
    private static final String FILE = "Audio243114_playlist.json";
    private static final String ID = "Audio243114/playlist_723511_677140_243114";
    /**
     * Titles the Audio243114 screen lists once its tracks are expanded.
     */
    private static final List<String> EXPANDED = asList("Gending 4", "Gending 5", "Gending 6", "Gending 7");

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // These are the broadcasts events() reports; tests that also need the other manager's
        // broadcasts add them with another listen call.
        Host.listen(B + "PLAYLIST_LOADED", B + "PLAYLIST_NOT_LOADED", B + "PLAYLIST_SAVED",
                B + "PLAYLIST_EXPANDED", B + "ERROR");
        // The manager's playlist lives behind static setters, so it is cleared here; otherwise a
        // playlist left by an earlier test would be loaded or saved.
        Audio243114_PlaylistManager.setPlaylist(null);
        app = RuntimeEnvironment.getApplication();
    }

    /** The broadcasts since the last call, as "ACTION" or "ACTION:STATUS". */
    private static List<String> events() {
        List<String> out = new ArrayList<>();
        for (Intent intent : Host.broadcasts) {
            String status = intent.getStringExtra(E + "STATUS");
            String action = intent.getAction();
            // ".broadcast." is 11 characters, so everything after it is kept; an ERROR broadcast
            // with status ERROR_LOADING becomes "ERROR:ERROR_LOADING".
            out.add(action.substring(action.indexOf(".broadcast.") + 11) + (status != null ? ":" + status : ""));
        }
        // Draining the list is what lets each assertion compare only the broadcasts since the
        // previous call.
        Host.broadcasts.clear();
        return out;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static List<String> shown(Activity activity) {
        // Pending main-thread work runs first, so rows updated by a handed-over playlist are in
        // place before their titles are read.
        Host.idle();
        return StartAppTest.titles(activity);
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Starts an action of the Audio243114 manager; loads accept files up to an hour old. */
    private void start(String action, String filename) {
        // 3600000 ms is one hour; a saved file whose timestamp is older than that counts as stale.
        app.startService(new Intent(P + "action." + action, null, app, Audio243114_PlaylistManager.class)
                .putExtra(E + "FILENAME", filename).putExtra(E + "MAX_AGE_MILLISECS", 3600000L));
        Host.runStartedServices();
    }

    @Test
    public void screenExpandsWhenNoFileSavesItAndReloadsItOnRestart() throws Exception {
        // Taken before the screen starts, so the saved timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        ActivityController<Audio243114> screen = Robolectric.buildActivity(Audio243114.class).setup();
        Host.runStartedServices();
        // With no saved file the load ends NOT_FOUND, and the manager then expands the screen's
        // tracks and saves them.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events());
        assertEquals(EXPANDED, shown(screen.get()));

        JSONObject json = new JSONObject(read(new File(app.getFilesDir(), FILE)));
        // The save stamps the current time, so the value must fall between the start of the test
        // and now.
        assertTrue(json.getLong("timestamp") >= before && json.getLong("timestamp") <= System.currentTimeMillis());
        assertEquals(ID, json.getString("id"));

        // Stopping the screen saves the playlist, which gives the first PLAYLIST_SAVED below; the
        // restart then loads that file and saves again.
        screen.stop();
        Host.runStartedServices();
        screen.restart().resume();
        Host.runStartedServices();
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), events());
        assertEquals(ID, Audio243114_PlaylistManager.getPlaylist().id);
        assertEquals(EXPANDED, shown(screen.get()));
    }

    @Test
    public void savedPlaylistLoadsFreshUntilStaleAndEmptyNamesFail() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Title");
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Two tracks of different types with the current index on the second, so the round trip
        // must keep the title, repeat mode, position and track.
        Playlist saved = expander.addTracks(new String[] {"a.mp3", "http://127.0.0.1/b"}, new String[] {"A", "B"},
                new String[] {"a", "b"}, new String[] {"asset", "stream"}).build();
        saved.setCurrentIndex(1);
        Audio243114_PlaylistManager.setPlaylist(saved);
        start("SAVE", FILE);
        start("LOAD", FILE);
        Playlist loaded = Audio243114_PlaylistManager.getPlaylist();
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), events());
        assertEquals(PlaylistStatus.FRESH, Audio243114_PlaylistManager.getStatus(app));
        assertEquals("Title ALL_TRACKS 1 B", loaded.title + " " + loaded.repeatMode + " "
                + loaded.getCurrentIndex() + " " + loaded.getCurrentItem().title);
        // The loaded playlist is a new object parsed from the file, yet it matches the saved one
        // in id and current track.
        assertTrue(loaded != saved && loaded.isSamePlaylist(saved)
                && loaded.getCurrentItem().isSameTrack(saved.getItem(1)));

        File file = new File(app.getFilesDir(), FILE);
        // Moving the timestamp two hours back puts it past the one-hour age start() passes, so the
        // next load reports STALE.
        JSONObject json = new JSONObject(read(file)).put("timestamp", System.currentTimeMillis() - 7200000L);
        Files.write(file.toPath(), json.toString().getBytes());
        start("LOAD", FILE);
        // An empty filename fails both directions with ERROR broadcasts rather than NOT_LOADED.
        start("LOAD", "");
        start("SAVE", "");
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), events());

        // A file that is no playlist ends the load on both managers, not left LOADING.
        Files.write(file.toPath(), "{".getBytes());
        // Turns B into the Audio243091 manager's broadcast prefix so that its NOT_LOADED is
        // collected as well.
        Host.listen(B.replace("243114", "243091") + "PLAYLIST_NOT_LOADED");
        for (Class<? extends Service> type : asList(Audio243114_PlaylistManager.class,
                Audio243091_PlaylistManager.class)) {
            // "Audio243114_PlaylistManager" becomes "Audio243114.PlaylistManager", giving the same
            // action prefix as P + "action.".
            String prefix = "id.norlavan.gendingjawaoffline." + type.getSimpleName().replace('_', '.') + ".action.";
            // No MAX_AGE extra here; a file that fails to parse must still end in NOT_LOADED on
            // each manager.
            app.startService(new Intent(prefix + "LOAD", null, app, type).putExtra(E + "FILENAME", FILE));
            Host.runStartedServices();
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), events());
    }

    @Test
    public void onlyTheM3uScreenHasRefreshWhichExpandsWithTheSpinnerUntilExpandedOrFailed() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio243114_track_types, R.array.Audio243114_track_files));
        // Only Audio243114's track types include one that can be expanded, so only that screen
        // gets a refresh item.
        assertFalse(Playlist.isExpandable(app, R.array.Audio243091_track_types, R.array.Audio243091_track_files));
        assertNull(menuItem(Robolectric.buildActivity(Audio243091.class).setup().get(), R.id.refresh));
        // Drains every start; none may target a playlist manager, since the Audio243091 screen
        // does not use one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(i.getComponent().getClassName().endsWith("PlaylistManager"));
        }

        Activity screen = Robolectric.buildActivity(Audio243114.class).setup().get();
        Host.runStartedServices();
        // Discards the startup broadcasts so that only the refresh's broadcasts are compared.
        events();
        MenuItem refresh = menuItem(screen, R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The refresh item shows a ProgressBar as its action view while the expansion runs, and
        // the view is cleared once PLAYLIST_EXPANDED arrives.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        Host.runStartedServices();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events());
        assertNull(refresh.getActionView());

        // An M3U that can't be read: the playlist handed over names a folder without it.
        assertTrue(screen.onOptionsItemSelected(refresh));
        Playlist.PlaylistExpander elsewhere = new Playlist.PlaylistExpander(screen);
        elsewhere.key = "Audio243091";
        Audio243114_PlaylistManager.setPlaylist(elsewhere.build());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        Host.runStartedServices();
        // The failure arrives as ERROR_EXPANDING with no save, and it still clears the spinner.
        assertEquals(asList("ERROR:ERROR_EXPANDING"), events());
        assertNull(refresh.getActionView());
    }

    @Test
    public void m3uServedOverHttpIsExpandedAndARunningExpansionCancels() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Two M3U entries: "Remote" with duration 120 and "Live" with duration -1, which the test
        // expects to become a live stream.
        byte[] m3u = ("#EXTM3U\n#EXTINF:120,Remote\n" + base + "/a.mp3\n#EXTINF:-1,Live\n" + base + "/live\n")
                .getBytes();
        Playlist.PlaylistExpander running = new Playlist.PlaylistExpander(ID, "T");
        server.createContext("/list.m3u", exchange -> {
            // Only the "?slow" request has a query; cancelling there happens while the expander is
            // still waiting for the body.
            if (exchange.getRequestURI().getQuery() != null) {
                running.cancel(); // arrives while the expander waits for the file
            }
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        server.start();
        try {
            String[] texts = {"x", "y"};
            String[] m3uType = {"m3u"};
            Playlist playlist = new Playlist.PlaylistExpander(ID, "T").addTracks(new String[] {"track1.mp3",
                    base + "/list.m3u"}, texts, texts, new String[] {"asset", "m3u"}).build();
            // One asset plus the two M3U entries gives 3 items; the M3U track itself is replaced
            // by its entries.
            assertEquals(3, playlist.size());
            assertEquals("Remote REMOTE " + base + "/a.mp3", playlist.getItem(1).title + " "
                    + playlist.getItem(1).source + " " + playlist.getUri(1));
            assertTrue(playlist.getItem(2).source.isLiveStream());
            // "/missing.m3u" does not start with the "/list.m3u" context path, so the server
            // answers 404 and build() returns null.
            assertNull(new Playlist.PlaylistExpander(ID, "T")
                    .addTracks(new String[] {base + "/missing.m3u"}, texts, texts, m3uType).build());
            // The full file is still sent, so the null here comes from the cancel and not from a
            // failed fetch.
            assertNull(running.addTracks(new String[] {base + "/list.m3u?slow"}, texts, texts, m3uType).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelBeforeTheWorkEndsLoadAndExpansionCancelled() {
        Host.listen("id.norlavan.gendingjawaoffline.Audio243091.PlaylistManager.broadcast.ERROR");
        // Both managers get a playlist before the queued work runs.
        Audio243091_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander(ID, "T").build());
        Audio243114_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander(ID, "T").build());
        for (Class<? extends Service> type : asList(Audio243114_PlaylistManager.class,
                Audio243091_PlaylistManager.class)) {
            String prefix = "id.norlavan.gendingjawaoffline." + type.getSimpleName().replace('_', '.') + ".action.";
            // Delivered straight to the service instance, so the cancel is handled before the LOAD
            // and EXPAND that are queued next.
            Host.service(type).onStartCommand(new Intent(prefix + "CANCEL", null, app, type), 0, 1);
            app.startService(new Intent(prefix + "LOAD", null, app, type).putExtra(E + "FILENAME", FILE));
            app.startService(new Intent(prefix + "EXPAND", null, app, type));
            Host.runStartedServices();
            // Each manager must end both pieces of queued work as cancelled, in queue order.
            assertEquals(type.getSimpleName(),
                    asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), events());
        }
    }

    @Test
    public void screenRecreatedWhileItsManagerLoadsWaitsForTheBroadcast() throws Exception {
        // A named pipe holds the manager's read open until the test writes the playlist into it.
        File file = new File(app.getFilesDir(), FILE);
        file.getParentFile().mkdirs();
        // Needs a system mkfifo; exit status 0 shows the pipe was created at the playlist file's
        // path.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        ActivityController<Audio243114> screen = Robolectric.buildActivity(Audio243114.class).setup();
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(P + "action.LOAD", load.getAction());
        Audio243114_PlaylistManager manager = Host.service(Audio243114_PlaylistManager.class);
        // The load runs on its own thread because opening the pipe blocks until something writes
        // to it. Marking the thread as a daemon keeps a stuck read from holding the JVM open.
        Thread worker = new Thread(() -> manager.onHandleIntent(load));
        worker.setDaemon(true);
        worker.start();
        // Waits until the manager reports loading, so the recreation below happens in the middle
        // of the load.
        Host.await(() -> Audio243114_PlaylistManager.isLoading(app));

        screen.recreate();
        // The recreated screen must not queue a second LOAD while the first is still running.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse((P + "action.LOAD").equals(i.getAction()));
        }
        // org.json accepts the unquoted keys and single quotes; the timestamp is one minute old.
        Files.write(file.toPath(), ("{timestamp:" + (System.currentTimeMillis() - 60000) + ",id:'" + ID + "',mode:"
                + "SEQUENTIAL,repeatMode:OFF,tracks:[{uri:'track1.mp3',title:Only,source:ASSET}]}").getBytes());
        worker.join(5000);
        // Removes the pipe so that later loads find an ordinary file or none at all.
        assertTrue(file.delete());
        Host.runStartedServices();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events());
        // The recreated screen gets its list from the pending PLAYLIST_LOADED broadcast alone.
        assertEquals(asList("Only"), shown(screen.get()));
    }
}
