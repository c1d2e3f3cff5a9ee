/*
 * Decides cache permissions from live device state on every call: getCacheDirectory picks the
 * folder, isCachingAllowed checks that the folder can take files, and isAutoDownloadEnabled adds a
 * network check on top. Nothing is remembered between calls, so an unmounted volume or a network
 * change shows at the next question.
 */
package id.norlavan.gendingjawaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Answers from the device's current state whether tracks can be cached and whether queued
 * downloads may start on their own. Needs the application context, handed over once by
 * init(Context) (AudioCacheService.onCreate); until then nothing is allowed.
 */
public final class CachePolicy {

    private static final String DIRECTORY_NAME = "audio_cache";

    // Below this much free space on the cache's volume no new download is started.
    private static final long MIN_FREE_BYTES = 16L * 1024 * 1024;

    /**
     * volatile so that the value set by init is seen by callers on worker threads.
     */
    private static volatile Context appContext;

    private CachePolicy() {
    }

    public static void init(final Context context) {
        // The application context is kept instead of the one passed in, so this static field never
        // holds a service or activity.
        appContext = context.getApplicationContext();
    }

    /**
     * The app's folder on external storage while that is mounted, else the one in internal
     * storage. Null before init. Paths already stored in a map stay valid when this changes.
     */
    static File getCacheDirectory() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the state is
        // checked for that same volume.
        if (base == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(base))) {
            base = context.getFilesDir();
        }
        return base != null ? new File(base, DIRECTORY_NAME) : null;
    }

    /**
     * True when the cache folder exists or can be made, is writable and has room.
     */
    public static boolean isCachingAllowed() {
        File directory = getCacheDirectory();
        // The order matters: mkdirs runs only when the folder is missing, creating it as a side
        // effect of asking, and the write and space checks run only on a folder that exists.
        return directory != null
                && (directory.isDirectory() || directory.mkdirs())
                && directory.canWrite()
                && directory.getUsableSpace() >= MIN_FREE_BYTES;
    }

    /**
     * True when caching is allowed and the active network is connected and not metered, so
     * queued downloads cost the user nothing.
     */
    public static boolean isAutoDownloadEnabled() {
        Context context = appContext;
        if (context == null || !isCachingAllowed()) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and so false; a connected but metered network also gives
        // false.
        return info != null && info.isConnected() && !connectivityManager.isActiveNetworkMetered();
    }
}
