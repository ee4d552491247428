package io.lorrerel.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of the cloud push service's API gateway. Each request is signed with the project's keys:
 * headers x-ncp-apigw-timestamp (ms), x-ncp-iam-access-key and x-ncp-apigw-signature-v2, the
 * base64 HMAC-SHA256 (secret key) of "METHOD path\ntimestamp\naccessKey". Requests run off the
 * main thread and answer on it with the body of the answer.
 */
public class LorreRelNcpRestfulRequest {
    private static final int TIMEOUT_MS = 15000;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final String accessKey;
    private final String secretKey;
    private final boolean isSandbox;

    /**
     * @param url       the API gateway, e.g. "https://sens.apigw.ntruss.com"
     * @param ncp       the project's push service and keys
     * @param isSandbox logs each request and its answer
     * @throws IllegalArgumentException when url is no URL or a key is missing
     */
    public LorreRelNcpRestfulRequest(String url, InitializeQuery.Ncp ncp, boolean isSandbox) {
        try {
            new URL(url);
        } catch (IOException e) {
            throw new IllegalArgumentException("ncp url is wrong - " + url, e);
        }
        if (TextUtils.isEmpty(ncp.access_key()) || TextUtils.isEmpty(ncp.secret_key())) {
            throw new IllegalArgumentException("ncp keys are empty");
        }
        this.url = url;
        this.accessKey = ncp.access_key();
        this.secretKey = ncp.secret_key();
        this.isSandbox = isSandbox;
    }

    public void post(String path, String body, LorreRelListener<String> listener) {
        request("POST", path, body, listener);
    }

    public void delete(String path, String body, LorreRelListener<String> listener) {
        request("DELETE", path, body, listener);
    }

    private void request(final String method, final String path, final String body, final LorreRelListener<String> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                LorreRelError error = null;
                HttpURLConnection connection = null;
                try {
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    if (isSandbox) {
                        LorreRelLog.d("ncp " + method + " " + path + " " + body);
                    }
                    connection = (HttpURLConnection) new URL(url + path).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setRequestProperty("x-ncp-apigw-timestamp", timestamp);
                    connection.setRequestProperty("x-ncp-iam-access-key", accessKey);
                    connection.setRequestProperty("x-ncp-apigw-signature-v2", sign(method, path, timestamp));
                    if (!TextUtils.isEmpty(body)) {
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String text = in == null ? "" : LorreRelGraphQLRequest.read(in);
                    if (isSandbox) {
                        LorreRelLog.d("ncp answer " + status + " " + text);
                    }
                    if (status >= 200 && status < 300) {
                        result = text;
                    } else {
                        error = new LorreRelError(status, text);
                    }
                } catch (IOException e) {
                    error = new LorreRelError(LorreRelGraphQLRequest.ERROR_NETWORK, "network error - " + e.getMessage());
                } catch (GeneralSecurityException e) {
                    error = new LorreRelError(LorreRelGraphQLRequest.ERROR_NETWORK, "signature error - " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final String answer = result;
                final LorreRelError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            listener.onFailure(failure);
                        } else {
                            listener.onSuccess(answer);
                        }
                    }
                });
            }
        });
    }

    private String sign(String method, String path, String timestamp) throws GeneralSecurityException {
        String message = method + " " + path + "\n" + timestamp + "\n" + accessKey;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
