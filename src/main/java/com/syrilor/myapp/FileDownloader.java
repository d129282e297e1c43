/*
 * Handles download requests on one worker thread in arrival order, while CANCEL requests are
 * recorded on the main thread as soon as they arrive. onHandleIntent checks for a cancel before,
 * during and after copying. It streams the body into a .download file beside the target and
 * renames it into place, so the target never holds a partial download. Every broadcast is built by
 * event from the request, so receivers get its URL, path and other extras back.
 */
package com.syrilor.myapp;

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
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL (FROM_URI) to a local file (TO_PATH), one request at a time. Reports DOWNLOADING
 * and PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras. A CANCEL request stops the requests for its URL made before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.syrilor.myapp.";
    private static final String CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /** URL to the time of its latest CANCEL request. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here, as the download it stops may be running on the worker.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (url != null) {
                cancelled.put(url, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long requested) {
        Long cancelledAt = cancelled.get(url);
        // A request is cancelled when it is not newer than the latest CANCEL for its URL. For
        // example, a CANCEL stamped 1500 cancels a request stamped 1000 but not one stamped 2000.
        return cancelledAt != null && requested <= cancelledAt;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService still queues the CANCEL intent to the worker, where nothing is left to do.
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        long requested = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
        if (isCancelled(url, requested)) {
            send(event(intent, "CANCELLED"));
            return;
        }
        File target = new File(toPath);
        // An existing target counts as downloaded, without any network access, unless OVERWRITE is
        // set.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            send(event(intent, "DOWNLOADED"));
            return;
        }
        send(event(intent, "DOWNLOADING"));
        // Data goes first to TO_PATH plus ".download", so a failed or cancelled transfer leaves
        // the target as it was.
        File part = new File(toPath + ".download");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, e.g. "audio/mpeg; charset=x"
            // is checked as "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Refused " + type + " for " + url);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    // The check runs for every chunk of up to 16384 bytes, so a CANCEL stops the
                    // copy within one read.
                    if (isCancelled(url, requested)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // The first chunk is reported at once and later ones at least 500 ms apart.
                    // For example, chunks at 0, 200 and 600 ms after the first give reports at 0
                    // and 600.
                    if (reported == 0 || now - reported >= 500) {
                        reported = now;
                        Intent progress = event(intent, "PROGRESS");
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel seen in the loop, or one arriving just after it, discards the partial file
            // and reports CANCELLED instead of DOWNLOADED.
            if (isCancelled(url, requested)) {
                part.delete();
                send(event(intent, "CANCELLED"));
            } else if (part.renameTo(target)) {
                send(event(intent, "DOWNLOADED"));
            } else {
                throw new IOException("Cannot write " + toPath);
            }
        } catch (IOException e) {
            // Every failure, including a bad status, a refused type or a failed rename, removes
            // the partial file and sends ERROR with the exception's message.
            part.delete();
            Intent error = event(intent, "ERROR");
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of this event carrying the request's extras. */
    private static Intent event(Intent request, String event) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
