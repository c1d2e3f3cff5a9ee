package id.norlavan.gendingjawaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that private file
 * and replies SAVED, or ERROR when no map is registered or writing fails. Started with
 * startForegroundService, so it runs in the foreground until it stops.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "id.norlavan.gendingjawaoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "id.norlavan.gendingjawaoffline.extra.FILENAME";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    // Apart from AudioCacheService's and the updater's, so each service removes only its own.
    private static final int NOTIFICATION_ID = 0x0ac5a7e1;

    // Requests not handled yet; guarded by itself.
    private final List<Intent> queuedRequests = new ArrayList<>();

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification a cache service started with startForegroundService shows while it
     * runs. Creates the channel on Android O and later when AudioCacheService has not yet.
     */
    static Notification createForegroundNotification(final Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(service.getString(R.string.app_name))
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
     * Every start comes from startForegroundService, so each one is answered by startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createForegroundNotification(this));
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
        stopForeground(true);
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        try {
            map.save(this, filename);
            reply(BROADCAST_SAVED, intent);
        } catch (IOException | RuntimeException e) {
            reply(BROADCAST_ERROR, intent);
        }
    }

    private void reply(final String action, final Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        localBroadcastManager.sendBroadcast(intent);
    }
}
