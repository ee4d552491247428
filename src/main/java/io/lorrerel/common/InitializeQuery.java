/*
 * Describes the initialize query and parses its answer into a tree of immutable classes: Data
 * holds Initialize, which holds the sandbox flag, the project's keys and push settings, the
 * per-store item lists, the config pairs, the maintenance notice and the newest version.
 * LorreRelGraphQLRequest.initialize sends OPERATION_DOCUMENT and builds Data from the answer's
 * data object. Each nested object is built only when its field is a JSON object, and each list
 * only when its field is an array, so any part of the tree can be null and callers check every
 * level. Public_key, App_id and Store all reuse PerStore's google and one strings.
 */
package io.lorrerel.common;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static io.lorrerel.common.LorreRelGraphQLRequest.list;
import static io.lorrerel.common.LorreRelGraphQLRequest.object;
import static io.lorrerel.common.LorreRelGraphQLRequest.string;

/**
 * The project's settings for one store: keys, item list, config, maintenance and update notices.
 */
public final class InitializeQuery {
    /**
     * The selection set decides which fields the parsers can see. A field read below but not
     * selected here stays null (or false for sendbox), so this string and the constructors change
     * together.
     */
    static final String OPERATION_DOCUMENT = "query initialize($project_id: String!, $store: String!) {"
            + " initialize(project_id: $project_id, store: $store) {"
            + " sendbox"
            + " project { public_key { google one } app_id { google one }"
            + " ncp { sens_push_service_id access_key secret_key } }"
            + " itemlist { google { store_item_id } one { store_item_id } }"
            + " config { key value }"
            + " maintenance { store { google one } message { lang value } url }"
            + " update { store_id version version_code } } }";

    private InitializeQuery() {
    }

    public static class Data {
        private final Initialize initialize;

        /**
         * Declares JSONException only because list(...) does; the object fields themselves are
         * read with null-tolerant helpers.
         */
        Data(JSONObject data) throws JSONException {
            JSONObject json = object(data, "initialize");
            // initialize is null when the answer's data has no initialize object, for example when
            // the server returned an empty data.
            initialize = json == null ? null : new Initialize(json);
        }

        public Initialize initialize() {
            return initialize;
        }
    }

    public static class Initialize {
        private final boolean sendbox;
        private final Project project;
        private final Itemlist itemlist;
        private final List<Config> config;
        private final Maintenance maintenance;
        private final Update update;

        Initialize(JSONObject json) throws JSONException {
            // optBoolean gives false when sendbox is absent or cannot be read as a boolean, so a
            // missing flag reads as not sandbox.
            sendbox = json.optBoolean("sendbox");
            project = object(json, "project") == null ? null : new Project(object(json, "project"));
            itemlist = object(json, "itemlist") == null ? null : new Itemlist(object(json, "itemlist"));
            // config is null when the field is absent, and an empty array gives an empty list, so
            // null and empty tell different answers apart.
            config = list(json, "config", Config::new);
            maintenance = object(json, "maintenance") == null ? null : new Maintenance(object(json, "maintenance"));
            update = object(json, "update") == null ? null : new Update(object(json, "update"));
        }

        /** True for the project's sandbox (developer) mode. */
        public boolean sendbox() {
            return sendbox;
        }

        public Project project() {
            return project;
        }

        public Itemlist itemlist() {
            return itemlist;
        }

        public List<Config> config() {
            return config;
        }

        public Maintenance maintenance() {
            return maintenance;
        }

        public Update update() {
            return update;
        }
    }

    public static class Project {
        private final Public_key public_key;
        private final App_id app_id;
        private final Ncp ncp;

        /**
         * Each of the three parts is null on its own when the answer lacks it; a project with keys
         * but no ncp block still parses.
         */
        Project(JSONObject json) {
            public_key = object(json, "public_key") == null ? null : new Public_key(object(json, "public_key"));
            app_id = object(json, "app_id") == null ? null : new App_id(object(json, "app_id"));
            ncp = object(json, "ncp") == null ? null : new Ncp(object(json, "ncp"));
        }

        public Public_key public_key() {
            return public_key;
        }

        public App_id app_id() {
            return app_id;
        }

        public Ncp ncp() {
            return ncp;
        }
    }

    /**
     * A value for each store.
     */
    public static class PerStore {
        /**
         * string() yields null for an absent or JSON-null value and turns a non-string value into
         * its text, so these are never numbers or booleans.
         */
        private final String google;
        private final String one;

