/*
 * Runs HTTP downloads queued by start intents one after another on a single worker thread, writing
 * each to a ".part" file that is renamed into place when complete. Progress goes out as broadcasts
 * named DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, each carrying FROM_URI. currentUri and
 * cancelled are shared between the worker and the main thread, where a CANCEL intent sets the flag
 * only if its FROM_URI is the download running now.
 */
package com.dordevo.urdutafsir;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP, one at a time on its own thread, and broadcasts how each went.
 * Its CANCEL action stops the download of its FROM_URI while it runs.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.dordevo.urdutafsir.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dordevo.urdutafsir.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dordevo.urdutafsir.extra.";

    /**
     * One thread, so downloads never overlap and currentUri names at most one URL.
     */
    private ExecutorService executor;

    // The URL being downloaded, and whether it was asked to stop
    private volatile String currentUri;
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // Stops a running copy loop at its next check; shutdownNow also drops queued downloads.
        cancelled = true;
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri;

            fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel for a queued URL that has not started is not remembered, since cancelled is
            // reset when each download begins.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        } else if (intent != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handleDownload(intent);
                }
            });
        }
        // A killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void handleDownload(Intent intent) {
        final String fromUri;
        final File file;
        final Intent downloaded;

        fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE an existing file is not fetched again and DOWNLOADED is broadcast at
        // once.
        if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists()) {
            cancelled = false;
            currentUri = fromUri;
            try {
                if (!download(fromUri, file, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                        intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                    // download already broadcast ERROR or CANCELLED.
                    return;
                }
            } catch (IOException e) {
                broadcastError(fromUri, e.toString());
                return;
            } finally {
                // Cleared whatever the outcome, so a later CANCEL for this URL is ignored.
                currentUri = null;
            }
        }
        downloaded = newBroadcast("DOWNLOADED", fromUri);
        downloaded.putExtra(EXTRA + "TO_PATH", file.getPath());
        // AUTOPLAY is passed through unchanged, false when absent.
        downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        sendBroadcast(downloaded);
    }

    /**
     * Downloads fromUri into file; false (after broadcasting why) if it was refused or cancelled.
     * The data goes to a ".part" file first, so the file itself exists only once complete.
     */
    private boolean download(String fromUri, File file, String accept, ArrayList<String> unacceptableMimeTypes)
            throws IOException {
        final HttpURLConnection connection;
        final File part;
        final Intent downloading;
        final byte[] buffer;
        String mimeType;
        int n;

        connection = (HttpURLConnection) new URL(fromUri).openConnection();
        part = new File(file.getPath() + ".part");
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; header field 0 is the status line, e.g. "HTTP/1.1
            // 404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, connection.getHeaderField(0));
                return false;
            }
            mimeType = connection.getContentType();
            if (mimeType != null) {
                // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
                // the list lookup.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    broadcastError(fromUri, "Unacceptable content type: " + mimeType);
                    return false;
                }
            }

            downloading = newBroadcast("DOWNLOADING", fromUri);
            downloading.putExtra(EXTRA + "TO_PATH", file.getPath());
            sendBroadcast(downloading);
            buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // cancelled is checked before each read, so a cancel stops the copy within one
                // 8192-byte chunk.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A read or write failure deletes the part file; handleDownload turns the
                // exception into ERROR.
                part.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
        // A cancel arriving after the last read still discards the complete data.
        if (cancelled) {
            // Drop the partial file
            part.delete();
            sendBroadcast(newBroadcast("CANCELLED", fromUri));
            return false;
        }
        // A failed rename becomes an IOException, so handleDownload broadcasts ERROR.
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to write " + file);
        }
        return true;
    }

    private void broadcastError(String fromUri, String message) {
        final Intent error;

        error = newBroadcast("ERROR", fromUri);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(error);
    }

    private Intent newBroadcast(String name, String fromUri) {
        final Intent broadcast;

        broadcast = new Intent(BROADCAST + name);
        // Receivers' filters must list the default category to match these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
        return broadcast;
    }
}
