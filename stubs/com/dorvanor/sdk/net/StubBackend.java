package com.dorvanor.sdk.net;

import com.dorvanor.sdk.crypto.CipherUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's ad back end, on 127.0.0.1 at a free port. Each POST is answered with 200
 * and its own body: a signed request ({"cipher":2,"message":M}) gets M's plain text back, encrypted
 * again with the reversed sign; a form gets its body back as it came.
 */
public class StubBackend {

    public final HttpServer server;

    public StubBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = HttpHelper.readString(exchange.getRequestBody());
                String rSign = exchange.getRequestHeaders().getFirst("sign");
                try {
                    if (rSign != null) {
                        String sign = new StringBuilder(rSign).reverse().toString();
                        String message = new JSONObject(answer).getString("message");
                        answer = CipherUtils.encrypt(CipherUtils.decrypt(message, sign), sign);
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream os = exchange.getResponseBody();
                os.write(bytes);
                os.close();
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
