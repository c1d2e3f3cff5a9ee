/*
 * A background task that points a MediaMetadataRetriever at the first URL passed to execute and
 * returns readTags' result, then hands that result to deliverTags with the receiver once it is
 * back on the main thread. Any runtime failure becomes null, and release is called in every case.
 */
package id.norlavan.gendingjawaoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class TrackInfoFetchTask extends MetadataTask<String> {

    private final TrackInfoReceiver receiver;

    public TrackInfoFetchTask(TrackInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the overload meant for network URLs; a malformed URL
            // throws IllegalArgumentException, which is caught below.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        deliverTags(receiver, tags);
    }
}
