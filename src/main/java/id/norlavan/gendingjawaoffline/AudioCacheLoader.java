/*
 * Worker service that turns one load request into a registered map and a broadcast. Each request
 * is first passed through dequeue, then the file is read from private storage and stored in
 * AudioCacheService under its own name. The request is answered with exactly one of LOADED,
 * FILE_NOT_FOUND or ERROR; a request that dequeue refuses gets no work here.
 */
package id.norlavan.gendingjawaoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by FILENAME into an AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap before replying LOADED, so the service finds it under that name.
 * Replies echo FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorkerService {

    private static final String BROADCAST_LOADED = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "id.norlavan.gendingjawaoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "id.norlavan.gendingjawaoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        // Hands CacheWorkerService the CANCELLED action and notification id 0; the saver and the
        // updater pass their own nonzero ids.
        super("AudioCacheLoader", BROADCAST_CANCELLED, 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!dequeue(intent)) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        try {
            // On any failure putCacheMap is never reached, so a map registered earlier under this
            // name is left as it was.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            reply(BROADCAST_LOADED, intent);
        } catch (FileNotFoundException e) {
            reply(BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException | RuntimeException e) {
            // Unreadable or corrupt, or a name that is not a plain file name.
            reply(BROADCAST_ERROR, intent);
        }
    }

    @Override
    void putReplyExtras(final Intent reply, final String action, final Intent request) {
        reply.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        // MERGE_AND_DELETE defaults to false when the request lacks it, so every reply carries the
        // flag.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    }
}
