/*
 * Sends HTTP requests on a shared pool of five worker threads and hands every result back on the
 * Android main thread through the callback interfaces declared here. postForm sends URL-encoded
 * form fields. postJson and postJsonEncrypted wrap a ciphered JSON payload whose key is derived
 * from the per-request sign header, then decrypt the reply with that same key. Worker code never
 * invokes callbacks directly: readString turns the response body into text, and notifyString,
 * notifyError, postBitmap and postBytes post the outcome to mainHandler. Network failures are
 * mapped to negative codes from -4100 to -4103, and empty or rejected results get -1000 or a
 * server-supplied code.
 */
package com.dorvanor.sdk.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorvanor.sdk.crypto.CipherUtils;
import com.dorvanor.sdk.crypto.SignUtils;
import com.dorvanor.sdk.manager.BDManager;
import com.dorvanor.sdk.report.ErrorReporter;
import com.dorvanor.sdk.util.DebugLog;
import com.dorvanor.sdk.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HttpHelper {

    /**
     * Shared by all request methods, so at most five requests run at once and any further ones
     * wait in the pool's queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread, in
     * posting order.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs asynchronously and returns at once; the outcome arrives later on the main thread. Any
     * non-200 status is reported with the HTTP status as the code, and every thrown exception is
     * reported as -4100.
     */
    public static void postForm(final String method, final String url, final Map<String, String> params, final StringCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                OutputStream os = null;

                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("User-Agent", BDManager.getStance().getUserAgent());
                    // The connection is opened before the body is written; getOutputStream then
                    // streams the form fields over the already-open connection.
                    conn.connect();

                    // With null or empty params no body is written, and the request goes out with
                    // only headers.
                    if (params != null && !params.isEmpty()) {
                        os = conn.getOutputStream();
                        StringBuilder builder = new StringBuilder();
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                            builder.append("=");
                            builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                            builder.append("&");
                        }
                        // Drops the trailing '&' added after the last pair, e.g. {a=1, b=x y}
                        // builds "a=1&b=x+y&" and sends "a=1&b=x+y". Pair order follows the map's
                        // iteration order.
                        String param = builder.substring(0, builder.length() - 1);
                        os.write(param.getBytes());
                        os.flush();
                    }

                    final int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        String result = readString(conn.getInputStream());
                        // readString returns null when reading fails; throwing here routes that
                        // case into the catch block, so the caller sees it as -4100.
                        if (result == null) {
                            throw new IOException("Failed to read the response");
                        }
                        if (callback != null) {
                            notifyString(callback, result);
                        }
                    } else if (callback != null) {
                        notifyError(callback, responseCode, new Exception("Failed to request data：" + responseCode));
                    }
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                    if (callback != null) {
                        notifyError(callback, -4100, e);
                        LogUtils.error("network connection error");
                    }
                } finally {
                    // The connection is disconnected first and the output stream is closed after;
                    // a close failure is only logged and never reaches the callback.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks and decodes it with the platform
     * default charset. Returns null on an IOException, and the input stream is closed in both
     * cases.
     */
    public static String readString(InputStream inputStream) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return os.toString();
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtils.printStackTrace(e);
                }
            }
            try {
                os.close();
            } catch (IOException e) {
                LogUtils.printStackTrace(e);
            }
        }
        return null;
    }

    /**
     * Only this posted task touches the callback, so callback code never runs on an executor
     * thread.
     */
    public static void notifyString(final StringCallback callback, final String string) {
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onSuccess(string);
            }
        });
    }

    /**
     * Accepts any ErrorCallback, because every typed callback interface below extends it; that
     * lets one error path serve all of them.
     */
    public static void notifyError(final ErrorCallback callback, final int code, final Exception e) {
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onError(code, e);
            }
        });
    }

    /**
     * Each success interface extends ErrorCallback, so a single object receives either onSuccess
     * or onError for a request, never both from these helpers.
     */
    public interface TypedCallback<T> extends ErrorCallback {
        void onSuccess(T t);
    }

    public interface StringCallback extends ErrorCallback {
        void onSuccess(String result);
    }

    public interface BitmapCallback extends ErrorCallback {
        void onSuccess(Bitmap bitmap);
    }

    public interface ByteArrayCallback extends ErrorCallback {
        void onSuccess(byte[] bytes);
    }

    public interface ErrorCallback {
        void onError(int code, Exception e);
    }

    /**
     * Behaves like readString but returns the raw bytes, so no charset decoding is applied. Yields
     * null if reading fails.
     */
    public static byte[] readBytes(InputStream inputStream)  {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return os.toByteArray();
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
        } finally {
            try {
                inputStream.close();
                os.close();
            } catch (IOException e) {
                LogUtils.printStackTrace(e);
            }
        }
        return null;
    }

    /**
     * The callback is cast to BitmapCallback when the task runs on the main thread. Passing any
     * other ErrorCallback therefore throws ClassCastException on the main thread rather than in
     * the caller.
     */
    public static void postBitmap(final ErrorCallback callback, final Bitmap bitmap) {
        mainHandler.post(new Runnable() {
            public void run() {
                ((BitmapCallback) callback).onSuccess(bitmap);
            }
        });
    }

    /**
     * Same contract as postBitmap: the callback must actually be a ByteArrayCallback, or the cast
     * fails when the task runs.
     */
    public static void postBytes(final ErrorCallback callback, final byte[] bytes) {
        mainHandler.post(new Runnable() {
            public void run() {
                ((ByteArrayCallback) callback).onSuccess(bytes);
            }
        });
    }

    /**
     * Encrypts the request and reports success only when the decrypted reply's "result" field is
     * 0. The connect timeout here is 10 s, while postForm uses 5 s.
     */
    public static void postJson(final String method, final String url, final String requestJson, final StringCallback callback){
        DebugLog.log("---url---" + url);
        DebugLog.log("---requestJson---" + requestJson);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(5000);
                    conn.setUseCaches(false);

                    // A fresh sign is created per request. The server receives it as a header, and
                    // both sides reverse it to get the cipher key, e.g. sign "ab12" gives key
                    // "21ba".
                    final String sign = SignUtils.createSign();
                    conn.setRequestProperty("sign", sign);

                    // the reversed sign is the key for the request and response cipher
                    String key = new StringBuilder(sign).reverse().toString();

                    String request = CipherUtils.encrypt(requestJson, key);
                    // The JSON body is {"cipher":2,"message":<ciphertext>}. Content-Length is
                    // taken from the encoded byte array, so the header matches the bytes written
                    // below.
                    Map<String, Object> body = new HashMap<>();
                    body.put("cipher", 2);
                    body.put("message",request);

                    byte[] encryptBody = new JSONObject(body).toString().getBytes();
                    conn.setRequestProperty("Content-Length", String.valueOf(encryptBody.length));
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("User-Agent", BDManager.getStance().getUserAgent());
                    conn.setRequestProperty("X-Sdk-Ver", "4.2.3c");
                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    os.write(encryptBody);
                    os.flush();
                    os.close();
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        String text = readString(conn.getInputStream());
                        String result = CipherUtils.decrypt(text, key);
                        DebugLog.log("---result---" + result);
                        // Unlike the non-200 branch, this path calls notifyError without a null
                        // check, so callers must pass a non-null callback.
                        if (result == null || result.length() == 0){
                            notifyError(callback, -1000, new Exception("无广告数据"));
                            return;
                        }
                        JSONObject resObj = new JSONObject(result);
                        // A missing "result" field defaults to -1, so replies without it count as
                        // failures. Only 0 passes the full decrypted text to onSuccess.
                        int errorCode = resObj.optInt("result", -1);
                        String errorMsg = resObj.optString("msg");
                        if (errorCode == 0){
                            notifyString(callback, result);
                            return;
                        }else {
                            if (TextUtils.isEmpty(errorMsg)){
                                errorMsg = "无广告返回，请联系对应对接人处理";
                            }
                            // Server-side rejections are sent to ErrorReporter with the code and
                            // message. The callback then gets the server's code, not the HTTP
                            // status.
                            ErrorReporter.report("SupplierList err: " + errorCode + "---" + errorMsg);
                            notifyError(callback, errorCode, new Exception(errorMsg));
                        }
                    } else {
                        LogUtils.error("result err " + responseCode);
                        if (callback != null){
                            notifyError(callback, responseCode, new Exception("请求数据失败：" + responseCode));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                    if (callback != null) {
                        // Maps the failure kind to a code: -4101 for an unresolved host, -4102 for
                        // a timeout, -4103 for a refused connection, and -4100 for anything else.
                        // The three specific exception types do not extend one another, so the
                        // check order does not change the result.
                        if (e instanceof UnknownHostException) {
                            notifyError(callback, -4101, e);
                            LogUtils.error("UnknownHostException");
                        } else if (e instanceof SocketTimeoutException) {
                            notifyError(callback, -4102, e);
                            LogUtils.error("SocketTimeoutException");
                        } else if (e instanceof ConnectException) {
                            notifyError(callback, -4103, e);
                            LogUtils.error("ConnectException");
                        } else {
                            notifyError(callback, -4100, e);
                            LogUtils.error("network connection error");
                        }
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

    }

    /**
     * Builds and sends the same ciphered request as postJson but handles replies differently. A
     * 200 reply is passed on after decryption without inspecting its "result" field, and a non-200
     * reply is read from the error stream as plain JSON.
     */
    public static void postJsonEncrypted(final String method, final String url, final String requestJson, final StringCallback callback){
        DebugLog.log("---url---" + url);
        DebugLog.log("---requestJson---" + requestJson);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(5000);
                    conn.setUseCaches(false);

                    final String sign = SignUtils.createSign();
                    conn.setRequestProperty("sign", sign);

                    // the reversed sign is the key for the request and response cipher
                    String key = new StringBuilder(sign).reverse().toString();
                    String request = CipherUtils.encrypt(requestJson, key);

                    Map<String, Object> body = new HashMap<>();
                    body.put("cipher", 2);
                    body.put("message",request);
                    byte[] encryptBody = new JSONObject(body).toString().getBytes();

                    conn.setRequestProperty("Content-Length", String.valueOf(encryptBody.length));
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("User-Agent", BDManager.getStance().getUserAgent());
                    conn.setRequestProperty("X-Sdk-Ver", "4.2.3c");
                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    os.write(encryptBody);
                    os.flush();
                    os.close();
                    final int responseCode = conn.getResponseCode();
                    DebugLog.log("---responseCode---" + responseCode);
                    if (responseCode == 200) {
                        String text = readString(conn.getInputStream());
                        String result = CipherUtils.decrypt(text, key);

                        DebugLog.log("---result---" + result);
                        // An empty decrypted body is reported as -1000; any other text goes to
                        // onSuccess unchecked.
                        if (TextUtils.isEmpty(result)){
                            notifyError(callback, -1000, new Exception("无广告数据"));
                        }else {
                            notifyString(callback, result);
                        }
                    } else {
                        // getErrorStream can return null, e.g. when the server sent no body, so
                        // that case falls back to -1000 with the default message.
                        InputStream inputStream = conn.getErrorStream();
                        if (inputStream == null) {
                            DebugLog.log("---ErrorStream is null---");
                            notifyError(callback, -1000, new Exception("无广告返回，请联系对应对接人处理"));
                        }else {
                            String errorResult = readString(inputStream);
                            if (TextUtils.isEmpty(errorResult)){
                                DebugLog.log("---errorResult is null---");
                                notifyError(callback, -1000, new Exception("无广告返回，请联系对应对接人处理"));
                            }else {
                                // The error body is parsed without decryption, so a body that is
                                // not valid JSON throws here and is reported through the catch
                                // block as -4100.
                                JSONObject obj = new JSONObject(errorResult);

                                // optInt yields 0 when "result" is missing, and a 0 is replaced by
                                // the HTTP status. For example, a 500 reply with {"msg":"x"} is
                                // reported as code 500 with message "x".
                                int errorCode = obj.optInt("result");
                                if (errorCode == 0){
                                    errorCode = responseCode;
                                }

                                // An empty or missing "msg" falls back to the fixed default
                                // message used in the other -1000 branches.
                                String errorMsg = obj.optString("msg");
                                if (TextUtils.isEmpty(errorMsg)){
                                    errorMsg = "无广告返回，请联系对应对接人处理";
                                }

                                ErrorReporter.report("SupplierList err: " + errorCode + "---" + errorMsg);
                                notifyError(callback, errorCode, new Exception(errorMsg));
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.printStackTrace(e);
                    // Uses the same exception-to-code mapping as postJson, so callers can handle
                    // both methods' network failures alike.
                    if (callback != null) {
                        if (e instanceof UnknownHostException) {
                            notifyError(callback, -4101, e);
                            LogUtils.error("UnknownHostException");
                        } else if (e instanceof SocketTimeoutException) {
                            notifyError(callback, -4102, e);
                            LogUtils.error("SocketTimeoutException");
                        } else if (e instanceof ConnectException) {
                            notifyError(callback, -4103, e);
                            LogUtils.error("ConnectException");
                        } else {
                            notifyError(callback, -4100, e);
                            LogUtils.error("network connection error");
                        }
                    }
                } finally {
                    // Disconnecting in finally releases the connection on the success,
                    // server-error and exception paths alike.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

    }
}
