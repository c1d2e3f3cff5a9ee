/*
 * Single-method callback, usable as a lambda, that receives a track's TrackTags.
 */
package id.norlavan.gendingjawaoffline;

/** Receives a track's tags; null when the track has none. */
public interface TrackTagsListener {
    void onTagsReady(TrackTags meta);
}
