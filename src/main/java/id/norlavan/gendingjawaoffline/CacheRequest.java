/*
 * Declares only the Listener callback, which reports a track URI's new cache status.
 */
package id.norlavan.gendingjawaoffline;

/**
 * Implemented by AudioCacheService, the one place cache requests are made to.
 */
public interface CacheRequest {

    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
