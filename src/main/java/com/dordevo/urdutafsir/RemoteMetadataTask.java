package com.dordevo.urdutafsir;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server's status page, /7.html, whose body is
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * Receives the stream's status on the main thread
     */
    public interface Listener {
        void onItemReady(TrackMetadata result);

        void onErrorResult(String streamUrl, int errorCode);
    }

    // The status page is not the status line
    static final int ERROR_BAD_PAGE = -1;
    // The server could not be reached or answered with an error
    private static final int ERROR_CONNECTION = -2;
    // The status page is empty
    static final int ERROR_EMPTY_PAGE = -3;

    // Shoutcast servers answer /7.html only to browsers
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final Listener listener;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private String url;
    private int errorCode;

    public RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String page;
        TrackMetadata metadata;

        url = params[0];
        try {
            page = readStatusPage(url);
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }

        // A page of only whitespace counts as empty, not as a bad page.
        if (page.trim().length() == 0) {
            errorCode = ERROR_EMPTY_PAGE;
            return null;
        }

        metadata = parseStatusPage(page);
        if (metadata == null) {
            errorCode = ERROR_BAD_PAGE;
        }

        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (result == null) {
            // On failure the listener gets both calls: first the error, then an empty result.
            listener.onErrorResult(url, errorCode);

            // Let the screen show the track without stream information
            result = TrackMetadata.empty();
        }
        listener.onItemReady(result);
    }

    // Fetches scheme://host:port/7.html of the stream URL
    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream;
        URL statusPage;
        HttpURLConnection connection;

        stream = new URL(streamUrl);
        statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            return Playlist.readText(connection.getInputStream());
        } finally {
            // In finally, so the connection is released even when reading fails.
            connection.disconnect();
        }
    }

    // The status line inside <body>...</body>, or null if the page holds none
    private static TrackMetadata parseStatusPage(String page) {
        int start;
        int end;
        String[] fields;

        start = page.indexOf("<body>");
        end = page.indexOf("</body>");
        // end < start also covers a missing </body>, where end is -1.
        if (start < 0 || end < start) {
            return null;
        }

        // The song title comes last and may itself contain commas
        fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        try {
            // One field that is not a whole number makes the whole page bad.
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
