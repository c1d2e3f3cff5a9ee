/*
 * Base for background track-info tasks, with helpers that read four tags from a
 * MediaMetadataRetriever, release it and pass the result to a TrackInfoReceiver.
 */
package id.norlavan.gendingjawaoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common supertype of the track-info tasks, so a screen can keep the running one in one field and
 * cancel it. A cancelled task delivers nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

    /**
     * Reads the title, album, artist and year tags, in that order, from a retriever whose data
     * source is set. Missing tags are null.
     */
    protected static String[] readTags(MediaMetadataRetriever retriever) {
        // deliverTags relies on this array order: index 0 is the title, through index 3, the year.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /** Releases the retriever; a failure to release is only logged. */
    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Hands tags from readTags to the receiver; null tags (a retriever failure) give all nulls. */
    protected static void deliverTags(TrackInfoReceiver receiver, Object tags) {
        // The Object result is cast back to String[]; new String[4] supplies four nulls, so the
        // receiver is always called.
        String[] values = tags != null ? (String[]) tags : new String[4];
        receiver.onTrackInfoReceived(values[0], values[1], values[2], values[3]);
    }
}
