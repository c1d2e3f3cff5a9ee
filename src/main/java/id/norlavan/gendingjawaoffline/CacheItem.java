/*
 * Holds the state of one cached track in public fields, and hands out separate objects through
 * empty() and copy(), so a reference given away cannot change a map entry.
 */
package id.norlavan.gendingjawaoffline;

/**
 * One entry of an AudioCacheMap: what the cache knows about a single track URI. The fields are
 * read directly by the screens; AudioCacheMap is the only writer.
 */
public class CacheItem {

    /**
     * The download states (NONE to ERROR) are set by AudioCacheService, the player states
     * (PLAYING to STOPPED) by the screens while they mirror the player.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;

    /** True while the downloaded file is kept in the cache. */
    public boolean stored;

    /** Absolute path of the cached file, or "" when none was assigned yet. */
    public String fileName = "";

    /** Remembered play position in milliseconds. */
    public int position;

    /** Download progress in percent. Not saved. */
    public int progress;

    /**
     * A fresh entry each time, so a caller that changes it cannot change what others get.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy, progress included; fileName is an immutable String, so sharing it is
     * enough, and changes to the copy never reach this entry.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.stored = stored;
        item.fileName = fileName;
        item.position = position;
        item.progress = progress;
        return item;
    }
}
