/*
 * Cancels are handled apart from the download queue. onStartCommand runs on the main thread,
 * records a cancel time for each URI and cuts the live connection. onHandleIntent runs the queued
 * downloads in turn on the worker thread. It checks the recorded cancel time against the request's
 * TIMESTAMP before connecting, after every chunk and after the transfer ends. The two threads
 * share only cancelTimes and the volatile fields runningUri and runningConnection. Each outcome is
 * sent as a local broadcast that carries the request's extras.
 */
package com.dorrador.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER and refusing
 * replies typed as one of UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED and ERROR, each with the request's extras. CANCEL stops the queued or running download
 * of FROM_URI that was scheduled (TIMESTAMP) no later than the cancel.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key; replies copy all the request's extras, so receivers read the same
     * keys back.
     */
    private static final String EXTRA = "com.dorrador.songs.lasthits.extra.";
    private static final String ACTION_CANCEL = "com.dorrador.songs.lasthits.FileDownloader.action.CANCEL";

    // URI -> time of its last cancel
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set by the worker thread and read by onStartCommand on the main thread, so a cancel can
     * reach the download that is running now.
     */
    private volatile String runningUri;
    private volatile HttpURLConnection runningConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, as onHandleIntent runs the queued intents one at a time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel takes the current time. It then stops every
                // download of this URI scheduled up to now, but not one scheduled later.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                HttpURLConnection connection = runningConnection;
                // Only the running download of this URI is disconnected; a queued one is stopped
                // by its recorded cancel time when its turn comes.
                if (uri.equals(runningUri) && connection != null) {
                    connection.disconnect();
                }
            }
        }
        // The cancel intent is still queued so the service keeps its normal start and stop
        // handling; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel counts when it is at or after the request's time. For example, a download at 1000
     * and a cancel at 1200 gives cancelled, while a request at 1500 still runs.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction()) || fromUri == null) {
            return;
        }
        // A request without TIMESTAMP gets 0, so any cancel ever recorded for its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A cancel that arrives before runningConnection is set cannot disconnect. The cancel
        // check in the read loop stops the download instead.
        runningUri = fromUri;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            runningConnection = connection;
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code outside 200–299 goes to the catch as an error. For example, a 404 is sent
            // as ERROR with "HTTP 404" and the response message.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters are dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg". A
            // missing header compares as "".
            type = type != null ? type.split(";")[0].trim() : "";
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null) {
                for (String unacceptable : refused) {
                    if (unacceptable.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }

            // total is -1 when the server sends no length. lastProgress starts 1000 ms back, so
            // the first chunk always sends PROGRESS.
            long total = connection.getContentLength(), done = 0, lastProgress = -1000;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(fromUri, timestamp); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    // At most one PROGRESS is sent per 500 ms of uptime, so a fast download does
                    // not flood receivers.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel noticed in the loop leaves a partial file, which is deleted before
            // CANCELLED is sent.
            if (isCancelled(fromUri, timestamp)) {
                file.delete();
                send(reply(intent, "CANCELLED"));
            } else {
                send(reply(intent, "DOWNLOADED"));
            }
        } catch (IOException | RuntimeException e) {
            // A cancel's disconnect from another thread can surface as a runtime error mid-request
            file.delete();
            // A failure after a matching cancel is reported as CANCELLED, not ERROR.
            if (isCancelled(fromUri, timestamp)) {
                send(reply(intent, "CANCELLED"));
            } else {
                send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                        e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        } finally {
            // The volatile field is read once, so the connection that is disconnected is the same
            // one that is cleared.
            HttpURLConnection connection = runningConnection;
            runningUri = null;
            runningConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(Intent request, String broadcast) {
        // Receivers tell the outcome apart by the action suffix. Their filters must list the
        // default category to match this intent.
        Intent intent = new Intent("com.dorrador.songs.lasthits.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
