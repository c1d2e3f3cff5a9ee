/*
 * Base for the cache IntentServices. On the main thread, onStartCommand calls startForeground when
 * a notification id was given, and it records the request in queuedRequests before IntentService
 * hands it to the worker. There, the subclass's onHandleIntent must call dequeue first and answer
 * through reply, whose extras come from putReplyExtras. When the service is destroyed, each
 * request never dequeued gets the cancelled action. Both threads share the queue list and touch it
 * only under its own lock.
 */
package id.norlavan.gendingjawaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share: requests are queued as they
 * start, requests still queued when the service is destroyed are answered with its CANCELLED
 * broadcast, and a service given a notification id is started with startForegroundService, so it
 * runs in the foreground until it stops. Each reply is a local broadcast whose extras the service
 * echoes from the request in putReplyExtras.
 */
abstract class CacheWorkerService extends IntentService {

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Action of the reply sent for each request still queued in onDestroy.
     */
    private final String cancelledAction;
    // 0 for a service that does not run in the foreground.
    private final int notificationId;

    // Requests not handled yet; guarded by itself.
    private final List<Intent> queuedRequests = new ArrayList<>();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * name is passed to IntentService, which uses it for the worker thread.
     */
    CacheWorkerService(final String name, final String cancelledAction, final int notificationId) {
        super(name);
        this.cancelledAction = cancelledAction;
        this.notificationId = notificationId;
    }

    /**
     * The quiet notification a cache service started with startForegroundService shows while it
     * runs, in the channel that AudioCacheService creates.
     */
    private Notification createForegroundNotification() {
        // Every start posts this notification again; OnlyAlertOnce keeps the repeats silent.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * For a foreground service every start comes from startForegroundService, so each one is
     * answered by startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationId != 0) {
            // Called before queueing on every start, since the system expects startForeground soon
            // after each startForegroundService call, even when the service already runs in the
            // foreground.
            startForeground(notificationId, createForegroundNotification());
        }
        if (intent != null) {
            // The main thread adds here while the worker removes in dequeue.
            synchronized (queuedRequests) {
                queuedRequests.add(intent);
            }
        }
        // IntentService hands the intent to its worker and stops the service after the last one.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requests still queued are dropped with the service, so each is answered CANCELLED.
     */
    @Override
    public void onDestroy() {
        List<Intent> dropped;
        synchronized (queuedRequests) {
            // Copied and cleared under the lock, then answered outside it.
            dropped = new ArrayList<>(queuedRequests);
            queuedRequests.clear();
        }
        for (Intent request : dropped) {
            reply(cancelledAction, request);
        }
        super.onDestroy();
    }

    /**
     * Called first by onHandleIntent: takes the request off the queue. False for a null intent,
     * which has nothing to handle.
     */
    boolean dequeue(final Intent intent) {
        if (intent == null) {
            return false;
        }
        synchronized (queuedRequests) {
            // Intent does not override equals, so this removes the very object queued in
            // onStartCommand, which IntentService passes on to onHandleIntent.
            queuedRequests.remove(intent);
        }
        return true;
    }

    /**
     * Puts the extras of the reply with the given action, copied from the request.
     */
    abstract void putReplyExtras(Intent reply, String action, Intent request);

    void reply(final String action, final Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the action and category are set here; every other extra comes from the subclass.
        putReplyExtras(intent, action, request);
        localBroadcastManager.sendBroadcast(intent);
    }
}
