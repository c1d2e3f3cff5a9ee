/*
 * Fetches a Shoutcast server's statistics page on a background thread, parses it with
 * StreamMetadata.parse and reports to a Listener on the main thread. On failure, doInBackground
 * records the kind of failure in html and result before returning null. onPostExecute reads those
 * fields back to report the error, and then delivers empty metadata. Reading stops near 64 KiB, so
 * a server that sends audio instead cannot fill memory.
 */
package id.norlavan.gendingjawaoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics page {@code <stream URL>/7.html} of a Shoutcast server. The listener always
 * gets onInfoReady unless the task is cancelled: with the statistics, or, after onLoadError, with
 * StreamMetadata.empty(), so the info dialog still opens with the item's own title and description.
 */
public class MetadataFetchTask extends MetadataTask<String> {

    public interface Listener {
        void onInfoReady(StreamMetadata meta);

        void onLoadError(String html, int result);
    }

    // Result codes of onLoadError:
    // -1 the page is not a statistics body (html is the page),
    // -2 network or I/O error (html is null),
    // -3 the server answered with an HTTP error status (html is its error page, "" when it sent none).
    private static final int NOT_STATISTICS = -1;
    private static final int IO_ERROR = -2;
    private static final int HTTP_ERROR = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    /** 7.html is a few hundred bytes; the cap stops reading a server that answers with the stream. */
    private static final int MAX_PAGE_BYTES = 65536;

    private final Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible there.
     */
    private String html;
    private int result;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        String url = urls[0];
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url + "/7.html").openConnection();
            // Shoutcast servers answer 7.html only to browsers and send the stream to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Connects here; a timeout or refused connection throws and ends as IO_ERROR.
            int status = connection.getResponseCode();
            // Any non-2xx status counts: 4xx and 5xx bodies come from the error stream, others
            // from the input stream.
            if (status / 100 != 2) {
                html = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                result = HTTP_ERROR;
                return null;
            }
            html = read(connection.getInputStream());
            StreamMetadata metadata = StreamMetadata.parse(html);
            if (metadata == null) {
                result = NOT_STATISTICS;
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            html = null;
            result = IO_ERROR;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        if (metadata != null) {
            listener.onInfoReady((StreamMetadata) metadata);
        } else {
            // The error is reported first, then onInfoReady runs with empty metadata.
            listener.onLoadError(html, result);
            listener.onInfoReady(StreamMetadata.empty());
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The cap is checked before each read, so up to one buffer more may be kept: at 65535
            // bytes, one more 4096-byte read gives 69631.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
