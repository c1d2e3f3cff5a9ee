/*
 * Runs one download at a time on the IntentService worker. onStartCommand, on the main thread,
 * either queues a request or records a cancel. onHandleIntent takes the request off the queue,
 * drops it if it is already cancelled, marks it active and calls download. download checks the
 * target, connects, rejects bad status codes and content types, copies the body into the .part
 * file with throttled progress and cancel checks between reads, and then renames it. The queue,
 * the active URI and the cancel set are touched only under the queuedRequests lock, and
 * createReply builds every reply, so each carries the same three echoed extras.
 */
package id.norlavan.gendingjawaoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URI per request into the path AudioCacheService chose, one request at a time, and
 * reports through local broadcasts that echo FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The data
 * goes to a ".part" file that is renamed to the target only when complete, so a cancelled or
 * failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Only FROM_URI is read from a cancel intent.
     */
    private static final String ACTION_CANCEL = "id.norlavan.gendingjawaoffline.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "id.norlavan.gendingjawaoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "id.norlavan.gendingjawaoffline.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "id.norlavan.gendingjawaoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "id.norlavan.gendingjawaoffline.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "id.norlavan.gendingjawaoffline.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "id.norlavan.gendingjawaoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "id.norlavan.gendingjawaoffline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "id.norlavan.gendingjawaoffline.extra.ACCEPT_HEADER";
    /**
     * Not used here except to be echoed in the DOWNLOADED broadcast.
     */
    private static final String EXTRA_AUTOPLAY = "id.norlavan.gendingjawaoffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "id.norlavan.gendingjawaoffline.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "id.norlavan.gendingjawaoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = "id.norlavan.gendingjawaoffline.extra.OVERWRITE";
    /**
     * A string list; a content type found in it fails the download once the response headers
     * arrive.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "id.norlavan.gendingjawaoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "id.norlavan.gendingjawaoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "id.norlavan.gendingjawaoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "id.norlavan.gendingjawaoffline.extra.ERROR_MESSAGE";

    /**
     * A connect or a gap between reads longer than these throws SocketTimeoutException, an
     * IOException that ends in ERROR.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * 16 KiB per read: 16 * 1024 = 16384 bytes.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Requests still in the queue, the URI being downloaded, and the URIs to cancel. All three are
     * guarded by queuedRequests: onStartCommand runs on the main thread, onHandleIntent on the
     * worker.
     */
    private final List<Intent> queuedRequests = new ArrayList<>();
    /**
     * A set, so repeated cancels for one URI count once.
     */
    private final Set<String> cancelledUris = new HashSet<>();
    /**
     * The URI being downloaded; null between requests and for a request dropped as cancelled.
     */
    private String activeUri;

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is acted on here, before it would wait behind the download it cancels. A URI that
     * is neither queued nor downloading is answered CANCELLED at once. Every intent still goes to
     * the queue, so the service stops itself only after the last one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel with a missing or empty URI is ignored and gets no reply.
                if (fromUri != null && fromUri.length() > 0) {
                    boolean waiting;
                    synchronized (queuedRequests) {
                        // Checked under the lock that onHandleIntent also takes, so a request
                        // cannot be dequeued between this check and the add.
                        waiting = isQueued(fromUri) || fromUri.equals(activeUri);
                        if (waiting) {
                            cancelledUris.add(fromUri);
                        }
                    }
                    if (!waiting) {
                        // Sent outside the lock; the reply echoes the cancel intent's own extras.
                        broadcast(BROADCAST_CANCELLED, intent);
                    }
                }
            } else {
                synchronized (queuedRequests) {
                    queuedRequests.add(intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requests still queued are dropped with the service, so each is answered CANCELLED.
     */
    @Override
    public void onDestroy() {
        List<Intent> dropped;
        synchronized (queuedRequests) {
            dropped = new ArrayList<>(queuedRequests);
            queuedRequests.clear();
            // The recorded cancels are dropped along with the requests they aimed at.
            cancelledUris.clear();
        }
        for (Intent request : dropped) {
            broadcast(BROADCAST_CANCELLED, request);
        }
        super.onDestroy();
    }

    /**
     * Callers hold the queuedRequests lock; requests match by FROM_URI alone, so any queued
     * request for the URI counts.
     */
    private boolean isQueued(final String fromUri) {
        for (Intent request : queuedRequests) {
            if (fromUri.equals(request.getStringExtra(EXTRA_FROM_URI))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach the worker through super.onStartCommand and are skipped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        boolean cancelled;
        // Trace: for a queued URI u with a cancel for u recorded, remove returns true, the cancel
        // is used up, activeUri stays null and CANCELLED is sent without any connection.
        synchronized (queuedRequests) {
            queuedRequests.remove(intent);
            cancelled = fromUri != null && cancelledUris.remove(fromUri);
            activeUri = cancelled ? null : fromUri;
        }
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        try {
            download(intent, fromUri, intent.getStringExtra(EXTRA_TO_PATH));
        } finally {
            // activeUri is cleared whatever download did, so a later cancel for this URI is not
            // taken as aimed at an active download.
            synchronized (queuedRequests) {
                activeUri = null;
                // A cancel that came too late is dropped, unless it can still stop a repeat
                // request for the same URI.
                if (fromUri != null && !isQueued(fromUri)) {
                    cancelledUris.remove(fromUri);
                }
            }
        }
    }

    /**
     * Polled on the worker between reads; the lock pairs with the add in onStartCommand.
     */
    private boolean isCancelled(final String fromUri) {
        synchronized (queuedRequests) {
            return cancelledUris.contains(fromUri);
        }
    }

    private void download(final Intent request, final String fromUri, final String toPath) {
        File target = new File(toPath);
        boolean overwrite = request.getBooleanExtra(EXTRA_OVERWRITE, false);
        // Without OVERWRITE, an existing target ends in ERROR before any connection is made and
        // without a DOWNLOADING broadcast.
        if (!overwrite && target.exists()) {
            broadcastError(request, "File already exists: " + toPath);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, request);

        // Example: toPath /c/a.mp3 streams into /c/a.mp3.part.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = connect(fromUri, request.getStringExtra(EXTRA_ACCEPT_HEADER));
            // getResponseCode sends the request and reads the status; a network failure throws
            // here.
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 304 or 404, is an ERROR, and the body is not
            // read.
            if (code < 200 || code >= 300) {
                broadcastError(request, "HTTP error " + code + ": " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            if (isUnacceptable(mimeType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcastError(request, "Unacceptable content type " + mimeType + ": " + fromUri);
                return;
            }
            // Stays -1 when the header is missing or not a number, for example 12ab.
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException ignored) {
                }
            }

            File parent = target.getParentFile();
            if (parent != null) {
                // Its result is not read; if the folder cannot be made, FileOutputStream throws
                // and the download ends in ERROR.
                parent.mkdirs();
            }
            long bytes = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long lastProgressTime = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before writing its data, so a cancel takes
                        // effect within one buffer or one read timeout.
                        if (isCancelled(fromUri)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first chunk always reports; for
                        // chunks at 0, 200 and 600 ms after it, reports go out at 0 and 600.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                            lastProgressTime = now;
                            broadcastProgress(request, bytes, total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // Also catches a cancel that arrived during the final read; the finally block then
            // deletes the partial file.
            if (isCancelled(fromUri)) {
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            // One last report with the full count, since the throttle may have skipped the end.
            broadcastProgress(request, bytes, total);
            // When the rename fails, the .part file is left for the finally block to delete.
            if (!temp.renameTo(target)) {
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            broadcast(BROADCAST_DOWNLOADED, request);
        } catch (IOException | RuntimeException e) {
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the .part file no longer exists; in every other case it is
            // removed here.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    private static HttpURLConnection connect(final String fromUri, final String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // A missing or empty header value leaves the connection's default Accept.
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        return connection;
    }

    /**
     * Compares the media type without its parameters, ignoring case. A missing content type is
     * accepted.
     */
    private static boolean isUnacceptable(final String contentType, final List<String> unacceptableMimeTypes) {
        if (contentType == null || unacceptableMimeTypes == null) {
            return false;
        }
        String mimeType = contentType;
        // Example: audio/MPEG; charset=x becomes audio/mpeg, which matches a listed AUDIO/mpeg.
        int semicolon = mimeType.indexOf(';');
        if (semicolon >= 0) {
            mimeType = mimeType.substring(0, semicolon);
        }
        mimeType = mimeType.trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableMimeTypes) {
            // Null entries in the list are skipped.
            if (unacceptable == null) {
                continue;
            }
            if (unacceptable.trim().toLowerCase(Locale.US).equals(mimeType)) {
                return true;
            }
        }
        return false;
    }

    private Intent createReply(final String action, final Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // These echoed extras let receivers match every reply to its request, including a cancel
        // that was answered without being queued.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    /**
     * DOWNLOADED also echoes AUTOPLAY and, when given, AUTOPLAY_INTENT.
     */
    private void broadcast(final String action, final Intent request) {
        Intent intent = createReply(action, request);
        if (BROADCAST_DOWNLOADED.equals(action)) {
            // false when the request had no AUTOPLAY extra.
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * TOTAL_BYTES is -1 when the server gave no length.
     */
    private void broadcastProgress(final Intent request, final long bytes, final long total) {
        Intent intent = createReply(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final Intent request, final String message) {
        Intent intent = createReply(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
