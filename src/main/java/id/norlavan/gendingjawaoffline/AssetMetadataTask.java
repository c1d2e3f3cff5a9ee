/*
 * Background task that points a MediaMetadataRetriever at the byte range of one asset inside the
 * package and reads its tags through the inherited readTags. The result, or null when reading
 * fails, goes to the receiver through deliverTags in onPostExecute.
 */
package id.norlavan.gendingjawaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; the task closes the descriptor it is given. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final TrackInfoReceiver receiver;

    public AssetMetadataTask(TrackInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, so execute must be given at least one.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, including when
            // setDataSource or readTags throws.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object tags) {
        deliverTags(receiver, tags);
    }
}
