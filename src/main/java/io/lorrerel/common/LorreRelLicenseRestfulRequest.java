package io.lorrerel.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the licence server, which tells a project where its game server is. Requests run off
 * the main thread and answer on it with the body of the answer.
 */
public class LorreRelLicenseRestfulRequest {
    private static final int TIMEOUT_MS = 15000;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final String projectId;
    private final boolean isDebug;

    /**
     * @param url     the licence server, e.g. "https://license.example.com"
     * @param isDebug logs each request and its answer
     * @throws IllegalArgumentException when url is no URL
     */
    public LorreRelLicenseRestfulRequest(String url, String projectId, boolean isDebug) {
        try {
            new URL(url);
        } catch (IOException e) {
            throw new IllegalArgumentException("license url is wrong - " + url, e);
        }
        this.url = url;
        this.projectId = projectId;
        this.isDebug = isDebug;
    }

    /**
     * GET url + path for the project (header X-Project-Id); a non-empty body is sent as the query
     * string.
     */
    public void get(final String path, final String body, final LorreRelListener<String> listener) {
        final String target = url + path + (TextUtils.isEmpty(body) ? "" : "?" + body);
        execute("license GET " + target, isDebug, new Opener() {
            @Override
            public HttpURLConnection open() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setRequestProperty("X-Project-Id", projectId);
                connection.setRequestProperty("Accept", "application/json");
                return connection;
            }
        }, null, listener);
    }

    /**
     * Prepares the connection of one request.
     */
    interface Opener {
        HttpURLConnection open() throws IOException, GeneralSecurityException;
    }

    /**
     * Runs one request off the main thread: sends the body, if any, and answers the listener on
     * the main thread with the body of the answer, or with its HTTP status and body as the error.
     */
    static void execute(final String name, final boolean log, final Opener opener, final String body, final LorreRelListener<String> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                LorreRelError error = null;
                HttpURLConnection connection = null;
                try {
                    if (log) {
                        LorreRelLog.d(name + " " + (body == null ? "" : body));
                    }
                    connection = opener.open();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    if (!TextUtils.isEmpty(body)) {
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String text = in == null ? "" : LorreRelGraphQLRequest.read(in);
                    if (log) {
                        LorreRelLog.d(name + " answer " + status + " " + text);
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
}
