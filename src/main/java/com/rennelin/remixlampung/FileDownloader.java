/*
 * IntentService queues each start intent and runs them one at a time on a single worker thread
 * through onHandleIntent. onStartCommand runs first on the main thread and puts cancelled URIs
 * into a concurrent set. The worker reads that set before it connects and again after each buffer
 * it reads. Status goes out as local broadcasts named BROADCAST_PREFIX plus DOWNLOADED, CANCELLED,
 * ERROR, DOWNLOADING or PROGRESS. onCreate must set broadcastManager before any intent is handled.
 */
package com.rennelin.remixlampung;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to a temp file beside TO_PATH, then moves it to TO_PATH, one
 * download at a time on the worker thread. A response whose type is in UNACCEPTABLE_MIME_TYPES is
 * refused, and a file already at TO_PATH is kept unless OVERWRITE is set. Every broadcast echoes
 * the request's extras. CANCEL with FROM_URI stops that download, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.rennelin.remixlampung.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.rennelin.remixlampung.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.rennelin.remixlampung.extra.";

    /**
     * A concurrent set, because the main thread adds to it while the worker removes from it. Each
     * removal uses up the cancel. A cancel for a URI that is not downloading stays in the set
     * until that URI is next requested, and that request then ends as CANCELLED.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread at once, so the cancel reaches a download that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The CANCEL intent itself is still queued by super.onStartCommand; onHandleIntent
            // drops it when it reaches the worker.
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) cancelled.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // TO_PATH is required. The temp file is that path plus ".tmp", for example /music/a.mp3 →
        // /music/a.mp3.tmp, so partial data never sits at the target path.
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        File temp = new File(target.getPath() + ".tmp");
        // If the target already exists and OVERWRITE is not set, DOWNLOADED is reported without
        // any network request, and a pending cancel for this URI stays in the set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            send(intent, "DOWNLOADED");
            return;
        }
        try {
            // The short-circuit uses up a pending cancel before any connection is made. A download
            // that returns false, because it was cancelled mid-way, also ends in the CANCELLED
            // branch.
            if (!cancelled.remove(fromUri) && download(intent, fromUri, temp)) {
                // An existing target can only get here when OVERWRITE is set; it is removed before
                // the temp file is renamed onto it.
                if (target.exists()) target.delete();
                if (!temp.renameTo(target)) throw new IOException("Unable to move the download to " + target);
                send(intent, "DOWNLOADED");
            } else {
                temp.delete();
                send(intent, "CANCELLED");
            }
        } catch (IOException e) {
            temp.delete();
            Intent error = broadcast(intent, "ERROR");
            // Falls back to toString when the exception has no message, so ERROR_MESSAGE is never
            // null.
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(error);
        }
    }

    /**
     * Returns false when the download was cancelled on the way.
     */
    private boolean download(Intent intent, String fromUri, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 fails the download; for example, 404 gives "HTTP 404 for
            // <uri>".
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            // Normalises the header before comparing, for example "Audio/MPEG; charset=x" →
            // "audio/mpeg". A missing header becomes "", so the refused list must contain the
            // exact lower-case types.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // DOWNLOADING is sent only after the status code and content type have both passed.
            send(intent, "DOWNLOADING");
            // getContentLength returns -1 when the server gives no length, so receivers can get
            // TOTAL_BYTES of -1.
            long total = connection.getContentLength();
            long progress = 0;
            temp.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so that chunk is dropped; the
                    // caller then deletes the temp file.
                    if (cancelled.remove(fromUri)) return false;
                    out.write(buffer, 0, read);
                    progress += read;
                    // One PROGRESS broadcast is sent per read of up to 65536 bytes, with
                    // PROGRESS_BYTES as the running total.
                    Intent progressIntent = broadcast(intent, "PROGRESS");
                    progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can match a broadcast to its request by
        // FROM_URI or TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String name) {
        broadcastManager.sendBroadcast(broadcast(request, name));
    }
}