        /**
         * Public_key, App_id and Store add nothing but their type, so they all parse exactly like
         * this constructor.
         */
        PerStore(JSONObject json) {
            google = string(json, "google");
            one = string(json, "one");
        }

        public String google() {
            return google;
        }

        public String one() {
            return one;
        }
    }

    /**
     * The stores' licence keys that purchases are verified with.
     */
    public static class Public_key extends PerStore {
        Public_key(JSONObject json) {
            super(json);
        }
    }

    /**
     * The app's id in each store.
     */
    public static class App_id extends PerStore {
        App_id(JSONObject json) {
            super(json);
        }
    }

    /**
     * The push service of the project and the API keys its requests are signed with.
     */
    public static class Ncp {
        private final String sens_push_service_id;
        private final String access_key;
        private final String secret_key;

        /**
         * Each key is read with string(), so a key missing from the answer is null rather than
         * empty text.
         */
        Ncp(JSONObject json) {
            sens_push_service_id = string(json, "sens_push_service_id");
            access_key = string(json, "access_key");
            secret_key = string(json, "secret_key");
        }

        public String sens_push_service_id() {
            return sens_push_service_id;
        }

        public String access_key() {
            return access_key;
        }

        public String secret_key() {
            return secret_key;
        }
    }

    public static class Itemlist {
        private final List<Google> google;
        private final List<One> one;

        /**
         * The two lists are parsed independently; either may be null while the other is filled.
         */
        Itemlist(JSONObject json) throws JSONException {
            google = list(json, "google", Google::new);
            one = list(json, "one", One::new);
        }

        public List<Google> google() {
            return google;
        }

        public List<One> one() {
            return one;
        }
    }

    /** An item sold in Google Play. */
    public static class Google {
        private final String store_item_id;

        Google(JSONObject json) {
            // A list element that is not a JSON object reaches this constructor as null, and
            // string() then gives a null store_item_id.
            store_item_id = string(json, "store_item_id");
        }

        public String store_item_id() {
            return store_item_id;
        }
    }

    /** An item sold in ONE store. */
    public static class One {
        private final String store_item_id;

        One(JSONObject json) {
            store_item_id = string(json, "store_item_id");
        }

        public String store_item_id() {
            return store_item_id;
        }
    }

    /**
     * One key and value pair of the project's config, both kept as the text the server sent.
     */
    public static class Config {
        private final String key;
        private final String value;

        Config(JSONObject json) {
            // A config element that is not an object yields a Config whose key and value are both
            // null, so lookups by key skip it.
            key = string(json, "key");
            value = string(json, "value");
        }

        public String key() {
            return key;
        }

        public String value() {
            return value;
        }
    }

    public static class Maintenance {
        private final Store store;
        private final List<Message> message;
        private final String url;

        /**
         * message keeps every language's notice in answer order; nothing here picks one for the
         * device's language.
         */
        Maintenance(JSONObject json) throws JSONException {
            store = object(json, "store") == null ? null : new Store(object(json, "store"));
            message = list(json, "message", Message::new);
            // url is null when absent; the maintenance constructor of LorreRelAppStatus accepts an
            // empty one.
            url = string(json, "url");
        }

        public Store store() {
            return store;
        }

        public List<Message> message() {
            return message;
        }

        public String url() {
            return url;
        }
    }

    /**
     * Per store: "1" when that store's app is under maintenance.
     */
    public static class Store extends PerStore {
        Store(JSONObject json) {
            super(json);
        }
    }

    /** A notice text in one language. */
    public static class Message {
        private final String lang;
        private final String value;

        Message(JSONObject json) {
            lang = string(json, "lang");
            value = string(json, "value");
        }

        public String lang() {
            return lang;
        }

        public String value() {
            return value;
        }
    }

    /**
     * The newest version in the store; store_id "" applies to every store.
     */
    public static class Update {
        private final String store_id;
        private final String version;
        private final String version_code;

        Update(JSONObject json) {
            store_id = string(json, "store_id");
            version = string(json, "version");
            // version_code is kept as a string, as the selection returns it, so comparing it
            // numerically needs a parse that can fail on null or non-digit text.
            version_code = string(json, "version_code");
        }

        public String store_id() {
            return store_id;
        }

        public String version() {
            return version;
        }

        public String version_code() {
            return version_code;
        }
    }
}
