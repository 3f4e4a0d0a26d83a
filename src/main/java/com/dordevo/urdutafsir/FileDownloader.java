package com.dordevo.urdutafsir;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads a file over HTTP, one request at a time, and broadcasts how it went
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dordevo.urdutafsir.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dordevo.urdutafsir.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dordevo.urdutafsir.extra.";

    // The URL being downloaded, and whether it was asked to stop
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    // Cancelling is handled here, on the main thread, while onHandleIntent is downloading
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri;

            fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri;
        final File file;
        final Intent downloaded;

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand
            return;
        }
        fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists()) {
            cancelled = false;
            currentUri = fromUri;
            try {
                if (!download(fromUri, file, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                        intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                    return;
                }
            } catch (IOException e) {
                broadcastError(fromUri, e.getMessage());
                return;
            } finally {
                currentUri = null;
            }
        }
        downloaded = newBroadcast("DOWNLOADED", fromUri);
        downloaded.putExtra(EXTRA + "TO_PATH", file.getPath());
        downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        sendBroadcast(downloaded);
    }

    /**
     * Downloads fromUri into file; false (after broadcasting why) if it was refused or cancelled
     */
    private boolean download(String fromUri, File file, String accept, ArrayList<String> unacceptableMimeTypes)
            throws IOException {
        final HttpURLConnection connection;
        final Intent downloading;
        final byte[] buffer;
        String mimeType;
        int n;

        connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, connection.getHeaderField(0));
                return false;
            }
            mimeType = connection.getContentType();
            if (mimeType != null) {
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
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
        if (cancelled) {
            // Drop the partial file
            file.delete();
            sendBroadcast(newBroadcast("CANCELLED", fromUri));
            return false;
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
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
        return broadcast;
    }
}
