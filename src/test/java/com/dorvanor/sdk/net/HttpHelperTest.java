/*
 * Exercises HttpHelper against StubBackend, a local HTTP server that echoes each POST, plus extra
 * contexts and raw sockets that produce failures. Requests run off the test thread and their
 * callbacks are posted to the main looper, which is why Result.await idles that looper until an
 * answer comes. The tests pin the wire format of forms and signed JSON, and the error codes: the
 * HTTP status for a failing status, the body's result code for a refused JSON answer, -1000 for an
 * empty answer, -4100 for a body cut short and -4103 for a refused connection.
 */
package com.dorvanor.sdk.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.dorvanor.sdk.crypto.CipherUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    private StubBackend backend;

    /** Records what reaches a callback; the callbacks come on the main looper. */
    private static class Result implements HttpHelper.StringCallback {
        String text;
        Integer code;
        Exception error;

        @Override
        public void onSuccess(String result) {
            text = result;
        }

        @Override
        public void onError(int code, Exception e) {
            this.code = code;
            error = e;
        }

        /**
         * Polls up to 1000 times at 10 ms, idling the main looper each round so posted callbacks
         * run, and fails the test when neither callback has come.
         */
        Result await() throws InterruptedException {
            for (int i = 0; i < 1000 && text == null && code == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no answer came", text != null || code != null);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = new StubBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A context of the back end that answers with this status and body (null for none). */
    private String answering(String path, int status, String body) {
        backend.server.createContext(path, exchange -> {
            // Drains the request body before answering.
            HttpHelper.readBytes(exchange.getRequestBody());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server to send no body at all.
            exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        });
        return backend.url(path);
    }

    @Test
    public void postFormSendsTheFieldsAndReportsHttpErrors() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appKey", "k1");
        params.put("os", "android");
        params.put("title", "a&b=c d");
        Result result = new Result();
        HttpHelper.postForm("POST", backend.url("/form"), params, result);
        // The fields are sent in map order and form-encoded, so & and = are escaped and the space
        // becomes +.
        assertEquals("appKey=k1&os=android&title=a%26b%3Dc+d", result.await().text);

        Result failed = new Result();
        HttpHelper.postForm("POST", answering("/down", 503, null), params, failed);
        // A status outside 2xx comes back as the error code.
        assertEquals(503, (int) failed.await().code);

        // A raw socket answers with a chunked 200 that announces 9 bytes, sends 2 and then closes,
        // so reading the body fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    // Reads the request first, so the answer is written only after the request has
                    // arrived.
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\nab".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            Result cut = new Result();
            HttpHelper.postForm("POST", "http://127.0.0.1:" + socket.getLocalPort() + "/cut", params, cut);
            // A failure while reading the body arrives as -4100.
            assertEquals(-4100, (int) cut.await().code);
        }
    }

    @Test
    public void postJsonSendsEncryptedJsonAndReadsTheResult() throws Exception {
        String json = "{\"result\":0,\"ads\":[\"a1\"]}";
        Result result = new Result();
        HttpHelper.postJson("POST", backend.url("/ads"), json, result);
        assertEquals(json, result.await().text);

        Result refused = new Result();
        HttpHelper.postJson("POST", backend.url("/ads"), "{\"result\":3,\"msg\":\"no fill\"}", refused);
        assertEquals(3, (int) refused.await().code);
        assertEquals("no fill", refused.error.getMessage());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            reported |= "SupplierList err: 3---no fill".equals(item.msg);
        }
        assertTrue(reported);
    }

    @Test
    public void postJsonRequestFormatAndErrorPaths() throws Exception {
        final String[] request = new String[2];
        // Captures the sign header and the raw body, then answers 200 with no body.
        backend.server.createContext("/empty", exchange -> {
            request[0] = exchange.getRequestHeaders().getFirst("sign");
            request[1] = HttpHelper.readString(exchange.getRequestBody());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        Result empty = new Result();
        HttpHelper.postJson("POST", backend.url("/empty"), "{\"slot\":7}", empty);
        // An empty 200 answer is reported as -1000.
        assertEquals(-1000, (int) empty.await().code);
        // The sign is 32 characters long, and the body carries the encrypted JSON as message
        // beside cipher 2.
        assertEquals(32, request[0].length());
        JSONObject body = new JSONObject(request[1]);
        assertEquals(2, body.getInt("cipher"));
        // The key is the sign reversed, so reversing the header lets the test decrypt the message
        // back to the JSON that was sent.
        String key = new StringBuilder(request[0]).reverse().toString();
        assertEquals("{\"slot\":7}", CipherUtils.decrypt(body.getString("message"), key));

        Result failed = new Result();
        HttpHelper.postJson("POST", answering("/down", 502, null), "{}", failed);
        assertEquals(502, (int) failed.await().code);

        // Binds a free port and closes it at once, so the connection below finds nothing
        // listening.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Result refused = new Result();
        HttpHelper.postJson("POST", "http://127.0.0.1:" + port + "/ads", "{}", refused);
        // A refused connection arrives as -4103.
        assertEquals(-4103, (int) refused.await().code);
    }

    @Test
    public void postJsonEncryptedReadsTheAnswerOrTheErrorBody() throws Exception {
        Result result = new Result();
        // The echo comes back encrypted with the reversed sign, and the callback gets the
        // decrypted text.
        HttpHelper.postJsonEncrypted("POST", backend.url("/ads"), "{\"slot\":7}", result);
        assertEquals("{\"slot\":7}", result.await().text);

        Result coded = new Result();
        // On an error status, the body's result code and msg take the place of the status.
        HttpHelper.postJsonEncrypted("POST", answering("/coded", 400, "{\"result\":40001,\"msg\":\"bad slot\"}"), "{}", coded);
        assertEquals(40001, (int) coded.await().code);
        assertEquals("bad slot", coded.error.getMessage());

        Result uncoded = new Result();
        HttpHelper.postJsonEncrypted("POST", answering("/uncoded", 500, "{\"msg\":\"busy\"}"), "{}", uncoded);
        // Without a result code in the body, the HTTP status is the error code.
        assertEquals(500, (int) uncoded.await().code);

        Result bare = new Result();
        HttpHelper.postJsonEncrypted("POST", answering("/bare", 500, null), "{}", bare);
        // An error status with no body arrives as -1000.
        assertEquals(-1000, (int) bare.await().code);
    }

    @Test
    public void streamsAreReadWholeAndResultsArriveOnTheMainThread() {
        byte[] data = new byte[3000];
        // Setting the last byte means a read that stops early fails the comparison.
        data[2999] = 'z';
        assertArrayEquals(data, HttpHelper.readBytes(new ByteArrayInputStream(data)));
        assertEquals("hello", HttpHelper.readString(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));

        final Object[] delivered = new Object[2];
        // postBytes and postBitmap hand over the very object they are given, but only once the
        // main looper runs.
        HttpHelper.postBytes(new HttpHelper.ByteArrayCallback() {
            public void onSuccess(byte[] bytes) {
                delivered[0] = bytes;
            }

            public void onError(int code, Exception e) {
            }
        }, data);
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        HttpHelper.postBitmap(new HttpHelper.BitmapCallback() {
            public void onSuccess(Bitmap b) {
                delivered[1] = b;
            }

            public void onError(int code, Exception e) {
            }
        }, bitmap);
        // Nothing is delivered until the looper is idled; after that, the same instances arrive.
        assertNull(delivered[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(data, delivered[0]);
        assertSame(bitmap, delivered[1]);
    }
}
