/*
 * Turns each server operation into one GraphQL POST and hands the parsed result to a listener. A
 * public method builds its variables with variables(...), then send(...) runs on a shared pool: it
 * wraps document and variables in a body, post(...) writes it and returns the answer's data or
 * throws Refusal, and the operation's Parser turns that into Data. answer(...) then posts
 * onSuccess or onFailure to the main looper. The only shared state is the token: signIn's parser
 * sets it, signOut and deleteMember clear it, and post reads it once per call. The static helpers
 * string, object and list are the null-tolerant readers the operation classes parse with.
 */
package io.lorrerel.common;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the game's server. Each call posts one GraphQL document with its variables to
 * {domain}/graphql off the main thread and answers its listener on the main thread with the
 * operation's Data. The token of the last signIn is sent with every call as a bearer token; the
 * member-scoped calls without a member id are identified by it alone.
 */
public class LorreRelGraphQLRequest {
    /** No answer from the server at all (no connection, timeout, unreadable answer). */
    static final int ERROR_NETWORK = 3001;

    /**
     * 15 seconds for connecting and again for each blocking read; a timeout surfaces as an
     * IOException and is reported as ERROR_NETWORK.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Static, so all instances share one pool; a cached pool starts a thread whenever none is
     * idle, so calls do not queue behind each other and may finish in any order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper so every listener callback runs on the UI thread, whichever pool
     * thread did the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final URL endpoint;
    /**
     * volatile because parsers write it and post reads it on different pool threads; null or empty
     * means no Authorization header is sent.
     */
    private volatile String token;

    /**
     * Builds the operation's Data from the "data" object of an answer.
     */
    interface Parser<T> {
        T parse(JSONObject data) throws JSONException;
    }

