package id.norlavan.gendingjawaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the private cache file named by FILENAME into an AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap before replying LOADED, so the service finds it under that name.
 * Replies echo FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "id.norlavan.gendingjawaoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "id.norlavan.gendingjawaoffline.extra.MERGE_AND_DELETE";

    // Requests not handled yet; guarded by itself.
    private final List<Intent> queuedRequests = new ArrayList<>();

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            synchronized (queuedRequests) {
                queuedRequests.add(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requests still queued are dropped with the service, so each is answered CANCELLED.
     */
    @Override
    public void onDestroy() {
        List<Intent> dropped;
        synchronized (queuedRequests) {
            dropped = new ArrayList<>(queuedRequests);
            queuedRequests.clear();
        }
        for (Intent request : dropped) {
            reply(BROADCAST_CANCELLED, request);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        synchronized (queuedRequests) {
            queuedRequests.remove(intent);
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || filename.length() == 0) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            reply(BROADCAST_LOADED, intent);
        } catch (FileNotFoundException e) {
            reply(BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException | RuntimeException e) {
            // Unreadable or corrupt, or a name that is not a plain file name.
            reply(BROADCAST_ERROR, intent);
        }
    }

    private void reply(final String action, final Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        localBroadcastManager.sendBroadcast(intent);
    }
}
