package com.mellelia.jackpot.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.mellelia.jackpot.network.client.data.ResultData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.LongSupplier;
import java.util.zip.DeflaterOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** network.UnityBridge against a MockWebServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Each test gets a fresh directory as a target for file downloads.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MockWebServer server;
    private String url;

    /** Records what the Unity side would get. */
    static class Rec implements NetworkListener {
        /**
         * A count of one suits the single notifyComplete each task is expected to deliver.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Records callback order, for example "received 200" then "complete 200", so a check can
         * show that notifyReceived comes first.
         */
        final List<String> events = new ArrayList<>();
        int code;
        ResultData data;
        String headers, receivedHeaders, message;
        long bytes, uploadBytes;
        boolean timeout, canceled;

        /**
         * Only the file download is shown calling this, before its completion.
         */
        public void notifyReceived(String taskId, int code, String headersJson) {
            events.add("received " + code);
            receivedHeaders = headersJson;
        }

        public void notifyComplete(String taskId, int code, ResultData data, String headersJson,
                long currentBytes, boolean timeout, boolean canceled, String message) {
            events.add("complete " + code);
            this.code = code;
            this.data = data;
            headers = headersJson;
            bytes = currentBytes;
            this.timeout = timeout;
            this.canceled = canceled;
            this.message = message;
            // Read inside the callback because the task is removed just after notifyComplete
            // returns; read later it gives -1, as the canceled upload check shows.
            uploadBytes = UnityBridge.getUploadCurrentBytes(taskId);
            // Counted down last so that every field above is written before a waiting thread
            // passes await.
            done.countDown();
        }

        Rec await() throws InterruptedException {
            // Fails the test instead of hanging when no completion arrives within 10 seconds.
            assertTrue("no notifyComplete", done.await(10, SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port, and url is built from whatever it picked.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Every request in a test goes to this one path; the queued responses, not the path,
        // decide the replies.
        url = server.url("/f").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The stream must close before toByteArray so the deflater writes its last block and zlib
     * trailer; otherwise the body would be cut off.
     */
    private static Buffer deflate(byte[] b) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
            out.write(b);
        }
        return new Buffer().write(bos.toByteArray());
    }

    /**
     * The headers JSON holds parallel "keys" and "values" arrays; this returns the value at the
     * first matching key, or null when absent, and a repeated header comes back as a JSON array.
     */
    private static Object header(String json, String name) throws JSONException {
        JSONObject o = new JSONObject(json);
        for (int i = 0; i < o.getJSONArray("keys").length(); i++) {
            if (o.getJSONArray("keys").getString(i).equals(name)) return o.getJSONArray("values").get(i);
        }
        return null;
    }

    /** Slow 24 KB body: 4 KB every 50 ms. */
    private static MockResponse slow() {
        // 24 KB sent as six 4096-byte chunks 50 ms apart, about 300 ms in all, long enough for
        // watch to sample between chunks.
        return new MockResponse().setBody(new Buffer().write(new byte[24 * 1024]))
                .throttleBody(4096, 50, MILLISECONDS);
    }

    /** Distinct progress values seen between 0 and the end while the task runs. */
    private static List<Long> watch(LongSupplier progress, Rec r) throws Exception {
        List<Long> seen = new ArrayList<>();
        // Samples every 5 ms until notifyComplete; only values strictly between 0 and 24576 are
        // kept, each once, in the order seen.
        while (r.done.getCount() > 0) {
            long v = progress.getAsLong();
            if (v > 0 && v < 24 * 1024 && !seen.contains(v)) seen.add(v);
            Thread.sleep(5);
        }
        return seen;
    }

    /** The finished task is removed just after notifyComplete. */
    private static void assertGone(LongSupplier progress) throws Exception {
        // Polls up to 100 times at 10 ms, so the task has about one second to disappear.
        for (int i = 0; i < 100 && progress.getAsLong() != -1; i++) Thread.sleep(10);
        assertEquals(-1, progress.getAsLong());
    }

    @Test
    public void downloadToMemory() throws Exception {
        // Two Set-Cookie headers check that repeated headers are grouped into one array entry.
        server.enqueue(new MockResponse().setBody(deflate("hello deflate".getBytes(UTF_8)))
                .addHeader("Content-Encoding", "deflate")
                .addHeader("Set-Cookie", "a=1").addHeader("Set-Cookie", "b=2"));
        Rec r = new Rec();
        UnityBridge.download(r, "d1", url, "{\"keys\":[\"X-Token\"],\"values\":[\"t1\"]}", "", 0, 2000);
        r.await();

        assertEquals("t1", server.takeRequest().getHeader("X-Token"));
        assertEquals(200, r.code);
        assertEquals("hello deflate", new String(r.data.getData(), UTF_8));
        // 13 is the length of "hello deflate", so the byte count is taken after inflating, not
        // from the compressed wire size.
        assertEquals(13, r.bytes);
        // The encoding header is still reported even though the body has already been inflated.
        assertEquals("deflate", header(r.headers, "Content-Encoding"));
        assertEquals("[\"a=1\",\"b=2\"]", header(r.headers, "Set-Cookie").toString());
        // An empty string, not null, marks success.
        assertEquals("", r.message);
    }

    @Test
    public void uploadFromMemory() throws Exception {
        server.enqueue(new MockResponse().setBody("stored"));
        byte[] body = "payload-123".getBytes(UTF_8);
        Rec r = new Rec();
        UnityBridge.upload(r, "u1", "POST", url, "text/plain; charset=utf-8", "", "", 0, 2000, 0, body);
        r.await();

        RecordedRequest req = server.takeRequest();
        assertEquals("payload-123", req.getBody().readUtf8());
        assertEquals("text/plain; charset=utf-8", req.getHeader("Content-Type"));
        assertEquals(200, r.code);
        assertEquals("stored", new String(r.data.getData(), UTF_8));
        // Both counts are 11, the length of "payload-123", while the reply "stored" has 6 bytes:
        // for an upload the completion's byte count is the uploaded size.
        assertEquals(body.length, r.uploadBytes);
        assertEquals(body.length, r.bytes);
    }

    @Test
    public void downloadToFile() throws Exception {
        byte[] body = "file body, deflated on the wire".getBytes(UTF_8);
        server.enqueue(new MockResponse().setBody(deflate(body)).addHeader("Content-Encoding", "deflate"));
        // Directories a and b do not exist yet; the readable file afterwards shows the download
        // creates them.
        File f = new File(tmp.getRoot(), "a/b/f.bin");
        Rec r = new Rec();
        UnityBridge.downloadFile(r, "f1", url, f.getPath(), "", "", 0, 2000, 2000);
        r.await();

        assertEquals(Arrays.asList("received 200", "complete 200"), r.events);
        assertEquals("deflate", header(r.receivedHeaders, "Content-Encoding"));
        assertArrayEquals(body, Files.readAllBytes(f.toPath()));
        assertEquals(body.length, r.bytes);
        // A file download writes its body to disk and hands back an empty data array.
        assertEquals(0, r.data.getData().length);
    }

    @Test
    public void progressGrowsThenMinusOne() throws Exception {
        // The first slow response serves p1 and the second serves p2, because watch blocks until
        // p1 finishes before p2 starts.
        server.enqueue(slow());
        server.enqueue(slow());
        Rec r = new Rec();
        UnityBridge.download(r, "p1", url, "", "", 0, 5000);
        List<Long> mem = watch(() -> UnityBridge.getDownloadCurrentBytes("p1"), r);
        Rec rf = new Rec();
        UnityBridge.downloadFile(rf, "p2", url, tmp.getRoot() + "/p.bin", "", "", 0, 5000, 5000);
        List<Long> file = watch(() -> UnityBridge.getDownloadFileCurrentBytes("p2"), rf);

        // At least two increasing intermediate values show progress is updated during the
        // transfer, not only at the end.
        assertTrue("memory " + mem, mem.size() >= 2 && mem.get(1) > mem.get(0));
        assertTrue("file " + file, file.size() >= 2 && file.get(1) > file.get(0));
        assertEquals(24 * 1024, r.await().bytes);
        assertEquals(24 * 1024, rf.await().bytes);
        assertGone(() -> UnityBridge.getDownloadCurrentBytes("p1"));
        assertGone(() -> UnityBridge.getDownloadFileCurrentBytes("p2"));
        assertEquals(-1, UnityBridge.getUploadCurrentBytes("unknown"));
    }

    @Test
    public void cancelDuringTransfer() throws Exception {
        // Queued for c1, c2 and c3 in order; c1's response is used up even though it is canceled.
        server.enqueue(slow());
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(500, MILLISECONDS));
        server.enqueue(slow());

        Rec r = new Rec();
        UnityBridge.download(r, "c1", url, "", "", 0, 5000);
        while (UnityBridge.getDownloadCurrentBytes("c1") <= 0) Thread.sleep(5);
        UnityBridge.cancelDownload("c1");
        assertTrue("download", r.await().canceled);

        Rec ru = new Rec();
        UnityBridge.upload(ru, "c2", "PUT", url, "application/octet-stream", "", "", 0, 5000, 0, new byte[100]);
        // takeRequest blocks until a request arrives; the second one proves c2's body reached the
        // server, and the 500 ms header delay keeps c2 in flight for the cancel.
        server.takeRequest(); // c1's
        server.takeRequest(); // c2's body has arrived, its reply is delayed
        UnityBridge.cancelUpload("c2");
        assertTrue("upload", ru.await().canceled);
        assertEquals(-1, UnityBridge.getUploadCurrentBytes("c2"));

        Rec rf = new Rec();
        UnityBridge.downloadFile(rf, "c3", url, tmp.getRoot() + "/c.bin", "", "", 0, 5000, 5000);
        while (UnityBridge.getDownloadFileCurrentBytes("c3") <= 0) Thread.sleep(5);
        UnityBridge.cancelDownloadFile("c3");
        assertTrue("file", rf.await().canceled);
        // A canceled task reports the message "Canceled".
        assertEquals("Canceled", rf.message);
    }

    @Test
    public void errors() throws Exception {
        int port;
        // The socket is closed before use, so nothing listens on the port and the connection to it
        // fails.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        Rec r = new Rec();
        UnityBridge.download(r, "e1", "http://127.0.0.1:" + port + "/", "", "", 0, 2000);
        r.await();
        // A failed connection gives code 0 and a message, with neither the timeout nor the
        // canceled flag set.
        assertEquals(0, r.code);
        assertFalse(r.message.isEmpty());
        assertFalse(r.timeout || r.canceled);
        assertGone(() -> UnityBridge.getDownloadCurrentBytes("e1"));

        // NO_RESPONSE reads the request but never replies, so the 300 ms limits run out and the
        // timeout flag is set with code 0.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        Rec rt = new Rec();
        UnityBridge.downloadFile(rt, "e2", url, tmp.getRoot() + "/t.bin", "", "", 0, 300, 300);
        assertTrue(rt.await().timeout);
        assertEquals(0, rt.code);

        String expected = null;
        // The expected text comes from the same JSON parser, so the wording is not written into
        // the test.
        try {
            new JSONObject("{oops");
        } catch (JSONException e) {
            expected = e.getMessage();
        }
        Rec rj = new Rec();
        // The malformed "{oops" argument makes the upload fail with the parser's own message and
        // code 0.
        UnityBridge.upload(rj, "e3", "POST", url, "text/plain", "{oops", "", 0, 2000, 0, new byte[1]);
        assertEquals(expected, rj.await().message);
        assertEquals(0, rj.code);

        byte[] whole = deflate("hello deflate".getBytes(UTF_8)).readByteArray();
        // Dropping the last 6 bytes removes the 4-byte zlib checksum and part of the compressed
        // data, so the inflater runs out of input.
        server.enqueue(new MockResponse().setBody(new Buffer().write(Arrays.copyOf(whole, whole.length - 6)))
                .addHeader("Content-Encoding", "deflate"));
        Rec rd = new Rec();
        UnityBridge.download(rd, "e4", url, "", "", 0, 2000);
        assertEquals("incomplete deflate data", rd.await().message);
        // A task that failed while inflating is removed as well.
        assertGone(() -> UnityBridge.getDownloadCurrentBytes("e4"));
    }
}
