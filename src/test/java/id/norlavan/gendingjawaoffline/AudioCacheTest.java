/*
 * Drives AudioCacheService through real screens under Robolectric. start builds an activity and
 * runs the services it started, menu fires a context-menu item by group and position, and remote
 * points a playlist row at a small HTTP server on a free local port. Each test runs queued
 * services by hand or on its own thread, then checks the broadcasts heard, CacheItem status, files
 * on disk and the foreground state. setUp puts null for audio_cache.dat in the static cache map
 * before any service starts. Every download body is 40000 bytes of value 7, sent in 1000-byte
 * chunks.
 */
package id.norlavan.gendingjawaoffline;

import static org.junit.Assert.*;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

/** AudioCacheService as the screens bind and use it; downloads come from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix of every action and extra name; heard() strips it off.
     */
    private static final String P = "id.norlavan.gendingjawaoffline.";
    /**
     * Filled with 7s in setUp; downloaded files are compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[40000];
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Done before Host.install and before any screen or service is built.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Host.install();
        Host.listen(Stream.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED")
                .map(b -> P + "AudioCache.broadcast." + b).toArray(String[]::new));
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /page.mp3 sends the same bytes with an HTML content type. /slow.mp3 pauses 50 ms per
        // chunk, about 2 s in total, which leaves time to cancel mid-download. Any other path,
        // such as /missing.mp3, gets the server's 404.
        server.createContext("/a.mp3", ex -> answer(ex, "audio/mpeg", 0));
        server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", 0));
        server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", 50));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // stop(0) does not wait for exchanges that are still running.
        server.stop(0);
    }

    private static void answer(HttpExchange ex, String type, int pauseMs) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // The full length is declared up front; the notification's progress maximum is later
        // checked against AUDIO.length.
        ex.sendResponseHeaders(200, AUDIO.length);
        // When the client goes away, for example after a cancel, the write fails and the catch
        // below ends the response quietly.
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < AUDIO.length; i += 1000) {
                out.write(AUDIO, i, 1000);
                out.flush();
                Thread.sleep(pauseMs);
            }
        } catch (IOException | InterruptedException clientGone) {
        }
    }

    private static List<String> heard() {
        // Turns each recorded action into a short name, so P + "AudioCache.broadcast.SAVED"
        // becomes "SAVED"; any other action keeps everything after P.
        return Host.broadcasts.stream().map(i -> i.getAction().substring(P.length())
                .replace("AudioCache.broadcast.", "")).collect(Collectors.toList());
    }

    private static Activity start(Class<? extends Activity> screen) {
        // setup() runs create, start, resume and visible. The services the screen started are then
        // run, and the start-up broadcasts are dropped so each test's expectations begin empty.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.runStartedServices();
        Host.broadcasts.clear();
        return activity;
    }

    private static boolean menu(Activity screen, int group, int position) {
        // The item ID is the row position and the group picks the action; the result is whatever
        // onContextItemSelected returned.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    private static Playlist playlist(Activity screen) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the concrete screen class, not inherited
        // ones.
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    /** Turns a row of the screen's list into a remote track on the local server. */
    private String remote(Activity screen, int position, String path) throws ReflectiveOperationException {
        AudioItem track = playlist(screen).getItem(position);
        // The row's AudioItem is edited directly, so later menu actions on this row use the server
        // URL.
        track.uri = base + path;
        track.source = AudioItem.Source.REMOTE;
        return track.uri;
    }

    @Test
    public void screenMenuDownloadsPlaysResetsAndDeletesTrack() throws Exception {
        Activity screen = start(Audio243091.class);
        AudioCacheService service = Host.service(AudioCacheService.class);
        String uri = remote(screen, 1, "/a.mp3");

        // The group-11 item queues a download. The test runs FileDownloader on the next started
        // intent itself, then lets pending work finish with Host.idle.
        menu(screen, 11, 1);
        Host.service(FileDownloader.class).onHandleIntent(shadowOf(app).getNextStartedService());
        Host.idle();
        CacheItem item = service.getItem(uri);
        // The entry is both stored and DOWNLOADED, and its file's bytes equal AUDIO.
        assertTrue(item.stored && item.status == CacheItem.Status.DOWNLOADED);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(asList("DOWNLOADING", "DOWNLOADED"), heard());
        // With no download left running, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // the autoplay intent is fired once the file is there
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        // The row index 1 arrives as TRACK_INDEX; -1 would mean the extra was missing.
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        // Runs the PLAY intent and anything else queued, so none of it shows up later as the next
        // started service.
        Host.runStartedServices();

        // a cached track is not downloaded again: its status is saved and the foreground ends
        assertTrue(menu(screen, 12, 1));
        Host.runStartedServices();
        // heard() keeps the whole history: the first two entries come from the download above,
        // followed by a save, the cache hit and another save.
        assertEquals(asList("DOWNLOADING", "DOWNLOADED", "SAVED", "ALREADY_IN_CACHE", "SAVED"), heard());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A stored position of 5000 is reset to 0 by group 18, and group 19 then deletes the file.
        // DELETED arrives asynchronously, hence Host.await.
        service.setPosition(uri, 5000);
        assertTrue(menu(screen, 18, 1));
        assertEquals(0, service.getItem(uri).position);
        assertTrue(menu(screen, 19, 1));
        Host.await(() -> heard().contains("DELETED"));
        // item is the CacheItem fetched earlier, and its fields now show the deletion: the file is
        // gone, stored is false and status is READY.
        assertFalse(new File(item.fileName).exists() || item.stored);
        assertEquals(CacheItem.Status.READY, item.status);
    }

    @Test
    public void refusedFailedAndCancelledDownloadsLeaveNoFile() throws Exception {
        // Three rows of Audio243114 are pointed at the server: one for a 404, one for a wrong
        // content type and one for a slow body.
        Activity screen = start(Audio243114.class);
        AudioCacheService service = Host.service(AudioCacheService.class);
        String missing = remote(screen, 0, "/missing.mp3");
        String page = remote(screen, 1, "/page.mp3");
        menu(screen, 12, 0);
        menu(screen, 12, 1);
        Host.runStartedServices();
        // the cache is saved once, when the last download has ended
        assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "SAVED"), heard());
        // Entries 1 and 3 are the two ERROR broadcasts; their FILE extra carries the reason text,
        // the 404 code in one and the content type in the other.
        assertTrue(Host.broadcasts.get(1).getStringExtra(P + "extra.FILE").contains("404"));
        assertTrue(Host.broadcasts.get(3).getStringExtra(P + "extra.FILE").contains("text/html"));
        for (String uri : new String[] {missing, page}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            // getFilePath still names where the file would have gone, and nothing may be left
            // there after a failure.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }

        String slow = remote(screen, 2, "/slow.mp3");
        menu(screen, 12, 2);
        FileDownloader downloader = Host.service(FileDownloader.class);
        Intent download = shadowOf(app).getNextStartedService();
        // onHandleIntent blocks until the body has been read, about 2 s for /slow.mp3, so it runs
        // on its own thread while the test cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // the progress shows in the service's notification
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        // PROGRESS_MAX reaching the body length shows that the download has started and read its
        // length before the cancel is sent.
        Host.await(() -> AUDIO.length == shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(menu(screen, 13, 2));
        // The group-13 cancel intent is passed to onStartCommand while the worker thread is still
        // inside onHandleIntent.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Host.await(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        // The 5 s cap keeps a stuck worker from hanging the test.
        worker.join(5000);
        String path = service.getFilePath(slow);
        // Neither the final file nor its .part file may remain after the cancel.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // No room for a cache folder: the download is refused and the service leaves the foreground.
        File folder = CachePolicy.getCacheDirectory();
        // Replacing the folder with a plain file of the same name makes any attempt to create it
        // fail; both delete and createNewFile must succeed for this setup to hold.
        assertTrue(folder.delete() && folder.createNewFile());
        // download reports the refusal by returning false.
        assertFalse(service.download(slow));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savesLoadsAndUpdatesCacheFiles() throws Exception {
        // No screen is used here; the service is driven directly, starting with cache file a.dat.
        AudioCacheService service = Host.service(AudioCacheService.class);
        service.switchTo("a.dat");
        Host.runStartedServices();
        service.setPosition("http://example/x.mp3", 1);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE");
        // This SAVE_CACHE request starts the saver, which the test runs by hand on the next line.
        service.onStartCommand(save, 0, 1);
        // a change made after the saver wrote, before its reply, is saved by the next ONLY_IF_CHANGED
        Host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        // The Robolectric clock moves one second, so the position change below is later than the
        // write.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        service.setPosition("http://example/x.mp3", 1234);
        save.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // Two rounds: the first ONLY_IF_CHANGED request starts a saver that the second round runs,
        // writing the 1234 change; the second request finds nothing new and starts no saver, which
        // the null check below confirms.
        for (int i = 0; i < 2; i++) {
            Host.runStartedServices();
            service.onStartCommand(save, 0, 2);
        }
        assertEquals(2, Collections.frequency(heard(), "SAVED"));
        assertNull(shadowOf(app).getNextStartedService());

        // a download that ends after the switch to b.dat is recorded in a.dat by the updater
        String uri = base + "/a.mp3";
        service.download(uri);
        Intent download = shadowOf(app).getNextStartedService();
        service.switchTo("b.dat");
        Host.service(FileDownloader.class).onHandleIntent(download);
        Host.runStartedServices();
        // After the switch, the service's current map, b.dat, does not list the URI.
        assertFalse(service.contains(uri));

        // With null put for a.dat, the fresh service reads a.dat from disk, which shows that both
        // the saved position and the download record survived.
        AudioCacheService.putCacheMap("a.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchTo("a.dat");
        Host.runStartedServices();
        assertEquals(1234, fresh.getItem("http://example/x.mp3").position);
        assertTrue(fresh.isCached(uri) && new File(fresh.getFilePath(uri)).exists());

        // c.dat holds truncated JSON, so loading it fails: the loader's ERROR is heard first, then
        // the service's ERROR.
        Files.write(app.getFileStreamPath("c.dat").toPath(), "{\"items\":[{\"uri\":".getBytes());
        Host.broadcasts.clear();
        Host.listen(P + "AudioCacheLoader.broadcast.ERROR");
        fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "c.dat"), 0, 1);
        Host.runStartedServices();
        assertEquals(asList("AudioCacheLoader.broadcast.ERROR", "ERROR"), heard());
    }

    @Test
    public void connectedScreenMergesOldCacheFileAndSyncsStoredFlags() throws Exception {
        // A cache file named after the screen is written before that screen starts.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPosition("http://example/old.mp3", 777);
        old.save(app, "Audio243091_cache.dat");
        ActivityController<Audio243091> controller = Robolectric.buildActivity(Audio243091.class).setup();
        Host.runStartedServices();
        AudioCacheService service = Host.service(AudioCacheService.class);
        // Once the screen has run, the file is gone and its position of 777 is in the service's
        // map; await polls until the file has disappeared.
        Host.await(() -> !app.getFileStreamPath("Audio243091_cache.dat").exists());
        assertEquals(777, service.getItem("http://example/old.mp3").position);

        // CacheSyncTask, run on the next connect, clears the flag of a file that is gone
        String uri = playlist(controller.get()).getItem(0).uri;
        // Reaches into cacheMap to point the entry at a file that does not exist, then marks the
        // entry stored.
        service.cacheMap.setFilePath(uri, app.getFilesDir() + "/audio_cache/gone.mp3");
        service.setDownloaded(uri, true);
        // stop must leave no bound connection, so start makes a fresh connect, which is what runs
        // the sync.
        controller.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.start();
        Host.await(() -> !service.getItem(uri).stored);
    }
}
