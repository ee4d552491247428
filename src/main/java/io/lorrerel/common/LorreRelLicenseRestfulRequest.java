package io.lorrerel.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the licence server, which tells a project where its game server is. Requests run off
 * the main thread and answer on it with the body of the answer.
 */
public class LorreRelLicenseRestfulRequest {
    private static final int TIMEOUT_MS = 15000;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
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
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                LorreRelError error = null;
                HttpURLConnection connection = null;
                try {
                    String target = url + path + (TextUtils.isEmpty(body) ? "" : "?" + body);
                    if (isDebug) {
                        LorreRelLog.d("license GET " + target);
                    }
                    connection = (HttpURLConnection) new URL(target).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestProperty("X-Project-Id", projectId);
                    connection.setRequestProperty("Accept", "application/json");
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String text = in == null ? "" : LorreRelGraphQLRequest.read(in);
                    if (isDebug) {
                        LorreRelLog.d("license answer " + status + " " + text);
                    }
                    if (status >= 200 && status < 300) {
                        result = text;
                    } else {
                        error = new LorreRelError(status, text);
                    }
                } catch (IOException e) {
                    error = new LorreRelError(LorreRelGraphQLRequest.ERROR_NETWORK, "network error - " + e.getMessage());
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
