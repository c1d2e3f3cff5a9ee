/*
 * In-memory index of cache entries keyed by track URI, with JSON persistence. obtain creates
 * entries lazily the first time a setter needs them, and nothing here removes an entry. Readers
 * such as isCached, getFilePath and getItemStatus give empty answers for unknown or null URIs.
 * Setters compare before writing and only then call notifyChanged. load/readFrom and save/writeTo
 * round-trip status, the stored flag, the file path and the position.
 */
package id.norlavan.gendingjawaoffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contents of one cache file: track URI → CacheItem. Safe to use from several threads (the
 * service's main thread, the screens' sync task and the updater). Every change to a saved field of
 * an entry is reported to statusListener, so the owner knows the file needs saving; download
 * progress is not saved and not reported.
 */
public class AudioCacheMap {

    public interface Listener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /** Sentinel for "no map"; AudioCacheService never attaches listeners to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * A fixed charset for both writing and reading, so the file does not depend on the device's
     * default encoding.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Public and read without a lock; notifyChanged copies it into a local first, so clearing it
     * on another thread between the check and the call cannot cause a null call.
     */
    public Listener mapListener;
    public CacheRequest.Listener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final Listener listener) {
        mapListener = listener;
    }

    /**
     * Copies the entries of other whose URI is not in this map yet. Entries already here win.
     */
    public void mergeFrom(final AudioCacheMap other) {
        if (other == null) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // An entry present on both sides keeps this map's state; for example, a position
            // recorded here is not replaced by the other map's.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    public boolean isKnown(final String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * True when the entry's file is kept in the cache and has a path.
     */
    public boolean isCached(final String uri) {
        CacheItem item = find(uri);
        // Both the stored flag and a non-empty path are needed: an entry whose status is
        // DOWNLOADED but whose stored flag is false is not cached.
        return item != null && item.stored && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * The live entry, or CacheItem.empty() for an unknown URI.
     */
    public CacheItem getItem(final String uri) {
        CacheItem item = find(uri);
        // Changes a caller makes directly to the returned entry's fields do not go through
        // notifyChanged.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getItemStatus(final String uri) {
        CacheItem item = find(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Creates the entry when absent. The listener hears of it only when the status really changes.
     */
    public void setItemStatus(final String uri, final CacheItem.Status status) {
        if (uri == null || status == null) {
            return;
        }
        // obtain runs before the comparison, so the entry exists afterwards even when nothing is
        // reported.
        CacheItem item = obtain(uri);
        if (item.status != status) {
            item.status = status;
            notifyChanged(uri, item);
        }
    }

    /**
     * Sets the stored flag. An unknown URI gets an entry only when the flag is set.
     */
    public void setDownloaded(final String uri, final boolean downloaded) {
        // setDownloaded(u, false) on an unknown u returns at once; setDownloaded(u, true) creates
        // the entry and reports only if the flag actually flips.
        if (uri == null || (!downloaded && !isKnown(uri))) {
            return;
        }
        CacheItem item = obtain(uri);
        if (item.stored != downloaded) {
            item.stored = downloaded;
            notifyChanged(uri, item);
        }
    }

    /**
     * The entry's file path, or "" when none is known.
     */
    public String getFilePath(final String uri) {
        CacheItem item = find(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public void setFilePath(final String uri, final String path) {
        if (uri == null) {
            return;
        }
        CacheItem item = obtain(uri);
        // A null path is stored as "", so this setter never leaves null behind, and clearing a
        // path that is already "" reports nothing.
        String fileName = path != null ? path : "";
        if (!fileName.equals(item.fileName)) {
            item.fileName = fileName;
            notifyChanged(uri, item);
        }
    }

    /**
     * A path in getDirectory() for the URI's download. Named after the URI's last path segment and
     * keeping its extension, with "_1", "_2", ... added before the extension until the name is
     * neither on disk nor the path of another entry. Returns "" when there is no cache folder.
     */
    public synchronized String createFilePath(final String uri) {
        String directory = getDirectory();
        if (directory.length() == 0 || uri == null) {
            return "";
        }
        String name = Uri.parse(uri).getLastPathSegment();
        String extension = "";
        if (name == null) {
            name = "";
        }
        int dot = name.lastIndexOf('.');
        // An extension is split off only when the dot is not the first character and the suffix,
        // dot included, is at most 6 characters. "song.mp3" gives "song" + ".mp3", while ".hidden"
        // and "file.backup1" keep their whole name as the base.
        if (dot > 0 && name.length() - dot <= 6) {
            extension = sanitize(name.substring(dot));
            name = name.substring(0, dot);
        }
        name = sanitize(name);
        if (name.length() == 0) {
            name = "track";
        }

        File file = new File(directory, name + extension);
        // With song.mp3 on disk and song_1.mp3 recorded for another URI, the loop tries song.mp3
        // and song_1.mp3 and returns .../song_2.mp3. A path recorded for this same URI does not
        // count as taken, but a file already on disk always does.
        for (int i = 1; file.exists() || isPathUsed(file.getPath(), uri); i++) {
            file = new File(directory, name + "_" + i + extension);
        }
        return file.getPath();
    }

    /**
     * The cache folder's path, "" before CachePolicy.init.
     */
    public String getDirectory() {
        // Read again on every call, so the answer follows CachePolicy's current folder.
        File directory = CachePolicy.getCacheDirectory();
        return directory != null ? directory.getPath() : "";
    }

    /**
     * Known entries only.
     */
    public void updateProgress(final String uri, final int percent) {
        CacheItem item = find(uri);
        if (item != null) {
            // There is no range check: percent is stored as given.
            item.progress = percent;
        }
    }

    /**
     * Remembers a play position. Resetting an unknown URI to 0 adds no entry.
     */
    public void setPosition(final String uri, final int ms) {
        // setPosition(u, 0) on an unknown u does nothing; setPosition(u, 5000) creates the entry,
        // and a second setPosition(u, 5000) reports nothing.
        if (uri == null || (ms == 0 && !isKnown(uri))) {
            return;
        }
        CacheItem item = obtain(uri);
        if (item.position != ms) {
            item.position = ms;
            notifyChanged(uri, item);
        }
    }

    /**
     * Reads the map saved under filename in the app's private files. A missing file throws
     * FileNotFoundException, an unreadable or corrupt one IOException. The map has no listeners.
     */
    public static AudioCacheMap load(final Context context, final String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        // The stream is closed even when reading or parsing throws.
        try {
            return readFrom(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map under filename in the app's private files.
     */
    public void save(final Context context, final String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file, so a failure part way through writeTo leaves a
        // partial file that readFrom then rejects as corrupt.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * JSON: {"items":[{"uri":..,"status":..,"stored":..,"file":..,"position":..}]}.
     */
    public void writeTo(final OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // The ConcurrentHashMap iterator takes no lock, so entries changed during the write
            // may or may not appear in the output.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("uri", entry.getKey());
                object.put("status", item.status.name());
                object.put("stored", item.stored);
                // A null path is written as "", so readFrom, which requires "file", always finds a
                // string there.
                object.put("file", item.fileName != null ? item.fileName : "");
                object.put("position", item.position);
                array.put(object);
            }
            JSONObject root = new JSONObject();
            root.put("items", array);
            out.write(root.toString().getBytes(UTF_8));
        } catch (JSONException e) {
            // JSON errors are wrapped so that callers deal with a single exception type.
            throw new IOException(e);
        }
    }

    public static AudioCacheMap readFrom(final InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The whole stream is read into memory before parsing; readFrom does not close it, and
        // load does.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject root = new JSONObject(new String(bytes.toByteArray(), UTF_8));
            JSONArray array = root.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // Every key is required. A missing key throws JSONException and an unknown status
                // name makes valueOf throw IllegalArgumentException; both become IOException, so
                // one bad entry rejects the whole file. Progress is not read.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.stored = object.getBoolean("stored");
                item.fileName = object.getString("file");
                item.position = object.getInt("position");
                // When a uri appears twice in the file, the entry read last wins.
                map.items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Corrupt cache file", e);
        }
        return map;
    }

    private CacheItem find(final String uri) {
        return uri != null ? items.get(uri) : null;
    }

    private CacheItem obtain(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem created = new CacheItem();
            // putIfAbsent makes simultaneous first calls for one URI agree on a single entry: the
            // losing thread's new item is dropped and the winner's is returned.
            item = items.putIfAbsent(uri, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    private boolean isPathUsed(final String path, final String exceptUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Only exact path strings are compared.
            if (!entry.getKey().equals(exceptUri) && path.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    private void notifyChanged(final String uri, final CacheItem item) {
        CacheRequest.Listener listener = statusListener;
        if (listener != null) {
            // The entry's current status is passed even when only the path, the stored flag or the
            // position changed, so the listener cannot tell which field moved.
            listener.onStatusChanged(uri, item.status);
        }
    }

    private static String sanitize(final String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
