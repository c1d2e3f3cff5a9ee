/*
 * Holds one screen's tracks, its play order, its current position and its modes, together with two
 * workers that produce Playlists. PlaylistExpander gathers tracks from parallel resource arrays
 * and expands M3U entries read from the network or the assets; build then turns them into a
 * Playlist. PlaylistStorage saves a Playlist as JSON and restores it through load followed by
 * readPlaylist. Both workers share Task's volatile state, which another thread may set to
 * CANCELLED mid-run; finish never overwrites that cancel. Playing code walks the tracks with next
 * and previous, which follow the play order and the repeat mode.
 */
package id.norlavan.gendingjawaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with their play order and modes. The id is the asset key of the
 * playlist, which also names its asset folder, so it stays the same across load, expand and save.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // Who moves to the next track: the user (always wraps) or the end of a track (follows repeat).
    public enum PlaylistAdvance { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String coverArt;
    public String folder;
    public String className;
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Owned copy: setItems copies the given list, so later changes to the caller's list do not
     * reach it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    // Play order: the item indexes in the order they are played; list order unless shuffled.
    private int[] order = new int[0];
    /**
     * True once shuffle has filled order; orderAt checks it so SHUFFLE mode shuffles only once,
     * and a built or restored playlist starts unshuffled.
     */
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    /**
     * Resets the play order to list order, e.g. three tracks give [0, 1, 2], and keeps order as
     * long as items, which shuffle and the order loops rely on.
     */
    private void setItems(List<AudioItem> tracks) {
        items.clear();
        items.addAll(tracks);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1 for no current track, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Because -1 is excluded, isCurrentIndex(-1) is false even when there is no current track.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameTrack, not equals, and returns the first match.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another playlist with a null id; tracks are not
        // compared.
        return other != null && id != null && id.equals(other.id);
    }

    // Identity: true only for this very object.
    public boolean matches(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored order arrays, which keep a shuffled order even while mode is
        // SEQUENTIAL.
        return other != null && Arrays.equals(order, other.order);
    }

    // Only the play order changes; the rows keep their list order.
    public void shuffle() {
        // Shuffles a fresh list 0..size-1 with Collections.shuffle's default randomness; the copy
        // below needs order to have items.size() slots, as setItems ensures.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        shuffled = true;
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    // Order used for playing: list order while sequential, even if a shuffled order is kept. A
    // playlist given SHUFFLE by its mode field alone is shuffled when first played.
    private int orderAt(int position) {
        // Side effect: the first lookup in SHUFFLE mode creates the order, so positionOfCurrent
        // and next then see one consistent order.
        if (mode == PlaylistMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        // Example: with order [2, 0, 1], position 1 gives item 0 in SHUFFLE and item 1 in
        // SEQUENTIAL.
        return mode == PlaylistMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Maps currentIndex back to its play position by a linear search; -1 when there is no current
     * track.
     */
    private int positionOfCurrent() {
        for (int i = 0; i < order.length; i++) {
            if (orderAt(i) == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOfCurrent();
        // Wraps to the last play position at the start, and also when there is no current track;
        // repeat mode is not consulted. Example: sequential, 3 items, current 0 gives currentIndex
        // 2.
        currentIndex = orderAt(position <= 0 ? items.size() - 1 : position - 1);
    }

    /** Returns false when nothing follows: the end of the list with repeat off after a track ends. */
    public boolean next(PlaylistAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOfCurrent();
        // No current track yet: start at the first play position, whatever the advance.
        if (position == -1) {
            currentIndex = orderAt(0);
            return true;
        }
        // A finished track under ONE_TRACK keeps currentIndex, so the same track plays again; a
        // MANUAL advance still moves on.
        if (advance == PlaylistAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example: shuffled order [2, 0, 1] with current item 0 is position 1, so next makes item
        // 1 current.
        if (position + 1 < items.size()) {
            currentIndex = orderAt(position + 1);
            return true;
        }
        // At the last position MANUAL always wraps to the first; AUTOMATIC wraps only with
        // ALL_TRACKS, otherwise currentIndex stays and false is returned.
        if (advance == PlaylistAdvance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = orderAt(0);
            return true;
        }
        return false;
    }

    /**
     * True when any pair of entries at the same index is an M3U type with a non-empty file name;
     * entries past the shorter array are ignored.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.M3U && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole stream with no size limit, decodes it as UTF-8 and closes it even when
     * reading fails.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // Life cycle of a load, save or expansion, shared by PlaylistStorage and PlaylistExpander.
    static class Task {
        /**
         * Volatile so that a cancel set on one thread is seen by the loops of addTracks and
         * readM3u running on another.
         */
        volatile PlaylistStorage.LoaderState state = PlaylistStorage.LoaderState.STARTED;

        public boolean isStarted() {
            return state == PlaylistStorage.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistStorage.LoaderState.FAILED;
        }

        // A cancel that arrived meanwhile is kept.
        void finish(PlaylistStorage.LoaderState end) {
            if (state != PlaylistStorage.LoaderState.CANCELLED) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist. With a Context it is the screens' builder (key, modes, class name and
     * fromResources); with an id and title it is the managers' worker, which copies the playlist
     * fields and expands each M3U entry of the resource arrays into the tracks it lists.
     */
    public static class PlaylistExpander extends Task {
        // The worker is created without a Context; M3U files in the assets are read through the
        // application context of the last builder, which the screens always create first.
        private static Context appContext;

        public String key;
        public ExpandMode expandMode;
        public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String coverArt;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // Stored in a static field, so every later worker shares it; the application context
            // keeps no screen referenced.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            // key becomes both the id and the folder of the built playlist, and prefixes asset M3U
            // paths.
            this.key = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of files without expanding M3U; titles, descriptions and types
         * must be at least as long as files, or it throws ArrayIndexOutOfBoundsException.
         */
        public PlaylistExpander fromResources(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayRes);
            String[] titles = res.getStringArray(titlesArrayRes);
            String[] descriptions = res.getStringArray(descriptionsArrayRes);
            String[] types = res.getStringArray(typesArrayRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Runs on the caller's thread and checks for a cancel before each entry; unlike in
            // fromResources, a short array here is caught and ends in FAILED.
            state = PlaylistStorage.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                    if (source == AudioItem.Source.M3U) {
                        // The M3U entry's own title is dropped: its tracks take titles from the
                        // file and share the entry's description.
                        tracks.addAll(readM3u(files[i], descriptions[i]));
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
                finish(PlaylistStorage.LoaderState.FINISHED);
            } catch (IOException | RuntimeException e) {
                Log.w("Playlist", "Unable to expand " + key, e);
                finish(PlaylistStorage.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * Reads "#EXTINF:seconds,title" lines, each followed by the track's location: an http(s)
         * URL (a stream when seconds is negative) or an asset path in the playlist folder.
         */
        private List<AudioItem> readM3u(String file, String description) throws IOException {
            String text;
            if (file.matches("(?i)^https?://.*")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                try {
                    // getResponseCode connects; a 4xx or 5xx status becomes an IOException, which
                    // addTracks turns into FAILED.
                    if (connection.getResponseCode() >= 400) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                    }
                    text = readAll(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                // Asset paths are relative to the folder named by key, e.g. key x and file a.m3u
                // open x/a.m3u; with no key the file name is used as it is.
                text = readAll(appContext.getAssets().open(key != null && key.length() > 0 ? key + "/" + file : file));
            }
            List<AudioItem> result = new ArrayList<>();
            String trackTitle = null;
            boolean live = false;
            BufferedReader reader = new BufferedReader(new StringReader(text));
            // Stops at a cancel between lines; the partial list is then discarded, because build
            // returns null for a cancelled task.
            for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // 8 is the length of "#EXTINF:". Example: "#EXTINF:-1,Radio" gives seconds
                    // "-1", so live, and title "Radio"; with no comma the title is null.
                    String seconds = line.substring(8, comma < 0 ? line.length() : comma).trim();
                    live = seconds.startsWith("-");
                    trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    AudioItem.Source source = !line.matches("(?i)^https?://.*") ? AudioItem.Source.ASSET
                            : live ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE;
                    result.add(new AudioItem(line, trackTitle != null ? trackTitle : line, description, source));
                    // Reset so that a location without its own #EXTINF line takes the location as
                    // its title and is not live.
                    trackTitle = null;
                    live = false;
                }
            }
            return result;
        }

        /** Null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A builder that never ran addTracks is still STARTED, so it builds from the tracks
            // added by fromResources.
            if (isFailed() || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.folder = key;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.coverArt = coverArt;
            playlist.className = className;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            // Copies the tracks in list order; a SHUFFLE mode is applied on first play by orderAt.
            playlist.setItems(tracks);
            return playlist;
        }

        public void cancel() {
            // Only sets the state; a running addTracks notices it at its next entry or M3U line,
            // and finish keeps it.
            state = PlaylistStorage.LoaderState.CANCELLED;
        }
    }

    /** Reads and writes a playlist as JSON in a private file of the app. */
    public static class PlaylistStorage extends Task {
        public enum LoaderState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Milliseconds from System.currentTimeMillis, set by save and read back by load.
         */
        public long timestamp;
        /**
         * Set only by the one-argument constructor, and save needs it.
         */
        private Playlist playlist;
        /**
         * Parsed by load and read by readPlaylist, so load must succeed first.
         */
        private JSONObject json;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a file that is not a playlist fails. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                String text = readAll(context.openFileInput(filename));
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Missing text fields read as null, matching save, where org.json leaves out a key put
         * with a null value; mode, repeatMode, tracks and each track's uri and source are
         * required.
         */
        public Playlist readPlaylist(Context context) {
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.artist = json.optString("artist", null);
                result.album = json.optString("album", null);
                result.coverArt = json.optString("coverArt", null);
                result.folder = json.optString("folder", null);
                result.className = json.optString("className", null);
                // An unknown enum name throws IllegalArgumentException from valueOf and, like a
                // missing key, gives null with FAILED.
                result.mode = PlaylistMode.valueOf(json.getString("mode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    tracks.add(item);
                }
                // The shuffle order is not stored, so a restored playlist starts in list order and
                // a SHUFFLE mode reshuffles on first play.
                result.setItems(tracks);
                // A saved index outside the restored tracks, e.g. 5 with 3 tracks, becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * Overwrites the file in MODE_PRIVATE; JSON errors come back wrapped in IOException, so
         * callers handle one exception type.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // Stamped before writing, so timestamp changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("artist", playlist.artist);
                out.put("album", playlist.album);
                out.put("coverArt", playlist.coverArt);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("mode", playlist.mode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // Reads the private field directly; neither the play order nor the shuffled flag
                // is written.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                // Tracks are written in list order, the order setItems restores.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", array);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }
    }
}
