/*
 * Runs LiveDownloadService end to end against a local HTTP server that serves seeded random bytes
 * for each vodId, and points VodDownLoader at it through a system property. Commands reach the
 * service as broadcasts whose action ends in add, stop, begin, delete or notifylist.service.
 * Results are read from two places: the status and path rows in DatabaseUtil, and the list of
 * VodDownEntity in the newest notifyWTKlist broadcast. Every response pauses halfway on a latch,
 * so a test can hold a download at exactly 50 percent, act on it, and then release it.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
    /**
     * The status strings the service writes to the database when a download completes (FINISH) and
     * when it is stopped (STOP).
     */
    private static final String FINISH = "5", STOP = "6";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The recordings at the address; the second half of each waits for {@link #held}. */
    private final Map<String, byte[]> recordings = new ConcurrentHashMap<>();
    /**
     * Starts at count zero so that responses are not held unless a test puts in a latch of one;
     * volatile because server threads read it.
     */
    private volatile CountDownLatch held = new CountDownLatch(0);
    private HttpServer server;
    private DatabaseUtil db;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; the real port is read back when the address property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves several requests at once, so one held response does not block
        // another download.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The request path minus its leading slash is the vodId, so vod1 is served at /vod1.
            byte[] body = recordings.get(exchange.getRequestURI().getPath().substring(1));
            if (body == null) {
                // A length of -1 means no body, so an unknown id gets an empty 404.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full length is declared before any bytes are sent. For 20000 bytes, 10000 go
                // out at once and the other 10000 only after the latch opens.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    held.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } catch (InterruptedException | java.io.IOException e) {
                    // the downloader hung up
                }
            }
            exchange.close();
        });
        server.start();
        // The property is set here so that it is in place before any test builds the service.
        System.setProperty(VodDownLoader.ADDRESS_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        db = new DatabaseUtil(app);
    }

    @After
    public void tearDown() {
        // Opening the latch lets any server thread still held finish its write, so none stays
        // blocked after the test.
        held.countDown();
        server.stop(0);
        System.clearProperty(VodDownLoader.ADDRESS_PROPERTY);
    }

    @Test
    public void addedRecordingsAreDownloadedRecordedAndListed() throws Exception {
        // The sizes differ, so each entity's getnLength can be matched to its own recording.
        place("vod1", 30000);
        place("vod2", 5000);
        ServiceController<LiveDownloadService> service = Robolectric.buildService(LiveDownloadService.class).create();
        send("add", "vod1");
        send("add", "vod2");
        waitUntil(() -> FINISH.equals(status("vod1")) && FINISH.equals(status("vod2")));
        for (String id : Arrays.asList("vod1", "vod2")) {
            LiveVod vod = db.queryByVodId(id);
            assertEquals(FINISH, vod.status);
            // The file at the recorded local path must match, byte for byte, what the server sent
            // for that id.
            assertArrayEquals(recordings.get(id), Files.readAllBytes(Paths.get(vod.localPath)));
        }
        List<VodDownEntity> list = lastList();
        assertEquals(2, list.size());
        for (VodDownEntity entity : list) {
            // Every entity in the last list must be complete: status 5, 100 percent, and the full
            // length of its recording.
            assertEquals(5, entity.getnStatus);
            assertEquals(100, entity.getnPercent);
            assertEquals(recordings.get(entity.getDownloadId).length, entity.getnLength);
        }
        service.destroy();
    }

    @Test
    public void stopBeginDeleteAndNotifyDoWhatTheServiceSays() throws Exception {
        place("vod1", 20000);
        held = new CountDownLatch(1);
        ServiceController<LiveDownloadService> service = Robolectric.buildService(LiveDownloadService.class).create();
        send("add", "vod1");
        // A percent of exactly 50 means the first half has arrived and the server is now held on
        // the latch.
        waitUntil(() -> !lastList().isEmpty() && lastList().get(0).getnPercent == 50);
        send("stop", "vod1");
        // The status is read right after the broadcast is handled, so stop must write STOP without
        // waiting for the download thread.
        assertEquals(STOP, status("vod1"));
        // Releasing the latch before begin lets the resumed request complete.
        held.countDown();
        send("begin", "vod1");
        waitUntil(() -> FINISH.equals(status("vod1")));
        assertEquals(FINISH, status("vod1"));

        app.sendBroadcast(new Intent("com.solvito.zikao.tiku.live.vod.delete")
                .putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("vod1"))));
        shadowOf(Looper.getMainLooper()).idle();
        // Delete sets the row back to STOP and removes its file, but the row and its path stay in
        // the database.
        assertEquals(STOP, status("vod1"));
        assertFalse(Files.exists(Paths.get(db.queryByVodId("vod1").localPath)));
        // Clearing first makes the count below cover only what notifylist.service causes.
        shadowOf(app).clearBroadcastIntents();
        send("notifylist.service", null);
        assertEquals(2, shadowOf(app).getBroadcastIntents().size()); // the request and the list
        // The deleted recording no longer appears in the list.
        assertEquals(0, lastList().size());
        service.destroy();
    }

    @Test
    public void aNewServiceQueuesAgainWhatWasLeftUnfinished() throws Exception {
        place("vod1", 20000);
        place("vod2", 20000);
        held = new CountDownLatch(1);
        ServiceController<LiveDownloadService> first = Robolectric.buildService(LiveDownloadService.class).create();
        send("add", "vod1");
        send("add", "vod2");
        waitUntil(() -> lastList().size() == 2 && lastList().get(0).getnPercent == 50);
        // Both downloads are destroyed while still unfinished. No add is ever sent to the second
        // service, so it must find those rows and queue them itself.
        first.destroy();
        held.countDown();
        ServiceController<LiveDownloadService> second = Robolectric.buildService(LiveDownloadService.class).create();
        waitUntil(() -> FINISH.equals(status("vod1")) && FINISH.equals(status("vod2")));
        assertEquals(FINISH, status("vod1"));
        assertEquals(FINISH, status("vod2"));
        second.destroy();
    }

    @Test
    public void anEmptyOrUnknownVodIdShowsItsToast() {
        ServiceController<LiveDownloadService> service = Robolectric.buildService(LiveDownloadService.class).create();
        send("add", "");
        // An empty id must produce this toast text.
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
        send("add", "nothing-here");
        // An id with no recording at the server must produce this other toast text.
        assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
        service.destroy();
    }

    private void place(String id, int size) {
        byte[] body = new byte[size];
        // Seeding Random with the size makes each recording's bytes the same on every run.
        new java.util.Random(size).nextBytes(body);
        recordings.put(id, body);
    }

    private void send(String action, String vodId) {
        // A null vodId still adds the key, which is how notifylist.service is sent without an id.
        app.sendBroadcast(new Intent("com.solvito.zikao.tiku.live.vod." + action).putExtra("vodId", vodId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status(String id) {
        return db.queryByVodId(id).status;
    }

    @SuppressWarnings("unchecked")
    private List<VodDownEntity> lastList() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backwards so the newest list broadcast wins. With none sent it returns an empty
        // list, which keeps the waitUntil conditions false instead of throwing.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.solvito.zikao.tiku.live.vod.notifyWTKlist".equals(sent.get(i).getAction())) {
                return (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity");
            }
        }
        return new ArrayList<>();
    }

    /** Gives the downloader's thread up to five seconds, running what it posts to the main thread. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The same five-second budget of 250 rounds of 20 ms, idling the main looper so that
        // updates the service posts there run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
