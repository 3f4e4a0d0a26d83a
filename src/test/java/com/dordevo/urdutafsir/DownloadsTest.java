/*
 * Drives AudioCacheService through the Audio344239 screen. Each test writes that screen's playlist
 * with remote tracks served by a local HttpServer and opens it. It then chooses items from a row's
 * context menu or starts cache intents directly, and waits on the cache status. The server returns
 * full tracks, a track that stalls after its first 8192 bytes until the release latch opens, an
 * HTML page and a 404. The media player shadow records each data source it is given in played,
 * which shows whether a track played from its cache file.
 */
package com.dordevo.urdutafsir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dordevo.urdutafsir.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloading tracks of Audio344239 into the audio cache from its rows' context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Twenty thousand zero bytes; a finished download must be exactly this long.
     */
    private static final byte[] TRACK = new byte[20000];

    /**
     * Holds the slow track's response half-way. A test opens it to let the transfer finish, and
     * stopServer opens it so a stalled handler thread can end.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The data sources the shadow media player was asked for, in the order it was asked.
     */
    private final List<DataSource> played = new ArrayList<>();
    private HttpServer server;
    private final AppHost host = new AppHost();
    private Audio344239 screen;
    private String[] urls;

    // Serves tracks, a slow track that waits for the test half-way, an HTML page and a missing file
    @Before
    public void startServer() throws Exception {
        // Port 0 asks for a free port; open() reads the real one back to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();

            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith(".html")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    // The declared length of six matches the "<html>" body. The text/html type is
                    // what the error test expects to see in the failure message.
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes());
                } else if (path.startsWith("/missing")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, TRACK.length);
                    // The first 8192 bytes are sent and flushed before a slow track pauses, so the
                    // client receives part of the track while the handler waits.
                    out.write(TRACK, 0, 8192);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        // Waits at most ten seconds, then sends the rest whether or not the latch
                        // opened.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(TRACK, 8192, TRACK.length - 8192);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Each prepared source is recorded and reported as sixty seconds long with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new MediaInfo(60000, 0);
        });
    }

    @After
    public void stopServer() {
        // Opening the latch first lets a handler still stalled on a slow track finish before the
        // server stops.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFromRowAndByIntentThenDownloadAndPlayPlaysTheFile() throws Exception {
        // Another screen's track played and stopped: the player holds that screen's list
        Audio344227 other = host.open(Audio344227.class);
        AppHost.rows(other).get(0).performClick();
        host.pump();
        other.findViewById(R.id.stop).performClick();
        host.pump();
        // Cleared so played holds only the sources used for Audio344239's tracks from here on.
        played.clear();

        open("a.mp3", "b.mp3", "c.mp3");
        // The groups the menu offers depend on the track's cache status; this track is not yet
        // cached.
        assertEquals(List.of(11, 12, 14), cacheGroups(0));

        // Choosing group 12 starts a download. waitFor polls the service's status while the
        // transfer runs on another thread.
        select(0, 12);
        host.waitFor(() -> status(0) == CacheStatus.DOWNLOADED);
        assertTrue(host.cacheService.isCached(url(0)));
        // Once downloaded, the stored path is the one createPath derives from the URL.
        assertEquals(host.cacheService.createPath(url(0)), host.cacheService.getPath(url(0)));
        assertEquals(TRACK.length, new File(host.cacheService.getPath(url(0))).length());
        assertEquals("Downloaded", rowStatus(0));
        // After the download the menu offers groups 14 and 19; the second test shows that 19
        // deletes the file.
        assertEquals(List.of(14, 19), cacheGroups(0));

        // A DOWNLOAD intent with the URL in FROM_URI starts the same download without the menu;
        // pump hands it to the cache service.
        host.app.startService(new Intent("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class).putExtra("com.dordevo.urdutafsir.extra.FROM_URI", url(1)));
        host.waitFor(() -> status(1) == CacheStatus.DOWNLOADED);
        assertTrue(new File(host.cacheService.getPath(url(1))).exists());

        // Group 11 downloads and then plays. The player must have been given the cached file of
        // track 2 as its single source, and must not be streaming.
        select(2, 11);
        host.waitFor(() -> host.audioService.isPlaying());
        assertEquals(url(2), host.audioService.getCurrentItem().uri);
        assertEquals(List.of(DataSource.toDataSource(host.cacheService.getPath(url(2)))), played);
        assertFalse(host.audioService.isStreaming());

        // Previous moves in this screen's list; an already downloaded track plays at once
        screen.findViewById(R.id.prev).performClick();
        // Waiting for both the current URI and isPlaying avoids passing on a state caught between
        // tracks.
        host.waitFor(() -> url(1).equals(host.audioService.getCurrentItem().uri) && host.audioService.isPlaying());
        // With AUTOPLAY set, a DOWNLOAD intent for a track that is already cached switches
        // playback to it. The last recorded source is its cache file, not its URL.
        host.app.startService(new Intent("com.dordevo.urdutafsir.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class).putExtra("com.dordevo.urdutafsir.extra.FROM_URI", url(0))
                .putExtra("com.dordevo.urdutafsir.extra.AUTOPLAY", true));
        host.waitFor(() -> url(0).equals(host.audioService.getCurrentItem().uri) && host.audioService.isPlaying());
        assertEquals(DataSource.toDataSource(host.cacheService.getPath(url(0))), played.get(played.size() - 1));
    }

    @Test
    public void cancelDeleteAndRestartFromTheBeginning() throws Exception {
        // slow.mp3 stalls half-way, so its download stays DOWNLOADING until the latch opens.
        open("slow.mp3", "b.mp3");
        select(0, 12);
        host.waitFor(() -> status(0) == CacheStatus.DOWNLOADING);
        assertEquals("Downloading", rowStatus(0));
        // While downloading, the menu offers groups 13 and 14, and 13 cancels the download.
        assertEquals(List.of(13, 14), cacheGroups(0));
        select(0, 13);
        host.pump();
        // The latch opens only after the cancel was chosen, so the cancel lands mid-transfer.
        // Neither the file nor its ".part" file may remain afterwards.
        release.countDown();
        host.waitFor(() -> status(0) == CacheStatus.CANCELLED);
        assertFalse(new File(host.cacheService.getPath(url(0))).exists());
        assertFalse(new File(host.cacheService.getPath(url(0)) + ".part").exists());
        assertEquals("Cancelled", rowStatus(0));

        select(1, 12);
        host.waitFor(() -> status(1) == CacheStatus.DOWNLOADED);
        // Group 19 deletes the download: the status returns to READY, the file is gone and the
        // row's status text is empty.
        select(1, 19);
        host.waitFor(() -> status(1) == CacheStatus.READY);
        assertFalse(new File(host.cacheService.createPath(url(1))).exists());
        assertFalse(host.cacheService.isCached(url(1)));
        assertEquals("", rowStatus(1));

        // A track stopped part-way keeps its position in the cache
        host.cacheService.setIndex(url(1), 42000);
        // Choosing group 18 brings the index from the 42000 set above back to 0.
        select(1, 18);
        assertEquals(0, host.cacheService.getItem(url(1)).index);
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInError() throws Exception {
        // Collects the message of each ERROR broadcast the cache service sends.
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dordevo.urdutafsir.AudioCache.broadcast.ERROR");

        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        open("page.html", "missing.mp3");
        // Registered after the screen opens; the two expected messages come from the downloads
        // started below.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.dordevo.urdutafsir.extra.ERROR_MESSAGE"));
            }
        }, filter);

        select(0, 12);
        select(1, 12);
        host.waitFor(() -> status(0) == CacheStatus.ERROR && status(1) == CacheStatus.ERROR);
        // Two messages, in row order: the HTML answer's names its content type and the 404's names
        // its status code.
        assertEquals(errors.toString(), 2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        // The HTML answer leaves no file at the path createPath gives, and the 404 track is not
        // marked cached.
        assertFalse(new File(host.cacheService.createPath(url(0))).exists());
        assertFalse(host.cacheService.isCached(url(1)));
        assertEquals("Download failed", rowStatus(0));
    }

    @Test
    public void cacheIndexSurvivesSaveAndLoadAndEachScreenHasItsOwn() throws Exception {
        open("a.mp3");
        select(0, 12);
        host.waitFor(() -> status(0) == CacheStatus.DOWNLOADED);
        // A position of 42000 is stored, then SAVE_CACHE writes the index to backup.dat.
        host.cacheService.setIndex(url(0), 42000);
        host.app.startService(cacheIntent("SAVE_CACHE", "backup.dat"));
        host.pump();

        // Another screen: this screen's index is saved to its file, and that screen's is loaded
        host.open(Audio344227.class);
        // Opening another screen swaps the cache index. This track leaves the service, while
        // Audio344239_cache.dat, parsed with AudioCacheMap.fromJson, still marks it cached.
        host.waitFor(() -> !host.cacheService.contains(url(0)));
        assertTrue(AudioCacheMap.fromJson(new String(Files.readAllBytes(
                new File(host.app.getFilesDir(), "Audio344239_cache.dat").toPath()))).isCached(url(0)));

        // LOAD_CACHE from the backup restores the entry with its status, its 42000 position and
        // its path while Audio344227 is the open screen.
        host.app.startService(cacheIntent("LOAD_CACHE", "backup.dat"));
        host.waitFor(() -> host.cacheService.contains(url(0)));
        assertTrue(host.cacheService.isCached(url(0)));
        assertEquals(CacheStatus.DOWNLOADED, status(0));
        assertEquals(42000, host.cacheService.getItem(url(0)).index);
        assertEquals(host.cacheService.createPath(url(0)), host.cacheService.getPath(url(0)));

        // Back to this screen from the other: once its index has loaded, its row shows the download
        host.open(Audio344227.class);
        host.waitFor(() -> !host.cacheService.contains(url(0)));
        screen = host.open(Audio344239.class);
        host.waitFor(() -> host.cacheService.contains(url(0)));
        assertEquals("Downloaded", rowStatus(0));
    }

    // Saves the expandable screen's playlist with remote tracks at the test's server, then opens the screen
    private void open(String... files) throws Exception {
        String[] types = new String[files.length];

        urls = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            urls[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + files[i];
            types[i] = "remote";
        }
        screen = host.openSaved(urls, files, new String[0], types);
    }

    /**
     * An AudioCache action intent carrying FILENAME, used for SAVE_CACHE and LOAD_CACHE.
     */
    private Intent cacheIntent(String action, String filename) {
        return new Intent("com.dordevo.urdutafsir.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.dordevo.urdutafsir.extra.FILENAME", filename);
    }

    private String url(int row) {
        return urls[row];
    }

    /**
     * The status the bound cache service holds for the row's URL.
     */
    private CacheStatus status(int row) {
        return host.cacheService.getStatus(url(row));
    }

    private String rowStatus(int row) {
        return AppHost.text(AppHost.rows(screen).get(row), R.id.status);
    }

    // The row's context menu, built as a long press builds it
    private ContextMenuBuilder menu(int row) {
        // createContextMenu fills the builder as a long press would, without going through the
        // view's long-click handling.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);

        AppHost.rows(screen).get(row).createContextMenu(menu);
        return menu;
    }

    // The download and playing groups (11-19) the row's menu offers
    private List<Integer> cacheGroups(int row) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = menu(row);

        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    // Chooses the item of this group from the row's context menu
    private void select(int row, int group) {
        ContextMenuBuilder menu = menu(row);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.pump();
                return;
            }
        }
        fail("row " + row + " offers no item of group " + group);
    }
}
