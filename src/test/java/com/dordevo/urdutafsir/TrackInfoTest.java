/*
 * Checks the dialog shown by the row context menu's track-info action (group 6, with the item id
 * as the row). Bundled tracks get their tags from Robolectric's metadata retriever, keyed by the
 * asset's offset in the package. Live streams get their details from a status page that serve()
 * puts on a local HTTP server, which counts requests so tests can see whether the page was fetched
 * again. The info arrives after a delay, so tests wait for the screen's showingTrackInfo flag with
 * host.waitFor. After recreate, tests call showDialog themselves. shown() asserts that a field is
 * visible and returns its text.
 */
package com.dordevo.urdutafsir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The row context menu's "Track info" for a bundled track, a live stream, and a request with no track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Set by serve() and stopped after each test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsTitleTagsAndDescriptionAndSurvivesRotation() throws Exception {
        AppHost host;
        DataSource track;
        ActivityController<Audio344227> controller;

        host = new AppHost();
        // The metadata must be registered before the screen reads the track. firstBundledTrack
        // also sets the descriptor transform that makes the key match.
        track = firstBundledTrack(host);
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dr. Israr Ahmed");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");

        // The screen is built through a controller so it can be recreated later.
        controller = Robolectric.buildActivity(Audio344227.class).setup();
        host.pump();
        controller.get().onContextItemSelected(trackInfo(0));
        host.waitFor(() -> controller.get().showingTrackInfo);

        assertEquals("Surah Al-Fatiha, part 1", shown(R.id.title_text));
        assertEquals("Dr. Israr Ahmed", shown(R.id.artist_text));
        assertEquals("1998", shown(R.id.year_text));
        // This track has no album or stream details, so both headings stay hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("Urdu tafsir of Surah Al-Fatiha, first part", shown(R.id.description_text));

        // The saved-instance keys carry the dialog's text; Robolectric leaves the managed dialog's restore to us
        controller.recreate();
        host.pump();
        // Dialog 2, shown again on the new screen, still has the artist, so the text was kept in
        // the saved state.
        controller.get().showDialog(2);
        assertEquals("Dr. Israr Ahmed", shown(R.id.artist_text));
    }

    @Test
    public void trackInfoAskedForBeforeRotationWhileThePlaylistLoadsIsShown() {
        AppHost host;
        ActivityController<Audio344239> controller;

        host = new AppHost();
        controller = Robolectric.buildActivity(Audio344239.class).setup();
        host.pump();
        // The request is made on the first screen, and the rotation follows before any waiting.
        controller.get().onContextItemSelected(trackInfo(0));

        // Rotated before the info arrives: the new screen's playlist comes later, from its manager, and the
        // restored "getting track info" dialog (which Robolectric leaves to us) is prepared before it
        controller.recreate();
        // Dialog 3 is the "getting track info" dialog named in the last test's comment. The new
        // screen finishes the request once its playlist arrives.
        controller.get().showDialog(3);
        host.waitFor(() -> controller.get().showingTrackInfo);
        assertEquals("Surah Al-Baqarah, part 1", shown(R.id.title_text));
    }

    @Test
    public void unreadableBundledTrackShowsDialogWithoutTags() throws Exception {
        AppHost host;
        Audio344227 screen;

        host = new AppHost();
        // The retriever throws for this track, yet the dialog still opens with the title and hides
        // the tag fields.
        ShadowMediaMetadataRetriever.addException(firstBundledTrack(host), new IllegalArgumentException("not audio"));
        screen = host.open(Audio344227.class);
        screen.onContextItemSelected(trackInfo(0));
        host.waitFor(() -> screen.showingTrackInfo);

        assertEquals("Surah Al-Fatiha, part 1", shown(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void liveStreamShowsSongAndListeners() throws Exception {
        AppHost host;
        AtomicInteger asked;
        Audio344239 screen;
        String text;

        host = new AppHost();
        // The assertions below read the fields as 12 current listeners, 40 peak, 100 max, 9 unique
        // and 64 kbps bitrate, with the song title last.
        asked = serve(200, "<html><body>12,1,40,100,9,64,Surah Yaseen, part 2</body></html>");
        screen = openWithStream(host);
        screen.onContextItemSelected(trackInfo(0));
        host.waitFor(() -> screen.showingTrackInfo);

        // The page was fetched exactly once for one dialog.
        assertEquals(1, asked.get());
        // The stream's title and the current song are joined by a blank line.
        assertEquals("Live tafsir stream\n\nSurah Yaseen, part 2", shown(R.id.title_text));
        text = shown(R.id.shoutcast_text);
        assertTrue(text, text.startsWith("Stream is online"));
        assertTrue(text, text.contains("Current listeners: 12 (9 unique)"));
        assertTrue(text, text.contains("Peak listeners: 40"));
        assertTrue(text, text.contains("Max listeners: 100"));
        assertTrue(text, text.contains("Bitrate: 64 kbps"));
    }

    @Test
    public void streamPageInAnotherFormatShowsNoStreamInfoAndIsNotAskedAgain() throws Exception {
        AppHost host;
        AtomicInteger asked;
        Audio344239 screen;

        host = new AppHost();
        // A page without the comma-separated fields gives no stream info.
        asked = serve(200, "<html><body><h1>Radio</h1></body></html>");
        screen = openWithStream(host);
        screen.onContextItemSelected(trackInfo(0));
        host.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Live tafsir stream", shown(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertFalse(screen.showingTrackInfo);
        screen.onContextItemSelected(trackInfo(0));
        host.waitFor(() -> screen.showingTrackInfo);
        // The count is still 1: the second dialog opens without fetching the page, because the
        // stream is remembered as having no usable status page.
        assertEquals("Live Urdu tafsir radio", shown(R.id.description_text));
        assertEquals(1, asked.get());
    }

    @Test
    public void unreachableStatusPageIsAskedAgain() throws Exception {
        AppHost host;
        AtomicInteger asked;
        Audio344239 screen;

        host = new AppHost();
        // A 500 with an empty body counts as a failed connection, not as a page in another format.
        asked = serve(500, "");
        screen = openWithStream(host);
        screen.onContextItemSelected(trackInfo(0));
        host.waitFor(() -> screen.showingTrackInfo);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // A failed connection does not mark the stream as one without a status page
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        screen.onContextItemSelected(trackInfo(0));
        // The test finishes only when a second request reaches the server, so a failure doesn't
        // stop later fetches.
        host.waitFor(() -> asked.get() == 2 && screen.showingTrackInfo);
    }

    @Test
    public void requestWithoutTrackShowsUnableToast() {
        AppHost host;
        Audio344227 screen;

        host = new AppHost();
        screen = host.open(Audio344227.class);
        // The "getting track info" request (DIALOG_GETTING_TRACK_INFO) with no track pending
        screen.showDialog(3);
        // Pumping lets the screen handle the dialog request and show its toast.
        host.pump();

        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    // The row context menu's "Track info" item for the row at this position
    private static RoboMenuItem trackInfo(int position) {
        RoboMenuItem item;

        item = new RoboMenuItem();
        // Group 6 is "Track info"; the item id carries the row position.
        item.setGroupId(6);
        item.setItemId(position);
        return item;
    }

    private static String shown(int id) {
        Dialog dialog;

        dialog = ShadowDialog.getLatestDialog();
        // Visibility is asserted first, so a hidden field fails here rather than returning stale
        // text.
        assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        // The field is looked up inside the dialog's scroll view.
        return AppHost.text(dialog.findViewById(R.id.scrollview), id);
    }

    // Serves the stream's status page on 127.0.0.1, counting the requests
    private AtomicInteger serve(int status, String page) throws Exception {
        AtomicInteger asked;

        asked = new AtomicInteger();
        // Port 0 picks a free port, which openWithStream puts into the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);

            asked.incrementAndGet();
            // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body of
            // any length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response, including when the body is empty.
            exchange.close();
        });
        server.start();
        return asked;
    }

    // The first bundled track of Audio344227, as the retriever knows it: by its offset in the package
    private static DataSource firstBundledTrack(AppHost host) throws Exception {
        AssetFileDescriptor fd;

        // The transform is static, so it sets how every descriptor source is named until it is
        // changed. An asset then becomes "asset@" plus its offset, the same key returned below.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        fd = host.app.getAssets().openFd("Audio344227/playlist_818205_27966_344227/surah_al_fatiha_part1.wav");
        // Only the start offset is needed, so the descriptor is closed straight away.
        fd.close();
        return DataSource.toDataSource("asset@" + fd.getStartOffset());
    }

    // Saves the expandable screen's playlist with one live stream at the test's server, then opens the screen
    private Audio344239 openWithStream(AppHost host) throws Exception {
        // The four arrays run in parallel: URI, title, description and type for one saved item.
        // The screen fetches the status page at /7.html on the same server.
        return host.openSaved(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/tafsir" },
                new String[] { "Live tafsir stream" }, new String[] { "Live Urdu tafsir radio" },
                new String[] { "stream" });
    }
}
