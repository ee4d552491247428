package io.lorrerel.common;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client of the cloud push service's API gateway. Each request is signed with the project's keys:
 * headers x-ncp-apigw-timestamp (ms), x-ncp-iam-access-key and x-ncp-apigw-signature-v2, the
 * base64 HMAC-SHA256 (secret key) of "METHOD path\ntimestamp\naccessKey". Requests run off the
 * main thread and answer on it with the body of the answer.
 */
public class LorreRelNcpRestfulRequest {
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

    private void request(final String method, final String path, String body, LorreRelListener<String> listener) {
        LorreRelLicenseRestfulRequest.execute("ncp " + method + " " + path, isSandbox, new LorreRelLicenseRestfulRequest.Opener() {
            @Override
            public HttpURLConnection open() throws IOException, GeneralSecurityException {
                String timestamp = String.valueOf(System.currentTimeMillis());
                HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("x-ncp-apigw-timestamp", timestamp);
                connection.setRequestProperty("x-ncp-iam-access-key", accessKey);
                connection.setRequestProperty("x-ncp-apigw-signature-v2", sign(method, path, timestamp));
                return connection;
            }
        }, body, listener);
    }

    private String sign(String method, String path, String timestamp) throws GeneralSecurityException {
        String message = method + " " + path + "\n" + timestamp + "\n" + accessKey;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
