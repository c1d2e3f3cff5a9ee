/*
 * Keeps one current AudioCacheMap of audio items keyed by source URI and drives separate loader,
 * saver, updater and downloader services through intents, learning their outcomes from four
 * local-broadcast receivers registered in onCreate. Maps are also held in a static registry keyed
 * by cache file name, where switchTo, switchCache and tryMergeAndDelete find an already registered
 * map and where startSaving places the map it asks the saver to write. Only one load and one save
 * are tracked at a time, through loadingFileName and savingFileName. Downloads raise
 * activeDownloads and keep the service in the foreground until the count returns to zero, when a
 * changed cache is saved. Status changes and worker outcomes are re-sent as local broadcasts.
 */
package id.norlavan.gendingjawaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest {

    /**
     * Null until the first put with a non-empty name, so every reader checks for null first.
     * ConcurrentHashMap lets get, put and remove run without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for filename instead of storing it, so callers unregister a
     * file by passing null. Null or empty names are ignored, so the registry never holds an empty
     * key.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when nothing is
     * stored under the name; switchCache treats null as a cue to create a placeholder map and
     * start a load.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Called when the last download finishes and from onDestroy. startSaving also skips a name
     * whose save is still in flight, so a change made then waits for a later flush.
     */
    private void flushCurrentCache() {
        if (!isChangedSinceSave()) {
            return;
        }
        startSaving(currentFileName, cacheMap);
    }

    /**
     * Writes a per-file boolean under the notfound_ prefix into private preferences;
     * mergeAndDelete reads that key and starts no further merge load for a name marked here.
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_FILENAME_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds a cache file that was loaded with the merge flag into the current one: the registered
     * map for filename takes over the listeners, absorbs the current map's entries, becomes
     * cacheMap and is registered under currentFileName. The old file is then deleted in the
     * background, marked not found and dropped from the registry. Returns false and changes
     * nothing when the name is empty, equals the current file, or has no registered map.
     */
    private static boolean tryMergeAndDelete(final AudioCacheService service, final String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFileName)) {
            AudioCacheMap fileMap = getCacheMap(filename);
            if (fileMap != null) {
                // Attached before the map becomes current, so its later status and delete events
                // reach this service's broadcasts.
                fileMap.mapListener = service.mapListener;
                fileMap.statusListener = service.statusListener;
                // Skips merging a map into itself, and skips merging when there is no current map
                // to take entries from.
                if (fileMap != service.cacheMap && service.cacheMap != null) {
                    fileMap.mergeFrom(service.cacheMap);
                }
                service.cacheMap = fileMap;
                // After this, a lookup of the current file name, as done by switchCache, finds the
                // merged map rather than the one it replaced.
                putCacheMap(service.currentFileName, service.cacheMap);

                // getFileStreamPath resolves the bare name inside the app's private files
                // directory; the delete runs asynchronously and its result is not used.
                File file = service.getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(final boolean success) {

                        }
                    }).execute(path);
                }
                // Marked even when no file existed on disk, so a later mergeAndDelete for this
                // name returns early instead of loading it again.
                markNotFound(service, filename);
                if (filename != null && filename.length() > 0) {
                    // The merged map stays registered only under the current file name.
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }

                result = true;
            }
        }
        return result;
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the generic error with an empty FILE extra; broadcastErrorMessage and the downloader
     * error path use the same action but put a URI or message in FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * loadingFileName marks the single load in flight, so a repeat request for the same name is
     * dropped until the loader reports back and the receiver resets it to "". Requesting a
     * different name replaces the tracked one, and a later cancel or error for the earlier name is
     * then ignored by the loader receiver.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            // A load of the queued name also empties the queue.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Requires a non-empty name, a non-null map and no save of the same name already in flight.
     * The map is registered under filename before the saver starts.
     * ContextCompat.startForegroundService is used, so on newer platforms the started service must
     * call startForeground soon after it starts.
     */
    private void startSaving(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            // Taken when the save starts and copied to lastSaveTime only on success. Example: save
            // starts at 100, an item changes at 150, the save ends at 200; lastSaveTime becomes
            // 100, which is below lastChangeTime 150, so the cache still counts as changed.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, a fresh placeholder is registered and a load is started; when that
     * load's LOADED broadcast arrives for the still-current name, switchCache runs again with
     * merge and merges the placeholder into whatever map is then registered, if it is a different
     * object. With a registered map it is reused, optionally after absorbing the current map.
     */
    private void switchCache(final String filename, final boolean merge) {
        AudioCacheMap fileMap = getCacheMap(filename);
        if (fileMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            fileMap.mapListener = mapListener;
            fileMap.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null && fileMap != cacheMap) {
                    fileMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = fileMap;
        }
        // Set even while the new file is still loading, so downloads started from now on are
        // tagged with this name and their broadcasts count as belonging to the current file.
        currentFileName = filename;
    }

    // True when the cache changed after it was last saved.
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * "" means no cache file has been chosen yet; switchTo then merges into the first file instead
     * of saving.
     */
    private String currentFileName = "";

    /**
     * Name of the save in flight, "" when idle; saver broadcasts carrying any other name are
     * ignored.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, "" when idle; merge loads started by mergeAndDelete never
     * set it.
     */
    private String loadingFileName;
    private String queuedFileName = "";
    /**
     * Stamped by the status listener and after each load or merge; compared with lastSaveTime by
     * isChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Changed only after a successful save. Both times start at 0, so 0 > 0 is false and a new
     * service counts as unchanged until its first status change.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Clamped at 0 in onDownloadFinished, so finish events for downloads this instance did not
     * count cannot drive it below zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so progress updates only change text and progress on the same ongoing
     * notification; setOnlyAlertOnce keeps each update from alerting again. It posts to the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes the current map, even when filename names another file; ACTION_SAVE_CACHE with
     * an explicit name therefore stores the current contents under that name.
     */
    private void saveCache(final String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The set collapses duplicates; while a URI is in it, isPending makes download return early
     * instead of starting it twice.
     */
    private void trackDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The set is discarded once empty, so isPending's null check covers the empty case.
     */
    private void removePendingDownload(final String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(final String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * When the count reaches zero, a changed cache is saved and the service leaves the foreground,
     * removing its notification. Example: two downloads make the count 2; the first finish leaves
     * 1 and stays foreground; the second makes it 0, flushes and stops.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            flushCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/' or, if there is none, after the last '\\'; a path with
     * neither comes back whole and null gives "". Example: "/cache/song.mp3" gives "song.mp3".
     */
    private static String baseName(final String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /**
     * Each receiver field is non-null only while registered; onCreate registers only when the
     * field is null and onDestroy unregisters and clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private Set<String> pendingDownloads;

    /**
     * Called after the status broadcast for each change when non-null.
     */
    private CacheRequest.Listener listener;
    /**
     * Attached to whichever map is current. Each item status change stamps lastChangeTime, which
     * makes isChangedSinceSave true for the next flush, then broadcasts the status enum name with
     * the URI in FILE.
     */
    private CacheRequest.Listener statusListener = new CacheRequest.Listener() {
        @Override
        public void onStatusChanged(final String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new LocalBinder<>(this);
    }

    /**
     * knownToCurrent holds when the event is tagged with the current cache file name; untagged or
     * foreign events are applied only if the current map already knows the URI. A DOWNLOADED event
     * tagged with another file is also handed to the updater so that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean knownToCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // Drops events for URIs that belong to another cache file and are absent from the
                // current map.
                if (!knownToCurrent && !cacheMap.isKnown(uri)) {
                    return;
                }
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                // Marking the URI pending makes a later download call for it return early, and
                // lets the finish paths below end its count.
                trackDownload(uri);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // For a URI the current map knows but that is tagged with another file, both this
                // branch and the updater branch below run.
                if (knownToCurrent || cacheMap.isKnown(uri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

                    // The autoplay intent fires after the item is marked downloaded; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Read before removePendingDownload, since removing first would make isPending
                    // false and skip onDownloadFinished.
                    boolean wasPending = knownToCurrent || isPending(uri);
                    removePendingDownload(uri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    if (wasPending) {
                        onDownloadFinished();
                    }
                }

                // The download belongs to another cache file: let the updater record it there.
                if (!knownToCurrent) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // All three of cache file name, URI and destination path must be non-empty,
                    // otherwise nothing is forwarded.
                    if (cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies the downloader's extras, such as any autoplay flag and
                            // intent, before the explicit puts below overwrite their keys.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                        updaterIntent.putExtra(EXTRA_KEY, uri);
                        updaterIntent.putExtra(EXTRA_PATH, toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!knownToCurrent && !cacheMap.isKnown(uri)) {
                    return;
                }
                // Missing extras default to 0. Example: 500000 of 1000000 bytes shows a half-full
                // bar beside the file's base name.
                long bytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                String fileName = toPath != null ? baseName(toPath) : "";
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) bytes, false)
                        .build();
                // Uses the same id as startForeground in download, so it replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!knownToCurrent && !cacheMap.isKnown(uri)) {
                    return;
                }
                // The status changes even for URIs not tracked as pending; only tagged or pending
                // ones end a download count.
                cacheMap.setItemStatus(uri, CacheItem.Status.CANCELLED);
                if (knownToCurrent || isPending(uri)) {
                    removePendingDownload(uri);
                    onDownloadFinished();
                }
                return;
            }

            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!knownToCurrent && !cacheMap.isKnown(uri)) {
                    return;
                }
                // The URI's status becomes ERROR before the error is broadcast, so listeners see
                // the new status first.
                cacheMap.setItemStatus(uri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    // The error message is passed on in the FILE extra.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ERROR);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastError();
                }
                if (knownToCurrent || isPending(uri)) {
                    removePendingDownload(uri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Plain loads are matched by loadingFileName for not-found, cancel and error, and by
     * currentFileName for loaded. Loads started by mergeAndDelete carry the merge flag and go to
     * markNotFound or tryMergeAndDelete instead, never touching loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is marked so mergeAndDelete will not retry it; a missing
                // plain file is an error only when it is the load in flight.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // The change stamp and LOADED broadcast follow only when a merge actually took
                    // place.
                    if (tryMergeAndDelete(AudioCacheService.this, filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A load that finishes after the user switched to another file is dropped
                    // here.
                    if (!filename.equals(currentFileName)) {
                        return;
                    }
                    // Merging keeps items added to the placeholder map while the load was running.
                    switchCache(filename, true);

                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    // Stamping a change makes the next flush write the merged result back to the
                    // file.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
                return;
            }

            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only results for the save in flight count. Each of the three outcomes clears savingFileName
     * so another save of that name can start, then loads the queued name if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Changes made after the save started may be missing from the file.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results from the updater started for downloads tagged with another cache file. SAVED fires
     * any autoplay intent and rebroadcasts DOWNLOADED in both cases, but only a pending URI also
     * ends its download count; cancel and error end the count only for pending URIs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);

                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                if (isPending(uri)) {
                    removePendingDownload(uri);
                    broadcastDownloaded(uri, path);
                    onDownloadFinished();
                } else {
                    broadcastDownloaded(uri, path);
                }
                return;
            }

            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePendingDownload(uri);
                    onDownloadFinished();
                }
                return;
            }

            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePendingDownload(uri);
                    onDownloadFinished();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised before any download or delete call can ask CachePolicy whether caching is
        // allowed.
        CachePolicy.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the channel must exist before startForeground
        // posts to it. It is low importance, hidden on the lock screen and has no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map equal to AudioCacheMap.EMPTY is replaced with a fresh one before the status
        // listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The service starts with no save in flight; savingFileName is reset again in
            // onDestroy.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result reaches this instance while its
        // map is being detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just reset to "", so a save still in flight does not block this final
        // save of a changed cache. Listeners are cleared afterwards, and the null cacheMap sends
        // later public calls down their null-map paths.
        flushCurrentCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it unless a new start arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current file; if both are empty, startSaving or
            // loadFile receives the empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED, nothing is saved unless a change was made after the last
            // completed save started.
            if (onlyIfChanged && !isChangedSinceSave()) {
                return START_NOT_STICKY;
            }
            saveCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SET_ITEM)) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // May be null; download then sends the downloader no autoplay intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public final void setDownloaded(final String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * filename must not be null. Starts a loader run with the merge flag; its LOADED broadcast
     * then goes through tryMergeAndDelete. Returns early for a name marked not found, meaning
     * already merged or missing, and for the current file.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                if (preferences != null) {
                    isNotFound = preferences.getBoolean(NOT_FOUND_FILENAME_PREFIX + filename, false);
                }
            }
            if (isNotFound) {
                return;
            }
            if (filename.equals(currentFileName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * filename must not be null. On the first switch, with no current name, merge is requested; it
     * takes effect only if a map is already registered under the new name. On later switches the
     * old map is saved under its old name and the new file's map replaces it without merging, so
     * items stay with their own file.
     */
    public final void switchTo(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                // Saves before switchCache replaces cacheMap, because saveCache always writes
                // whatever map is current.
                saveCache(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Preference file holding one boolean per cache file name, under keys that begin with
     * NOT_FOUND_FILENAME_PREFIX.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";
    private static final String NOT_FOUND_FILENAME_PREFIX = "notfound_";

    /**
     * Actions received through onStartCommand or sent to the downloader and updater; each string
     * must match the one used on the other side.
     */
    private static final String ACTION_START = "id.norlavan.gendingjawaoffline.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "id.norlavan.gendingjawaoffline.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "id.norlavan.gendingjawaoffline.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "id.norlavan.gendingjawaoffline.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "id.norlavan.gendingjawaoffline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_SET_DOWNLOADED = "id.norlavan.gendingjawaoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_DELETE = "id.norlavan.gendingjawaoffline.AudioCache.action.DELETE";
    private static final String ACTION_CANCEL_DOWNLOAD = "id.norlavan.gendingjawaoffline.FileDownloader.action.CANCEL";

    /**
     * Actions this service sends through LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_LOADED = "id.norlavan.gendingjawaoffline.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "id.norlavan.gendingjawaoffline.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_DOWNLOADING = "id.norlavan.gendingjawaoffline.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "id.norlavan.gendingjawaoffline.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED = "id.norlavan.gendingjawaoffline.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "id.norlavan.gendingjawaoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_STATUS_CHANGED = "id.norlavan.gendingjawaoffline.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Receivers register only for these exact strings, so they must match what the worker services
     * broadcast.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "id.norlavan.gendingjawaoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "id.norlavan.gendingjawaoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "id.norlavan.gendingjawaoffline.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.FileDownloader.broadcast.ERROR";

    private static final String SAVER_BROADCAST_SAVED = "id.norlavan.gendingjawaoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_BROADCAST_LOADED = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.AudioCacheLoader.broadcast.ERROR";

    private static final String UPDATER_BROADCAST_SAVED = "id.norlavan.gendingjawaoffline.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Extra keys shared by incoming, outgoing and forwarded intents; the forwarded downloader
     * extras keep these keys.
     */
    private static final String EXTRA_STATUS = "id.norlavan.gendingjawaoffline.extra.STATUS";
    private static final String EXTRA_FILENAME = "id.norlavan.gendingjawaoffline.extra.FILENAME";
    private static final String EXTRA_FILE = "id.norlavan.gendingjawaoffline.extra.FILE";
    private static final String EXTRA_FROM_URI = "id.norlavan.gendingjawaoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "id.norlavan.gendingjawaoffline.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "id.norlavan.gendingjawaoffline.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "id.norlavan.gendingjawaoffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "id.norlavan.gendingjawaoffline.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "id.norlavan.gendingjawaoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "id.norlavan.gendingjawaoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "id.norlavan.gendingjawaoffline.extra.ERROR_MESSAGE";
    private static final String EXTRA_KEY = "id.norlavan.gendingjawaoffline.extra.KEY";
    private static final String EXTRA_PATH = "id.norlavan.gendingjawaoffline.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "id.norlavan.gendingjawaoffline.extra.MERGE_AND_DELETE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "id.norlavan.gendingjawaoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "id.norlavan.gendingjawaoffline.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_ACCEPT_HEADER = "id.norlavan.gendingjawaoffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "id.norlavan.gendingjawaoffline.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "id.norlavan.gendingjawaoffline.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String MIME_TYPE_AUDIO = "audio/*";
    private static final String MIME_TYPE_TEXT_HTML = "text/html";

    /**
     * Turns delete outcomes reported by the current map into DELETED or ERROR broadcasts; the
     * error text is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public void onDeleteResult(final String fromUri, final String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initialisers run in declaration order, so mapListener, declared above, is already set
     * when this map is built. Replaced on load, merge or switch, and null after onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Also used by the updater receiver to announce downloads recorded into another cache file.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void updateProgress(final String fromUri, int percent) {
        if (cacheMap != null) {
            cacheMap.updateProgress(fromUri, percent);
        }
    }

    public final boolean download(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached and present on disk, or was handed
     * to the downloader; false for a null map, an empty URI or when caching is not allowed.
     * Example: a cached URI whose file exists gets READY and an ALREADY_IN_CACHE broadcast, and
     * the counter returns to its previous value; if the map says cached but the file is gone, it
     * downloads again.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder
                .setContentText("")
                .build();
        // Counted before any of the early returns below, so each call that gets past the pending
        // check raises the counter by one. It comes down through onDownloadFinished, which the
        // returns that start no download call at once.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // overwrite forces a new download even when the cached file exists.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    File toFile = new File(toPath);
                    if (toFile.exists()) {
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);

                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(intent);

                        onDownloadFinished();
                        return true;
                    }
                }
                // When caching is not allowed, false is returned below.
                if (CachePolicy.isCachingAllowed()) {
                    // QUEUED is set before the downloader starts; cancelDownload acts only on
                    // QUEUED or DOWNLOADING items.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                    String toPath;

                    File directory = new File(cacheMap.getDirectory());
                    directory.mkdirs();

                    // A path is created and stored on the item before the intent reads it back
                    // from the map.
                    toPath = cacheMap.createFilePath(fromUri);
                    cacheMap.setFilePath(fromUri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, MIME_TYPE_AUDIO);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tags the download with the current file name, so the receivers can tell
                    // whether its results belong to the map that is current when they arrive.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add(MIME_TYPE_TEXT_HTML);
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    startService(intent);

                    // Recorded after startService, so a DOWNLOADED result handled later finds the
                    // URI pending.
                    trackDownload(fromUri);
                    return true;
                }
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Returns false without changes for a null map, an empty URI, disallowed caching or an
     * uncached item. With an existing file the delete runs in a FileDeleteTask and the item is
     * reset only in its callback, which reads the cacheMap field when it runs. A missing file
     * resets the item at once, and an empty path changes nothing; true means a delete was started
     * or attempted, not that a file was removed.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!CachePolicy.isCachingAllowed()) {
            return false;
        }
        if (!cacheMap.isCached(fromUri)) {
            return false;
        }
        final String toPath = cacheMap.getFilePath(fromUri);
        if (toPath != null && toPath.length() > 0) {
            File file = new File(toPath);
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onResult(final boolean success) {
                        if (success) {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, toPath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                }).execute(toPath);
                return true;
            }
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the URI, unlike broadcastError, which sends an empty FILE
     * extra.
     */
    final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the request goes to the downloader tagged
     * with the current file name, and its CANCELLED broadcast is handled by the downloader
     * receiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap == null) {
            return;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.Status status = cacheMap.getItemStatus(fromUri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent(ACTION_CANCEL_DOWNLOAD, null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns CacheItem.empty() once the map is gone, so callers get an item object instead of
     * null.
     */
    public final CacheItem getItem(final String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final void setStatus(final String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    /**
     * True for any item the map knows, cached or not; isCached below checks that the item is
     * cached.
     */
    public final boolean contains(final String fromUri) {
        return cacheMap != null && cacheMap.isKnown(fromUri);
    }

    public final boolean isCached(final String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    public final String getFilePath(final String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    // A CacheItem's relative file name is resolved inside the cache directory; no map gives "".
    public final String getCachedFilePath(final String fileName) {
        if (new File(fileName).isAbsolute()) {
            return fileName;
        }
        // Example: "song.mp3" becomes the cache directory followed by "/song.mp3".
        return cacheMap != null ? new File(cacheMap.getDirectory(), fileName).getAbsolutePath() : "";
    }

    public final void setPosition(final String fromUri, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(fromUri, position);
        }
    }

    /**
     * Set in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

}
