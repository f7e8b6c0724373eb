/*
 * Runs one HTTP(S) download per queued intent on the IntentService worker thread. onStartCommand
 * runs on the main thread, stamps each download with its arrival time and records cancels in the
 * static cancelTimes map before the request is queued. The worker checks that map against the
 * request's stamp before starting, before every read and after a failure. Data goes to TO_PATH +
 * ".part", which is renamed onto TO_PATH only after the whole body has been read. Each outcome
 * goes out as a local broadcast carrying the request's URI and path extras: DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR.
 */
package com.rennono.GlassBreakingSounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request over HTTP(S) into a temp file beside its target, then renames it
 * into place, reporting each step as a local broadcast. A CANCEL request is acted on as soon as it
 * arrives: the running download of its URI stops and queued ones requested before it are skipped.
 */
public class FileDownloader extends IntentService {

    /**
     * Latest cancel time per URI; a download requested at or before it is skipped or stopped.
     * Static, so a cancel reaches the download whichever instance runs it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * Cancellation is checked once per read of up to 16 KiB, so a cancel takes effect after the
     * current read returns; a stalled read can take up to the 30 s read timeout.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * This allows at most about four PROGRESS broadcasts per second, whatever the read rate.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * This is set in onCreate, which runs before onStartCommand and before any request is handled.
     */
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
     * Runs on the main thread for every request: a CANCEL is recorded at once, so the worker
     * thread sees it between reads; a download without TIMESTAMP is stamped with the time it
     * arrived. Every request is then queued, so the service stops once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.exampledev.GlassBreakingSounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                final String uri = intent.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI");
                // A CANCEL with no TIMESTAMP uses its arrival time, so it covers every download of
                // that URI queued up to now.
                final long timestamp = intent.getLongExtra("com.exampledev.GlassBreakingSounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (uri != null && uri.length() > 0) {
                    final Long previous = cancelTimes.get(uri);
                    // Only a later time replaces the stored one. If 2000 is stored and a cancel
                    // stamped 1500 arrives late, it is ignored, so the cancel window never
                    // shrinks.
                    if (previous == null || previous < timestamp) {
                        cancelTimes.put(uri, timestamp);
                    }
                }
            }
            else if (!intent.hasExtra("com.exampledev.GlassBreakingSounds.extra.TIMESTAMP")) {
                // The stamp is added before super queues the intent, so the worker thread sees it.
                // A caller's own TIMESTAMP is kept as given.
                intent.putExtra("com.exampledev.GlassBreakingSounds.extra.TIMESTAMP", System.currentTimeMillis());
            }
        }
        // CANCEL intents are queued too; onHandleIntent skips them, so the service still stops
        // after the queue drains.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a CANCEL was already acted on in onStartCommand
        if (intent != null && !"com.exampledev.GlassBreakingSounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            download(intent);
        }
    }

    /**
     * Downloads FROM_URI to TO_PATH through TO_PATH + ".part", unless the request was cancelled.
     */
    private void download(Intent request) {
        final String from = request.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI");
        final String to = request.getStringExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH");
        // The default of 0 is reached only for an intent that never passed through
        // onStartCommand's stamping.
        final long requestMillis = request.getLongExtra("com.exampledev.GlassBreakingSounds.extra.TIMESTAMP", 0);

        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            // The message shows both values as given, for example "null -> /some/path" when
            // FROM_URI is missing.
            broadcastError(request, getString(R.string.download_error_io, from + " -> " + to));
            return;
        }
        // This check comes before DOWNLOADING, so a request cancelled while queued only ever sends
        // CANCELLED.
        if (isCancelled(from, requestMillis)) {
            broadcastCancelled(request);
            return;
        }

        broadcast(request, "com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.DOWNLOADING");

        // Writing beside the target leaves any existing file at TO_PATH untouched until a complete
        // body is in hand.
        final File partFile = new File(to + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            final URLConnection urlConnection = new URL(from).openConnection();
            // A scheme whose connection is not HTTP becomes a MalformedURLException. Being an
            // IOException, it is reported as ERROR by the catch below.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new MalformedURLException(from);
            }
            connection = (HttpURLConnection)urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // HttpURLConnection does not follow redirects that switch protocol, such as HTTP to
            // HTTPS. Those end as a 3xx code, which the range check below reports as an error.
            connection.setInstanceFollowRedirects(true);
            final String accept = request.getStringExtra("com.exampledev.GlassBreakingSounds.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Any code outside 200–299, for example 404, ends
            // the request with ERROR, and finally still disconnects.
            final int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                final String responseMessage = connection.getResponseMessage();
                broadcastError(request, getString(R.string.download_error_http, responseCode, responseMessage != null ? responseMessage : ""));
                return;
            }

            // "Text/HTML; charset=UTF-8" becomes "text/html" before it is matched against the
            // caller's list.
            final String contentType = getBaseType(connection.getContentType());
            if (isUnacceptable(contentType, request.getStringArrayListExtra("com.exampledev.GlassBreakingSounds.extra.UNACCEPTABLE_MIME_TYPES"))) {
                broadcastError(request, getString(R.string.download_error_content_type, contentType));
                return;
            }

            // A value of 0 means the length is unknown. PROGRESS then carries TOTAL_BYTES 0 until
            // the final broadcast.
            final long totalBytes = getContentLength(connection);
            final File directory = partFile.getParentFile();
            if (directory != null) {
                // The result of mkdirs is not checked. If the directory is still missing,
                // FileOutputStream throws and the request is reported as an I/O error.
                directory.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);

            final byte[] buffer = new byte[BUFFER_SIZE];
            long bytesRead = 0;
            long lastProgressMillis = 0;
            boolean cancelled = false;
            int count;
            while (true) {
                // Checking before each read lets a cancel recorded on the main thread stop the
                // loop between chunks without interrupting the thread.
                if (isCancelled(from, requestMillis)) {
                    cancelled = true;
                    break;
                }
                count = in.read(buffer);
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                bytesRead += count;
                final long currentMillis = System.currentTimeMillis();
                // lastProgressMillis starts at 0, so the first chunk always broadcasts. After
                // that, chunks arriving within 250 ms of the last broadcast send nothing.
                if (currentMillis - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressMillis = currentMillis;
                    broadcastProgress(request, bytesRead, totalBytes);
                }
            }
            // The stream is closed before the file is deleted or renamed. It is then nulled so
            // finally does not close it twice, and a close failure goes to the catch.
            out.close();
            out = null;

            if (cancelled) {
                // Partial data is removed and the target stays untouched.
                partFile.delete();
                broadcastCancelled(request);
                return;
            }
            // With an unknown length, 40000 bytes read gives a final 40000/40000, so receivers
            // always see a complete last PROGRESS.
            broadcastProgress(request, bytesRead, (totalBytes > 0 ? totalBytes : bytesRead));

            final File target = new File(to);
            // A target that cannot be deleted, or a failed rename, throws IOException with the
            // path as message. The catch then deletes the part file and reports ERROR.
            if (target.exists() && !target.delete()) {
                throw new IOException(to);
            }
            if (!partFile.renameTo(target)) {
                throw new IOException(to);
            }
            broadcastDownloaded(request);
        }
        catch (IOException e) {
            closeQuietly(out);
            out = null;
            partFile.delete();
            // If a cancel had been recorded by the time the failure happened, the request is
            // reported as CANCELLED instead of ERROR.
            if (isCancelled(from, requestMillis)) {
                broadcastCancelled(request);
            }
            else {
                // A null message falls back to the exception's class name, for example
                // "SocketTimeoutException".
                final String reason = (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                broadcastError(request, getString(R.string.download_error_io, reason));
            }
        }
        finally {
            // Finally also runs after the early returns for HTTP and content-type errors, so the
            // stream and connection are released on every path.
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when a cancel for uri arrived at or after the time the download was requested.
     */
    private static boolean isCancelled(String uri, long requestMillis) {
        if (uri == null) {
            return false;
        }
        final Long cancelMillis = cancelTimes.get(uri);
        // With a request at 1000 and a cancel at 1500, 1000 <= 1500, so it is cancelled. A request
        // at 2000, made after that cancel, is not.
        return (cancelMillis != null && requestMillis <= cancelMillis);
    }

    /**
     * The media type without parameters, in lower case; "" when there is none.
     */
    private static String getBaseType(String contentType) {
        if (contentType == null) {
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        final String baseType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType);
        // Locale.US keeps lower-casing independent of the device locale.
        return baseType.trim().toLowerCase(Locale.US);
    }

    private static boolean isUnacceptable(String baseType, ArrayList<String> unacceptableTypes) {
        // An empty base type (no Content-Type) and a null list never reject a download. Entries
        // are trimmed and compared ignoring case.
        if (unacceptableTypes != null && baseType.length() > 0) {
            for (String type : unacceptableTypes) {
                if (type != null && type.trim().equalsIgnoreCase(baseType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The Content-Length header as a long, 0 when it is missing or invalid.
     */
    private static long getContentLength(HttpURLConnection connection) {
        // The header is parsed as a long rather than through an int accessor, so bodies above 2
        // GiB still get a total.
        final String header = connection.getHeaderField("Content-Length");
        if (header != null) {
            try {
                final long length = Long.parseLong(header.trim());
                // A zero or negative length is treated like a missing one.
                if (length > 0) {
                    return length;
                }
            }
            catch (NumberFormatException e) {
                // unknown length
            }
        }
        return 0;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                // nothing more to do
            }
        }
    }

    // Local broadcasts

    /**
     * A broadcast with the given action that carries the request's FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME.
     */
    private Intent createBroadcast(Intent request, String action) {
        Intent localIntent = new Intent();
        localIntent.setAction(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's identifying extras lets a receiver match every broadcast to its
        // own request. Missing extras are copied as null.
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI", request.getStringExtra("com.exampledev.GlassBreakingSounds.extra.FROM_URI"));
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH", request.getStringExtra("com.exampledev.GlassBreakingSounds.extra.TO_PATH"));
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.exampledev.GlassBreakingSounds.extra.AUDIO_CACHE_FILENAME"));
        return localIntent;
    }

    private void broadcast(Intent request, String action) {
        localBroadcastManager.sendBroadcast(createBroadcast(request, action));
    }

    private void broadcastProgress(Intent request, long bytesRead, long totalBytes) {
        Intent localIntent = createBroadcast(request, "com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.PROGRESS");
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.PROGRESS_BYTES", bytesRead);
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * DOWNLOADED, passing back AUTOPLAY and, when present, AUTOPLAY_INTENT.
     */
    private void broadcastDownloaded(Intent request) {
        Intent localIntent = createBroadcast(request, "com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.DOWNLOADED");
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY", request.getBooleanExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY", false));
        // The PendingIntent is passed back unchanged for the receiver to use.
        final PendingIntent autoplayIntent = request.getParcelableExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(Intent request) {
        broadcast(request, "com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.CANCELLED");
    }

    private void broadcastError(Intent request, String message) {
        Intent localIntent = createBroadcast(request, "com.exampledev.GlassBreakingSounds.FileDownloader.broadcast.ERROR");
        localIntent.putExtra("com.exampledev.GlassBreakingSounds.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
