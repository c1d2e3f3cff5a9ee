/*
 * Worker service that applies one finished download to a cache file and answers with a broadcast.
 * The change is always the same three calls, whatever the map's source: path, then stored flag,
 * then DOWNLOADED status. Each call notifies the map's statusListener only when it changes
 * something. The SAVED reply hands the request's autoplay flag and pending intent back unchanged.
 */
package id.norlavan.gendingjawaoffline;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME and saves that file. Started with
 * startForegroundService, so it runs in the foreground until it stops.
 */
public class AudioCacheUpdater extends CacheWorkerService {

    private static final String BROADCAST_SAVED = "id.norlavan.gendingjawaoffline.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "id.norlavan.gendingjawaoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "id.norlavan.gendingjawaoffline.extra.KEY";
    private static final String EXTRA_PATH = "id.norlavan.gendingjawaoffline.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "id.norlavan.gendingjawaoffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "id.norlavan.gendingjawaoffline.extra.AUTOPLAY_INTENT";

    // Apart from AudioCacheService's and the saver's, so each service removes only its own.
    private static final int NOTIFICATION_ID = 0x0ac5a7e2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", BROADCAST_CANCELLED, NOTIFICATION_ID);
    }

    /**
     * Works on the map registered under the file name when there is one, so a map the service
     * still holds gets the change too; otherwise on the file's contents, or on a new map when the
     * file does not exist yet. A corrupt file is left alone and answered ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!dequeue(intent)) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        // A null key makes all three setters return without a change, and the map is still saved.
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // Only FileNotFoundException starts a fresh map; any other IOException reaches
                    // the outer catch, so an unreadable file is never overwritten with a map that
                    // holds just this entry.
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when none of the setters changed anything.
            map.save(this, filename);
            reply(BROADCAST_SAVED, intent);
        } catch (IOException | RuntimeException e) {
            reply(BROADCAST_ERROR, intent);
        }
    }

    /**
     * Every reply carries KEY; SAVED also PATH, AUTOPLAY and, when given, AUTOPLAY_INTENT.
     */
    @Override
    void putReplyExtras(final Intent reply, final String action, final Intent request) {
        reply.putExtra(EXTRA_KEY, request.getStringExtra(EXTRA_KEY));
        if (BROADCAST_SAVED.equals(action)) {
            reply.putExtra(EXTRA_PATH, request.getStringExtra(EXTRA_PATH));
            reply.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Copied only when present, because putExtra with a null value would still add the
            // key.
            if (autoplayIntent != null) {
                reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
    }
}