    /**
     * @param domain the server's address, e.g. "https://api.example.com"
     * @throws IllegalArgumentException when the domain is no http(s) URL
     */
    public LorreRelGraphQLRequest(String domain) {
        try {
            URL url = new URL(domain);
            // URL also accepts schemes such as ftp, for which openConnection gives no
            // HttpURLConnection, so those are refused here rather than at the first call.
            if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
                throw new IllegalArgumentException("domain is no http url - " + domain);
            }
            endpoint = new URL(url, "/graphql");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("domain is no url - " + domain, e);
        }
    }

    public void initialize(String projectId, String store, LorreRelNetworkListener<InitializeQuery.Data> listener) {
        JSONObject variables = variables("project_id", projectId, "store", store);
        // InitializeQuery.Data::new fits Parser because that constructor takes the data object and
        // may throw JSONException.
        send(InitializeQuery.OPERATION_DOCUMENT, variables, InitializeQuery.Data::new, listener);
    }

    public void createMember(String projectId, String store, LorreRelNetworkListener<CreateMemberMutation.Data> listener) {
        JSONObject variables = variables("project_id", projectId, "store", store);
        send(CreateMemberMutation.OPERATION_DOCUMENT, variables, CreateMemberMutation.Data::new, listener);
    }

    /**
     * Keeps the member's token from the answer, for every later call.
     */
    public void signIn(String projectId, String memberId, String store, final LorreRelNetworkListener<SignInMutation.Data> listener) {
        JSONObject variables = variables("project_id", projectId, "member_id", memberId, "store", store);
        // The token is set inside the parser on the pool thread, before answer posts onSuccess, so
        // a call the listener makes from onSuccess already carries it.
        send(SignInMutation.OPERATION_DOCUMENT, variables, new Parser<SignInMutation.Data>() {
            @Override
            public SignInMutation.Data parse(JSONObject data) throws JSONException {
                SignInMutation.Data result = new SignInMutation.Data(data);
                // An answer without a signIn object leaves the previous token in place.
                if (result.signIn() != null) {
                    token = result.signIn().token();
                }
                return result;
            }
        }, listener);
    }

    /**
     * Forgets the token once the server has ended the session.
     */
    public void signOut(String projectId, String memberId, String store, LorreRelNetworkListener<SignOutMutation.Data> listener) {
        JSONObject variables = variables("project_id", projectId, "member_id", memberId, "store", store);
        // forgettingToken runs only after post returned normally; a refusal or network failure
        // throws before the parser, so the token is kept.
        send(SignOutMutation.OPERATION_DOCUMENT, variables, forgettingToken(SignOutMutation.Data::new), listener);
    }

    /**
     * Forgets the token once the server has deleted the member.
     */
    public void deleteMember(String projectId, String memberId, String store, LorreRelNetworkListener<DeleteMemberMutation.Data> listener) {
        JSONObject variables = variables("project_id", projectId, "member_id", memberId, "store", store);
        send(DeleteMemberMutation.OPERATION_DOCUMENT, variables, forgettingToken(DeleteMemberMutation.Data::new), listener);
    }

    public void linkingByUser(String projectId, String integrationId, String provider, LorreRelNetworkListener<LinkingByUserQuery.Data> listener) {
        // integrationId goes out under the name user_id, which the query's $user_id variable
        // expects.
        JSONObject variables = variables("project_id", projectId, "user_id", integrationId, "provider", provider);
        send(LinkingByUserQuery.OPERATION_DOCUMENT, variables, LinkingByUserQuery.Data::new, listener);
    }

    public void createLinking(String projectId, String memberId, String integrationId, String credential, String provider,
                              LorreRelNetworkListener<CreateLinkingMutation.Data> listener) {
        JSONObject variables = variables("project_id", projectId, "member_id", memberId, "user_id", integrationId,
                "credential", credential, "provider", provider);
        send(CreateLinkingMutation.OPERATION_DOCUMENT, variables, CreateLinkingMutation.Data::new, listener);
    }

    public void deleteLinking(String projectId, String linkingId, LorreRelNetworkListener<DeleteLinkingMutation.Data> listener) {
        JSONObject variables = variables("project_id", projectId, "id", linkingId);
        send(DeleteLinkingMutation.OPERATION_DOCUMENT, variables, DeleteLinkingMutation.Data::new, listener);
    }

    /**
     * The linkings of the signed-in member.
     */
    public void linkings(LorreRelNetworkListener<LinkingsQuery.Data> listener) {
        // An empty variables object, because the query declares none; the member comes from the
        // token alone.
        send(LinkingsQuery.OPERATION_DOCUMENT, new JSONObject(), LinkingsQuery.Data::new, listener);
    }

    public void setDeviceInfo(String projectId, String os, String network, String osVersion, String model,
                              LorreRelNetworkListener<SetMemberMutation.Data> listener) {
        // The device fields are nested under input.device, so the variables become {project_id,
        // input: {device: {os, network, os_version, model}}}.
        JSONObject input = variables("device", variables("os", os, "network", network, "os_version", osVersion, "model", model));
        setMember(projectId, input, listener);
    }

    public void setAdid(String projectId, String adid, LorreRelNetworkListener<SetMemberMutation.Data> listener) {
        JSONObject input = variables("adid", adid);
        setMember(projectId, input, listener);
    }

    public void setPushEnable(String projectId, String pushToken, boolean push, boolean night, boolean ad,
                              LorreRelNetworkListener<SetMemberMutation.Data> listener) {
        // The three flags go out as JSON booleans; a null pushToken is sent as JSON null through
        // variables(...).
        JSONObject input = variables("push_token", pushToken, "push", push, "night", night, "ad", ad);
        setMember(projectId, input, listener);
    }

    public void checkAppStatus(String projectId, String store, LorreRelNetworkListener<CheckAppStatusQuery.Data> listener) {
        JSONObject variables = variables("project_id", projectId, "store", store);
        send(CheckAppStatusQuery.OPERATION_DOCUMENT, variables, CheckAppStatusQuery.Data::new, listener);
    }

    public void createPurchase(String projectId, String productId, String purchaseToken, String developerPayload, String purchaseId,
                               String store, String signature, String paymentType, String receiptPurchaseData,
                               double priceAmountMicros, String priceCurrencyCode,
                               LorreRelNetworkListener<CreatePurchaseMutation.Data> listener) {
        // priceAmountMicros is sent as the Float price just as passed; nullable fields such as
        // signature and receipt go out as JSON null when null.
        JSONObject variables = variables("project_id", projectId, "product_id", productId, "purchase_token", purchaseToken,
                "developer_payload", developerPayload, "purchase_id", purchaseId, "store", store, "signature", signature,
                "payment_type", paymentType, "receipt", receiptPurchaseData, "price", priceAmountMicros,
                "currency", priceCurrencyCode);
        send(CreatePurchaseMutation.OPERATION_DOCUMENT, variables, CreatePurchaseMutation.Data::new, listener);
    }

    public void useCoupon(String couponCode, String projectId, LorreRelNetworkListener<UseCouponMutation.Data> listener) {
        // The parameter order differs from the other methods: coupon code first, project id
        // second.
        JSONObject variables = variables("project_id", projectId, "code", couponCode);
        send(UseCouponMutation.OPERATION_DOCUMENT, variables, UseCouponMutation.Data::new, listener);
    }

    /**
     * Sets the input's fields on the signed-in member.
     */
    private void setMember(String projectId, JSONObject input, LorreRelNetworkListener<SetMemberMutation.Data> listener) {
        // Every setter goes through this one mutation, so each call sends only the fields of its
        // own input object.
        send(SetMemberMutation.OPERATION_DOCUMENT, variables("project_id", projectId, "input", input), SetMemberMutation.Data::new, listener);
    }

    /**
     * The parser, forgetting the token once the server has ended the member's session.
     */
    private <T> Parser<T> forgettingToken(final Parser<T> parser) {
        return new Parser<T>() {
            @Override
            public T parse(JSONObject data) throws JSONException {
                // Cleared before parsing, so even a parser exception after a successful post
                // leaves the client without a token.
                token = null;
                return parser.parse(data);
            }
        };
    }

    /**
     * Pairs of name and value; a null value is sent as JSON null.
     */
    private static JSONObject variables(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Reads pairs[i + 1] for each name, so an odd number of arguments throws
            // ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
            for (int i = 0; i < pairs.length; i += 2) {
                // JSONObject.NULL keeps the key present; putting a plain null would remove it and
                // the server would see the variable as missing.
                json.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException e) {
            // put throws for a null name or a non-finite number such as a NaN price; it becomes an
            // unchecked exception on the caller's thread, before anything is sent.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private <T> void send(final String document, final JSONObject variables, final Parser<T> parser,
                          final LorreRelNetworkListener<T> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T data = null;
                LorreRelError error = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("query", document);
                    body.put("variables", variables);
                    // post runs before parse, so a refused or failed call never reaches the parser
                    // and never touches the token.
                    data = parser.parse(post(body.toString()));
                } catch (Refusal e) {
                    error = e.error;
                } catch (IOException e) {
                    // Timeouts, refused connections and unreadable streams all land here with the
                    // same code, the message carrying the exception's text.
                    error = new LorreRelError(ERROR_NETWORK, "network error - " + e.getMessage());
                } catch (JSONException e) {
                    // A body below status 400 that is not JSON, or a parser error, is also
                    // reported as ERROR_NETWORK.
                    error = new LorreRelError(ERROR_NETWORK, "wrong answer - " + e.getMessage());
                }
                // Called on both the success and the failure path, so a call answers its listener
                // once.
                answer(listener, data, error);
            }
        });
    }

    /**
     * Posts the body with the token; returns the answer's "data".
     *
     * @throws Refusal with the server's own code for a GraphQL error, or the HTTP status
     */
    private JSONObject post(String body) throws IOException, JSONException, Refusal {
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // Read once into a local so the header uses one value even if another thread changes
            // the token meanwhile.
            String currentToken = token;
            if (currentToken != null && !currentToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + currentToken);
            }
            // try-with-resources closes the stream, ending the body before getResponseCode, and
            // also closes it when write fails.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // From status 400 up getInputStream throws, so the error stream is read instead; it
            // can be null when the server sent no body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            JSONObject json = null;
            try {
                // A 4xx or 5xx body that is not JSON is tolerated so it can still be reported
                // below as an HTTP error; below 400 it is rethrown.
                json = new JSONObject(text);
            } catch (JSONException e) {
                if (status < 400) {
                    throw e;
                }
            }
            JSONArray errors = json == null ? null : json.optJSONArray("errors");
            if (errors != null && errors.length() > 0) {
                JSONObject first = errors.optJSONObject(0);
                JSONObject extensions = object(first, "extensions");
                // The server's code from errors[0].extensions.code wins over the HTTP status, and
                // only the first error is reported: a 200 answer whose first error carries code
                // 405 becomes LorreRelError(405, its message).
                int code = extensions != null ? extensions.optInt("code", status) : status;
                throw new Refusal(new LorreRelError(code, first == null ? "" : first.optString("message")));
            }
            // Reached only when no GraphQL error was present, so the status is the only code left.
            if (status >= 400) {
                throw new Refusal(new LorreRelError(status, "http error - " + status + " " + connection.getResponseMessage()));
            }
            // json is non-null here: below 400 a parse failure was rethrown, and from 400 up the
            // method has thrown. A missing data becomes an empty object, so Data constructors find
            // no fields and yield nulls.
            JSONObject data = json.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } finally {
            // Runs on every path, including a thrown Refusal or IOException.
            connection.disconnect();
        }
    }

    /**
     * The server refused the call.
     */
    private static class Refusal extends Exception {
        /**
         * The ready-made error that send passes to the listener unchanged.
         */
        final LorreRelError error;

        Refusal(LorreRelError error) {
            super(error.getMessage());
            this.error = error;
        }
    }

    private <T> void answer(final LorreRelNetworkListener<T> listener, final T data, final LorreRelError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null listener still lets the parser's side effects happen, such as setting or
                // clearing the token.
                if (listener == null) {
                    return;
                }
                if (error != null) {
                    // Every failure is logged before the listener sees it.
                    LorreRelLog.w("graphql failure - " + error.toJSONString());
                    listener.onFailure(error);
                } else {
                    listener.onSuccess(data);
                }
            }
        });
    }

    /**
     * Closes the passed stream when done, and decodes the whole body as UTF-8 at once so a
     * multi-byte character split across 4096-byte reads stays intact.
     */
    static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A string field of an answer; null when absent or JSON null.
     */
    static String string(JSONObject json, String name) {
        // isNull is true both for an absent name and for JSON null; optString turns any other
        // value, such as the number 5, into its text "5".
        return json == null || json.isNull(name) ? null : json.optString(name);
    }

    /**
     * An object field of an answer; null when absent or JSON null.
     */
    static JSONObject object(JSONObject json, String name) {
        // optJSONObject gives null when the value is absent, null or not an object, so a wrong
        // type counts as a missing field.
        return json == null ? null : json.optJSONObject(name);
    }

    /**
     * Each element of a list field, built by the parser; null when the field is absent or null.
     */
    static <T> List<T> list(JSONObject json, String name, Parser<T> parser) throws JSONException {
        // A value that is not an array also yields null.
        JSONArray array = json == null ? null : json.optJSONArray(name);
        if (array == null) {
            return null;
        }
        List<T> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject(i) gives null for an element that is not an object and the parser
            // receives that null; the element parsers used in this package read it through string
            // and object, which return null for it.
            result.add(parser.parse(array.optJSONObject(i)));
        }
        return result;
    }
}
