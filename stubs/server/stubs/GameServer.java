/*
 * Stands in for the game's own server: the GraphQL API at http://localhost/graphql that the SDK's
 * LorreRelGraphQLRequest talks to, and the daily notice page at /notice. Plain in-memory stand-in:
 * members, session tokens, linkings, push flags, device data and purchases live in this JVM; the
 * project's settings come from stubs/game-server.json (working dir /work/main; the system property
 * "stubs.gameServerSettings" names another file).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
    public static final int PORT = 80;

    /** Codes the server refuses with (GraphQL error extensions.code). */
    static final int BAD_REQUEST = 400;
    static final int UNAUTHORIZED = 401;
    static final int NOT_FOUND = 404;
    static final int PURCHASE_USED = 405;
    static final int UNKNOWN_MEMBER = 406;
    static final int CONFLICT = 409;

    private static final Pattern OPERATION = Pattern.compile("^\\s*(?:query|mutation)\\s+(\\w+)");

    /** What setMember may change. */
    private static final String[] MEMBER_FIELDS = {"device", "adid", "push_token", "push", "night", "ad"};

    private static HttpServer server;
    private static JSONObject settings;
    /** member id -> {id, store, push, night, ad, adid, push_token, device}. */
    private static final Map<String, JSONObject> members = new HashMap<>();
    /** token -> member id. */
    private static final Map<String, String> tokens = new HashMap<>();
    /** linking number -> {member_id, provider, user_id, credential}. */
    private static final Map<Integer, JSONObject> linkings = new HashMap<>();
    private static int lastLinking;
    private static final List<JSONObject> purchases = new ArrayList<>();

    private GameServer() {
    }

    /** Idempotent; binds localhost:80. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            if (settings == null) {
                settings = load();
            }
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/graphql", GameServer::graphql);
            server.createContext("/notice", GameServer::notice);
            server.start();
        } catch (IOException e) {
            server = null;
            throw new IllegalStateException("game server cannot start on port " + PORT, e);
        }
    }

    /** Closes the port; members and tokens stay, as a real server keeps them over a restart. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The live settings; changes apply to the next answers. */
    public static synchronized JSONObject settings() {
        if (settings == null) {
            settings = load();
        }
        return settings;
    }

    /** Reloads the settings from the file and forgets members, tokens, linkings and purchases. */
    public static synchronized void reset() {
        settings = load();
        members.clear();
        tokens.clear();
        linkings.clear();
        purchases.clear();
    }

    public static synchronized boolean isValidToken(String token) {
        return token != null && tokens.containsKey(token);
    }

    public static synchronized String memberIdOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Accepted purchases: the createPurchase variables plus "member_id". */
    public static synchronized List<JSONObject> purchases() {
        return new ArrayList<>(purchases);
    }

    private static JSONObject load() {
        String path = System.getProperty("stubs.gameServerSettings", "stubs/game-server.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("game server settings unreadable: " + path, e);
        }
    }

    private static void notice(HttpExchange exchange) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Notice</title>"
                + "<script>function onClose(){LorreRelInterface.CloseWindow();}</script></head>"
                + "<body><h1>Notice</h1><p>Welcome! Today's events are waiting in the game.</p>"
                + "<button onclick=\"onClose()\">Close</button></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", page);
    }

    private static void graphql(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only");
            return;
        }
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject variables = body.optJSONObject("variables");
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            if (token != null && token.startsWith("Bearer ")) {
                token = token.substring(7);
            }
            Matcher matcher = OPERATION.matcher(body.optString("query"));
            String operation = body.optString("operationName", matcher.find() ? matcher.group(1) : "");
            JSONObject v = variables == null ? new JSONObject() : variables;
            synchronized (GameServer.class) {
                if (!"linkings".equals(operation) && !settings.optString("project_id").equals(v.optString("project_id"))) {
                    throw new Refusal(NOT_FOUND, "unknown project - " + v.optString("project_id"));
                }
                JSONObject data = new JSONObject();
                if ("checkAppStatus".equals(operation)) {
                    data.put("maintenanceApp", settings.opt("maintenance")).put("updateApp", settings.opt("update"));
                } else {
                    data.put(operation, answer(operation, v, token));
                }
                answer = new JSONObject().put("data", data);
            }
        } catch (Refusal e) {
            answer = error(e.code, e.getMessage());
        } catch (JSONException e) {
            answer = error(BAD_REQUEST, "bad request - " + e.getMessage());
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private static Object answer(String operation, JSONObject v, String token) throws Refusal, JSONException {
        switch (operation) {
            case "initialize":
                return initialize();
            case "createMember": {
                String id = UUID.randomUUID().toString();
                members.put(id, new JSONObject().put("id", id).put("store", v.optString("store"))
                        .put("push", true).put("night", true).put("ad", false));
                return new JSONObject().put("member", new JSONObject().put("id", globalId("Member", id)));
            }
            case "signIn": {
                JSONObject member = members.get(v.optString("member_id"));
                if (member == null) {
                    throw new Refusal(UNKNOWN_MEMBER, "member not found - " + v.optString("member_id"));
                }
                String newToken = UUID.randomUUID().toString();
                tokens.put(newToken, member.getString("id"));
                return new JSONObject().put("token", newToken).put("member", memberAnswer(member));
            }
            case "signOut":
                ownMember(token, v);
                tokens.remove(token);
                return true;
            case "deleteMember": {
                String id = ownMember(token, v);
                members.remove(id);
                tokens.values().removeIf(id::equals);
                linkings.values().removeIf(l -> id.equals(l.optString("member_id")));
                return true;
            }
            case "linkingByUser": {
                JSONObject linking = linkingOf(v.optString("provider"), v.optString("user_id"));
                return linking == null ? JSONObject.NULL : new JSONObject().put("member_id",
                        new JSONObject().put("id", globalId("Member", linking.getString("member_id"))));
            }
            case "createLinking": {
                String id = ownMember(token, v);
                String provider = v.optString("provider");
                if (linkingOf(provider, v.optString("user_id")) != null) {
                    throw new Refusal(CONFLICT, "this " + provider + " account is linked to a member already");
                }
                for (JSONObject linking : linkings.values()) {
                    if (id.equals(linking.optString("member_id")) && provider.equals(linking.optString("provider"))) {
                        throw new Refusal(CONFLICT, "the member is linked to " + provider + " already");
                    }
                }
                linkings.put(++lastLinking, new JSONObject().put("member_id", id).put("provider", provider)
                        .put("user_id", v.optString("user_id")).put("credential", v.optString("credential")));
                return new JSONObject().put("id", globalId("Linking", String.valueOf(lastLinking)));
            }
            case "deleteLinking": {
                String id = memberOf(token);
                Integer number = linkingNumber(v.optString("id"));
                JSONObject linking = number == null ? null : linkings.get(number);
                if (linking == null || !id.equals(linking.optString("member_id"))) {
                    throw new Refusal(NOT_FOUND, "linking not found - " + v.optString("id"));
                }
                linkings.remove(number);
                return new JSONObject().put("id", v.optString("id"));
            }
            case "linkings": {
                String id = memberOf(token);
                JSONArray edges = new JSONArray();
                for (Map.Entry<Integer, JSONObject> linking : linkings.entrySet()) {
                    if (id.equals(linking.getValue().optString("member_id"))) {
                        edges.put(new JSONObject().put("node", new JSONObject()
                                .put("id", globalId("Linking", String.valueOf(linking.getKey())))
                                .put("provider", linking.getValue().optString("provider"))));
                    }
                }
                return new JSONObject().put("edges", edges);
            }
            case "setMember": {
                JSONObject member = members.get(memberOf(token));
                JSONObject input = v.optJSONObject("input");
                for (String key : MEMBER_FIELDS) {
                    if (input != null && input.has(key)) {
                        member.put(key, input.get(key));
                    }
                }
                return new JSONObject().put("member", memberAnswer(member));
            }
            case "createPurchase": {
                String id = memberOf(token);
                JSONArray items = settings.getJSONObject("items").optJSONArray(v.optString("store"));
                if (items == null || !contains(items, v.optString("product_id"))) {
                    throw new Refusal(NOT_FOUND, "unknown product - " + v.optString("product_id"));
                }
                String purchaseId = v.optString("purchase_id");
                for (JSONObject purchase : purchases) {
                    if (purchaseId.equals(purchase.optString("purchase_id"))) {
                        throw new Refusal(PURCHASE_USED, "purchase already used - " + purchaseId);
                    }
                }
                purchases.add(new JSONObject(v.toString()).put("member_id", id));
                return true;
            }
            case "useCoupon":
                memberOf(token);
                if (!contains(settings.getJSONArray("coupons"), v.optString("code"))) {
                    throw new Refusal(NOT_FOUND, "unknown coupon - " + v.optString("code"));
                }
                return true;
            default:
                throw new Refusal(BAD_REQUEST, "unknown operation - " + operation);
        }
    }

    private static JSONObject initialize() throws JSONException {
        JSONObject items = settings.getJSONObject("items");
        JSONObject itemlist = new JSONObject();
        for (String store : new String[]{"google", "one"}) {
            JSONArray list = new JSONArray();
            JSONArray ids = items.optJSONArray(store);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                list.put(new JSONObject().put("store_item_id", ids.getString(i)));
            }
            itemlist.put(store, list);
        }
        JSONArray config = new JSONArray();
        JSONObject values = settings.getJSONObject("config");
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.put(new JSONObject().put("key", key).put("value", values.getString(key)));
        }
        JSONObject project = new JSONObject().put("public_key", settings.get("public_key"))
                .put("app_id", settings.get("app_id")).put("ncp", settings.opt("ncp"));
        return new JSONObject().put("sendbox", settings.optBoolean("sandbox")).put("project", project)
                .put("itemlist", itemlist).put("config", config)
                .put("maintenance", settings.opt("maintenance")).put("update", settings.opt("update"));
    }

    private static JSONObject memberAnswer(JSONObject member) throws JSONException {
        return new JSONObject().put("id", globalId("Member", member.getString("id")))
                .put("push", member.optBoolean("push")).put("night", member.optBoolean("night"))
                .put("ad", member.optBoolean("ad"));
    }

    /** The member of a valid token. */
    private static String memberOf(String token) throws Refusal {
        String id = token == null ? null : tokens.get(token);
        if (id == null) {
            throw new Refusal(UNAUTHORIZED, "invalid token");
        }
        return id;
    }

    /** The member of a valid token, which must be the member the call names. */
    private static String ownMember(String token, JSONObject v) throws Refusal {
        String id = memberOf(token);
        if (!id.equals(v.optString("member_id"))) {
            throw new Refusal(UNAUTHORIZED, "token does not belong to member " + v.optString("member_id"));
        }
        return id;
    }

    private static JSONObject linkingOf(String provider, String userId) {
        for (JSONObject linking : linkings.values()) {
            if (provider.equals(linking.optString("provider")) && userId.equals(linking.optString("user_id"))) {
                return linking;
            }
        }
        return null;
    }

    /** The number in a linking's global id, base64 of "Linking:<n>". */
    private static Integer linkingNumber(String globalId) {
        try {
            String[] parts = new String(Base64.getMimeDecoder().decode(globalId), StandardCharsets.UTF_8).split(":");
            return parts.length == 2 && "Linking".equals(parts[0]) ? Integer.valueOf(parts[1]) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String globalId(String type, String id) {
        return Base64.getEncoder().encodeToString((type + ":" + id).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("data", JSONObject.NULL).put("errors", new JSONArray().put(
                    new JSONObject().put("message", message).put("extensions", new JSONObject().put("code", code))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A call the server refuses, with its code. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
