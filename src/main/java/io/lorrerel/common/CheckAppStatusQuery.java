/*
 * Holds the GraphQL query that asks the server for the app's maintenance and update notices for a
 * project and store, and turns the JSON data of its answer into typed objects. Data builds a
 * MaintenanceApp or an UpdateApp only when the matching object is present, and leaves the other
 * null. The nested Store, Message and UpdateApp types add nothing of their own. They parse through
 * their InitializeQuery counterparts, so both queries read the same field layout.
 */
package io.lorrerel.common;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static io.lorrerel.common.LorreRelGraphQLRequest.list;
import static io.lorrerel.common.LorreRelGraphQLRequest.object;
import static io.lorrerel.common.LorreRelGraphQLRequest.string;

/**
 * The app's current maintenance and update notices; each is null when off.
 */
public final class CheckAppStatusQuery {
    /**
     * The field names selected here are the keys that the constructors below read, so a field
     * renamed in one place must be renamed in the other.
     */
    static final String OPERATION_DOCUMENT = "query checkAppStatus($project_id: String!, $store: String!) {"
            + " maintenanceApp(project_id: $project_id, store: $store) { store { google one } message { lang value } url }"
            + " updateApp(project_id: $project_id, store: $store) { store_id version version_code } }";

    private CheckAppStatusQuery() {
    }

    public static class Data {
        private final MaintenanceApp maintenanceApp;
        private final UpdateApp updateApp;

        Data(JSONObject data) throws JSONException {
            maintenanceApp = object(data, "maintenanceApp") == null ? null : new MaintenanceApp(object(data, "maintenanceApp"));
            updateApp = object(data, "updateApp") == null ? null : new UpdateApp(object(data, "updateApp"));
        }

        public MaintenanceApp maintenanceApp() {
            return maintenanceApp;
        }

        public UpdateApp updateApp() {
            return updateApp;
        }
    }

    public static class MaintenanceApp {
        private final Store store;
        private final List<Message> message;
        private final String url;

        MaintenanceApp(JSONObject json) throws JSONException {
            store = object(json, "store") == null ? null : new Store(object(json, "store"));
            // Each element of the message array becomes a Message through the list helper.
            message = list(json, "message", Message::new);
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
    public static class Store extends InitializeQuery.Store {
        Store(JSONObject json) {
            super(json);
        }
    }

    /** A notice text in one language. */
    public static class Message extends InitializeQuery.Message {
        Message(JSONObject json) {
            super(json);
        }
    }

    /**
     * The newest version in the store; store_id "" applies to every store.
     */
    public static class UpdateApp extends InitializeQuery.Update {
        UpdateApp(JSONObject json) {
            super(json);
        }
    }
}
