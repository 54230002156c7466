/*
 * Tests OkHttpUtils against a MockWebServer: blocking and callback GETs by URL string or Request,
 * and checkUrlExist. It also tests downloadFile writing to a given name, to the URL's last path
 * segment, or to the folder in the UpdateDownloadPath system property. Results from background
 * callbacks go into a queue the test reads with a timeout, and download progress values are kept
 * in order.
 */
package com.valtavik.gamemania.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtavik.gamemania.interfaces.IDownloadEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final List<Integer> progress = new ArrayList<Integer>();

    private final Callback callback = new Callback() {
        public void onFailure(Call call, IOException e) {
            events.add("failure");
        }

        public void onResponse(Call call, Response response) throws IOException {
            // checkUrlExist is expected to report success as onResponse with a null response,
            // recorded as the word response.
            events.add(response == null ? "response" : response.body().string());
        }
    };

    private final IDownloadEntity download = new IDownloadEntity() {
        public void progress(int value) {
            progress.add(value);
        }

        public void success() {
            events.add("success");
        }

        public void failure(String msg) {
            events.add("failure " + msg);
        }
    };

    @Before
    public void start() throws IOException {
        server.start();
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
        System.clearProperty("UpdateDownloadPath");
    }

    /**
     * Returns null after 10 s with nothing, which then fails the comparison.
     */
    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Starting and then shutting down a server yields a URL with nothing listening, so connections
     * fail.
     */
    private String deadUrl() throws IOException {
        MockWebServer dead = new MockWebServer();
        dead.start();
        dead.shutdown();
        return dead.url("/x").toString();
    }

    @Test
    public void requestsInAllFourForms() throws Exception {
        // Responses are served in queue order, so each of the four request forms must get the next
        // body.
        for (int i = 1; i <= 4; i++) server.enqueue(new MockResponse().setBody("r" + i));
        String url = server.url("/api").toString();
        assertEquals("r1", OkHttpUtils.getRequest(url).body().string());
        OkHttpUtils.getRequest(url, callback);
        assertEquals("r2", next());
        assertEquals("r3", OkHttpUtils.getRequest(new Request.Builder().url(url).build()).body().string());
        OkHttpUtils.getRequest(new Request.Builder().url(url).build(), callback);
        assertEquals("r4", next());
    }

    @Test
    public void checkUrlExistNeedsOkWithBody() throws Exception {
        server.enqueue(new MockResponse().setBody("patch"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse());
        // A 200 with a body succeeds; a 404, or a 200 with an empty body, fails.
        String[] expected = {"response", "failure", "failure"};
        for (String outcome : expected) {
            OkHttpUtils.checkUrlExist(server.url("/patch.zip").toString(), callback);
            assertEquals(outcome, next());
        }
        OkHttpUtils.checkUrlExist(deadUrl(), callback);
        assertEquals("failure", next());
    }

    @Test
    public void downloadWritesFileWithRisingProgress() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // Each download consumes one queued copy of the same bytes.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        File dir = folder.getRoot();
        // This is the folder used when downloadFile gets no directory; the property is cleared
        // after each test.
        System.setProperty("UpdateDownloadPath", folder.newFolder("update").getPath());

        OkHttpUtils.downloadFile(server.url("/files/game.apk").toString(), download, dir.getPath(), "named.apk");
        assertEquals("success", next());
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "named.apk").toPath()));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Progress must rise strictly, with no repeated value, and end at 100.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));

        // Without a name, the file takes the URL's last path segment.
        OkHttpUtils.downloadFile(server.url("/files/game.apk").toString(), download, dir.getPath());
        assertEquals("success", next());
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "game.apk").toPath()));

        OkHttpUtils.downloadFile(server.url("/files/patch.zip").toString(), download);
        assertEquals("success", next());
        // With no directory, the file lands in the UpdateDownloadPath folder.
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "update/patch.zip").toPath()));

        OkHttpUtils.downloadFile(deadUrl(), download, dir.getPath());
        assertTrue(next().startsWith("failure "));

        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        OkHttpUtils.downloadFile(server.url("/files/gone.apk").toString(), download, dir.getPath());
        // An HTTP error is reported as its code and reason, and no file is left behind.
        assertEquals("failure 404 Client Error", next());
        assertFalse(new File(dir, "gone.apk").exists());
    }
}
