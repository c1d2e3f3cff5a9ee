/*
 * Single callback that takes a track's title, album, artist and year together.
 */
package id.norlavan.gendingjawaoffline;

/** Receives a track's tags from AssetMetadataTask or TrackInfoFetchTask; missing tags are null. */
public interface TrackInfoReceiver {
    void onTrackInfoReceived(String title, String album, String artist, String year);
}
