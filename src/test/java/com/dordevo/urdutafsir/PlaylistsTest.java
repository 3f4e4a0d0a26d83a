/*
 * Checks how the expandable screen builds its playlist: on opening it either shows the saved
 * playlist file or expands the bundled one, and refreshing expands it again. Tests write or read
 * the saved JSON file in app storage to choose which path the screen takes. Some tests run a local
 * HTTP server, and ServerNamedManager puts that server's address into the last track-file entry.
 * Expansion runs in the manager service: the test takes the started EXPAND intent and hands it to
 * a manager it created, then pumps so the results reach the screen. Failures are checked through
 * the status broadcasts kept by the shadow application.
 */
package com.dordevo.urdutafsir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The expandable screen Audio344239 loads, refreshes (expands) and saves its playlist through its manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * The manager saves the playlist under this name. Tests read it to confirm a save and write it
     * to seed a saved playlist.
     */
    private static final String FILE = "Audio344239_playlist.json";
    /**
     * Action prefix of the manager's broadcasts. statuses() appends a name such as
     * PLAYLIST_NOT_LOADED or ERROR and matches actions exactly.
     */
    private static final String MANAGER = "com.dordevo.urdutafsir.Audio344239.PlaylistManager.broadcast.";

    /**
     * JUnit builds a new test instance for each method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();
    /**
     * Stays null unless a test calls serve().
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Tests that never serve leave the server null, so there is nothing to stop.
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void openingExpandsTheBundledPlaylistAndReopeningWithinADayShowsTheSavedFile() throws Exception {
        // On the first open there is no saved file, so the bundled playlist is expanded into six
        // rows and saved. The saved file then names the fifth part's file.
        assertEquals(List.of("Surah Al-Baqarah, part 1", "Surah Al-Baqarah, part 2", "Surah Al-Baqarah, part 3",
                "Live tafsir stream", "Surah Al-Baqarah, part 4", "Surah Al-Baqarah, part 5"),
                titles(host.open(Audio344239.class)));
        assertTrue(read(FILE).contains("surah_al_baqarah_part5.wav"));

        // A saved file 23 hours old still counts as fresh, so the screen shows its one track
        // instead of expanding.
        save(System.currentTimeMillis() - 23 * 3600 * 1000L);
        assertEquals(List.of("Saved part"), titles(host.open(Audio344239.class)));

        // At 25 hours the file is stale and the screen expands to six rows again, so the cutoff
        // lies between these two ages.
        save(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertEquals(6, titles(host.open(Audio344239.class)).size());
    }

    @Test
    public void refreshExpandsAgainFromTheBundledM3uAndFromAServedPls() throws Exception {
        Audio344239 screen;
        MenuItem refresh;
        Intent expand;

        // A file saved just now makes the opening show only the saved track, so six rows
        // afterwards can only come from the refresh.
        save(System.currentTimeMillis());
        screen = host.open(Audio344239.class);
        refresh = refresh(screen);
        assertEquals(List.of("Saved part"), titles(screen));

        // While the expansion runs, the refresh item's action view is a progress bar. Pumping lets
        // the expansion finish and clears that view.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals("Surah Al-Baqarah, part 5", titles(screen).get(5));
        assertTrue(read(FILE).contains("surah_al_baqarah_part5.wav"));

        // The served PLS gives Title2 before Title1 and a relative File1. The later checks expect
        // titles matched by number and the relative name resolved against the playlist's URL.
        serve("/urdu/more.pls", "[playlist]\nNumberOfEntries=2\nFile1=part6.mp3\n"
                + "File2=http://tafsir.example.com/urdu/part7.mp3\nTitle2=Part 7\nTitle1=Part 6\nVersion=2\n");
        screen.onOptionsItemSelected(refresh);
        // The EXPAND intent is taken from the started services instead of being run, so it can go
        // to a manager whose resources name the server.
        expand = nextExpand();
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // onHandleIntent runs the expansion on this thread. The new manager's last track-file
        // entry points at the served PLS.
        managerNaming("/urdu/more.pls").onHandleIntent(expand);
        host.pump();
        assertNull(refresh.getActionView());
        // Rows 4 and 5 now hold the PLS entries in File number order, even though Title2 appears
        // first in the text.
        assertEquals(List.of("Part 6", "Part 7"), titles(screen).subList(4, 6));
        // The relative part6.mp3 is resolved against the PLS's folder on the server.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/urdu/part6.mp3",
                Audio344239_PlaylistManager.getCurrentPlaylist().getItemUri(4));
        assertTrue(read(FILE).contains("part7.mp3"));
    }

    @Test
    public void aMissingOrUnreadableFileAndAFailingPlaylistUrlReportTheirStatus() throws Exception {
        Audio344239 screen;
        MenuItem refresh;

        // The first open finds no file and reports NOT_FOUND. The file it saves is then replaced
        // by one holding only a timestamp, which the second open can't load, so it reports
        // ERROR_LOADING.
        host.open(Audio344239.class);
        write("{\"timestamp\":" + System.currentTimeMillis() + "}");
        screen = host.open(Audio344239.class);
        assertEquals(List.of("NOT_FOUND", "ERROR_LOADING"), statuses("PLAYLIST_NOT_LOADED"));
        // After both failures the screen falls back to expanding the bundled six rows.
        assertEquals(6, titles(screen).size());

        // The server only answers /urdu/more.pls. HttpServer replies 404 to a path with no
        // matching context, so the manager's request for missing.pls fails.
        serve("/urdu/more.pls", "[playlist]\n");
        refresh = refresh(screen);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        managerNaming("/urdu/missing.pls").onHandleIntent(nextExpand());
        host.pump();
        // The failed expansion reports ERROR_EXPANDING, clears the progress bar and keeps the six
        // rows already shown.
        assertEquals(List.of("ERROR_EXPANDING"), statuses("ERROR"));
        assertNull(refresh.getActionView());
        assertEquals(6, titles(screen).size());
    }

    /** The screen's manager on a device whose resources name the test's server for the expandable entry */
    static class ServerNamedManager extends Audio344239_PlaylistManager {
        /**
         * getStringArray reads this on every call, so it must be set before an intent is handled.
         */
        String url;

        @Override
        public Resources getResources() {
            // The wrapper shares the real assets, metrics and configuration; only getStringArray
            // behaves differently.
            final Resources resources = super.getResources();

            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] array = resources.getStringArray(id);

                    // Only the track-files array is changed, and only its last entry, which the
                    // test uses as the expandable entry.
                    if (id == R.array.Audio344239_track_files) {
                        array[array.length - 1] = url;
                    }
                    return array;
                }
            };
        }
    }

    /**
     * ServiceController's create() runs onCreate as a started service would. serve() must run
     * first, because the URL is built from the bound port.
     */
    private Audio344239_PlaylistManager managerNaming(String path) {
        ServerNamedManager manager;

        manager = ServiceController.of(new ServerNamedManager(), null).create().get();
        manager.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return manager;
    }

    /**
     * Each call takes intents off the shadow's queue, so any intent skipped here is gone for later
     * calls.
     */
    private Intent nextExpand() {
        Intent intent;

        do {
            intent = shadowOf(host.app).getNextStartedService();
        } while (!intent.getAction().endsWith("action.EXPAND"));
        return intent;
    }

    private void serve(String path, String text) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back from getAddress(). A
        // backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);

            // The length is sent up front and equals the body's byte count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    // Writes the saved playlist file as the manager would, with one track
    private void save(long timestamp) throws Exception {
        // The timestamp decides whether the next open treats the file as fresh. The single item is
        // the "Saved part" row the tests expect.
        write("{\"timestamp\":" + timestamp + ",\"id\":\"Audio344239/playlist_818205_27966_344239\","
                + "\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"updateMode\":\"AUTOMATIC\",\"items\":"
                + "[{\"uri\":\"http://tafsir.example.com/saved.mp3\",\"title\":\"Saved part\",\"type\":\"REMOTE\"}]}");
    }

    private void write(String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any existing file.
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String file) throws Exception {
        return new String(host.app.openFileInput(file).readAllBytes(), StandardCharsets.UTF_8);
    }

    private List<String> statuses(String broadcast) {
        List<String> result = new ArrayList<>();

        // Broadcasts are kept in the order they were sent, so the statuses come back in that
        // order.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((MANAGER + broadcast).equals(intent.getAction())) {
                // The status extra uses a different prefix from MANAGER.
                result.add(intent.getStringExtra("com.dordevo.urdutafsir.PlaylistManager.extra.STATUS"));
            }
        }
        return result;
    }

    private static MenuItem refresh(Audio344239 screen) {
        // The item comes from the options menu the shadow activity recorded when the screen was
        // opened.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    private static List<String> titles(Audio344239 screen) {
        List<String> result = new ArrayList<>();

        // Titles are collected in row order, so indexes match playlist positions.
        for (View row : AppHost.rows(screen)) {
            result.add(AppHost.text(row, R.id.title));
        }
        return result;
    }
}
