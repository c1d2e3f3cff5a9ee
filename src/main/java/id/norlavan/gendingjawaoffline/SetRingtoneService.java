/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * the asset folder and the sound type, then opens the source through open. From Android 10 on it
 * copies into a MediaStore entry the resolver creates; on older releases it copies into a file in
 * a public folder and then registers that file. The resulting content URI becomes the default for
 * the type, and one local broadcast always reports the outcome. getDirectoryForType rejects
 * unknown types before anything is copied, and getValues with getMimeType builds the row columns
 * that both paths share.
 */
package id.norlavan.gendingjawaoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * IntentService that copies a track's audio (a bundled asset or a remote file) into the shared
 * Ringtones, Notifications or Alarms folder of external storage, adds it to the MediaStore and
 * makes it the default sound of that type. It broadcasts RINGTONE_SET, or ERROR after any failure.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    /**
     * Extras and actions all start with the fully qualified class name, which keeps them distinct
     * from keys that other classes define.
     */
    private static final String PREFIX = SetRingtoneService.class.getName() + ".";

    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    static final String ACTION_BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_BROADCAST_ERROR = PREFIX + "ERROR";

    private static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Used for both connecting and reading, so a server that stalls longer than this makes the
     * call throw an IOException, and the request ends in ERROR.
     */
    private static final int TIMEOUT_MILLISECS = 30000;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so it is set whenever a
     * request is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService can be handed a null intent; nothing is broadcast in that
        // case.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // 0 is the fallback when the extra is absent, and it matches no case in
        // getDirectoryForType. directory is then null, nothing is copied, and only ERROR is sent.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory = getDirectoryForType(type);
        // Decides which single broadcast goes out at the end; it becomes true only after the
        // default sound has been set.
        boolean done = false;
        // Only files can be copied: a live stream has no end and an M3U entry is no audio.
        if (item != null && item.uri != null && directory != null
                && (item.isAsset() || item.source == AudioItem.Source.REMOTE)) {
            // An asset path keeps only its last component, so "gending/a.mp3" gives "a.mp3". A URL
            // gives its last path segment without the query, or null when it has no path, and the
            // check below rejects that null.
            String name = item.isAsset() ? new File(item.uri).getName()
                    : Uri.parse(item.uri).getLastPathSegment();
            // try-with-resources closes the source on every exit, including when the missing-name
            // IOException is thrown just below.
            try (InputStream in = open(item, folder)) {
                if (name == null || name.length() == 0) {
                    throw new IOException("No file name in " + item.uri);
                }
                // Both storage paths start from the same title, MIME type and type flags, and each
                // then adds its own location columns.
                ContentValues values = getValues(item, name, type);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the MediaStore creates the file and hands out its stream.
                    values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
                    // RELATIVE_PATH takes the public folder with a trailing slash, for example
                    // Environment.DIRECTORY_RINGTONES followed by "/".
                    values.put(MediaStore.Audio.Media.RELATIVE_PATH, directory + "/");
                    // IS_PENDING 1 keeps the new entry hidden from other apps while bytes are
                    // still being written; it is cleared only after the copy finishes.
                    values.put(MediaStore.Audio.Media.IS_PENDING, 1);
                    // insert may return null. Nothing is copied then, and because uri stays null
                    // the request ends in ERROR.
                    uri = getContentResolver().insert(AUDIO_URI, values);
                    if (uri != null) {
                        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                            copy(in, out);
                        }
                        // clear drops the columns that were already inserted, so the update
                        // changes only IS_PENDING.
                        values.clear();
                        values.put(MediaStore.Audio.Media.IS_PENDING, 0);
                        getContentResolver().update(uri, values, null, null);
                    }
                } else {
                    // Before Android 10 the file is written directly into the public folder,
                    // replacing any existing file of that name, and the row points at it through
                    // DATA.
                    File file = copy(in, new File(Environment.getExternalStoragePublicDirectory(directory), name));
                    values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(AUDIO_URI, values);
                }
                // Success requires both a row URI and a setActualDefaultRingtoneUri call that
                // returns normally; any exception leaves done false.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            } catch (IOException | RuntimeException e) {
                // Includes the SecurityException thrown without the write-settings grant.
                Log.w(TAG, "Could not set sound type " + type, e);
            }
        }
        // Exactly one broadcast goes out per handled intent, with no extras, so listeners learn
        // only success or failure, not which item or type it was.
        Intent message = new Intent(done ? ACTION_BROADCAST_RINGTONE_SET : ACTION_BROADCAST_ERROR);
        // Every category on an intent must appear in the receiver's IntentFilter, so listeners
        // must declare CATEGORY_DEFAULT.
        message.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Maps a single RingtoneManager type to the public folder of the same kind. Any other value,
     * including a combined flag such as TYPE_ALL, gives null, and the caller treats null as a
     * refusal.
     */
    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            default: return null;
        }
    }

    /**
     * An asset is read from the APK under folder when one is given: folder "music" with uri
     * "a.mp3" opens "music/a.mp3". Any other source is fetched with an HTTP GET.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0
                    ? item.uri : folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        // getResponseCode sends the request, and any status other than 200 counts as a failure,
        // including 206 or a redirect that was not followed.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The connection is released here because no stream is returned that could close it.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * A null output stream becomes an IOException, so the caller's single catch handles it and
     * reports ERROR.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output stream");
        }
        // Copies in 8 KiB chunks. read returns -1 only at end of stream, and each short read is
        // written with its exact count.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Creates any missing parent folders first. If a folder cannot be made, FileOutputStream
     * throws FileNotFoundException, which is an IOException. target is returned so the caller can
     * record its path.
     */
    private static File copy(InputStream in, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        return target;
    }

    /**
     * Exactly one of the three IS_ flags is true, chosen by type, and IS_MUSIC is false, so the
     * row is never marked as music.
     */
    private static ContentValues getValues(AudioItem item, String name, int type) {
        ContentValues values = new ContentValues();
        // A missing title falls back to the file name, for example "a.mp3".
        values.put(MediaStore.Audio.Media.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.Audio.Media.MIME_TYPE, getMimeType(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }

    static String getMimeType(String name) {
        // Takes the text after the last dot, lower-cased with Locale.ROOT so the result does not
        // depend on the device language; "Song.MP3" gives "mp3". A name without a dot yields the
        // whole name, because lastIndexOf returns -1 and substring starts at 0.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/x-wav";
            default:
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                // Other extensions are looked up in the platform table. An unknown or non-audio
                // result falls back to audio/mpeg: "x.txt" maps to text/plain, which is refused,
                // so the row still gets an audio type.
                return mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg";
        }
    }
}
