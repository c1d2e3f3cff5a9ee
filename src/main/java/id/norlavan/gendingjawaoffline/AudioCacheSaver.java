/*
 * Worker service that persists a map already held in memory by AudioCacheService. Nothing is read
 * back from disk first: the registered map replaces the file's contents whole, so anything only in
 * the file is lost.
 */
package id.norlavan.gendingjawaoffline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that private file
 * and replies SAVED, or ERROR when no map is registered or writing fails. Started with
 * startForegroundService, so it runs in the foreground until it stops. Replies echo FILENAME.
 */
public class AudioCacheSaver extends CacheWorkerService {

    private static final String BROADCAST_SAVED = "id.norlavan.gendingjawaoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "id.norlavan.gendingjawaoffline.extra.FILENAME";

    // Apart from AudioCacheService's and the updater's, so each service removes only its own.
    private static final int NOTIFICATION_ID = 0x0ac5a7e1;

    public AudioCacheSaver() {
        super("AudioCacheSaver", BROADCAST_CANCELLED, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!dequeue(intent)) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        try {
            // RuntimeException is caught too, so a file name that openFileOutput refuses is
            // answered ERROR and does not stop the service.
            map.save(this, filename);
            reply(BROADCAST_SAVED, intent);
        } catch (IOException | RuntimeException e) {
            reply(BROADCAST_ERROR, intent);
        }
    }

    @Override
    void putReplyExtras(final Intent reply, final String action, final Intent request) {
        reply.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
    }
}
