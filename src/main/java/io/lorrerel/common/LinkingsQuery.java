/*
 * Lists the signed-in member's linkings in a connection shape, edges of nodes, and parses it into
 * Data, Linkings, Edge and Node. The query declares no variables: LorreRelGraphQLRequest.linkings
 * sends an empty variables object, so the member comes only from the bearer token that signIn
 * stored.
 */
package io.lorrerel.common;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static io.lorrerel.common.LorreRelGraphQLRequest.list;
import static io.lorrerel.common.LorreRelGraphQLRequest.object;
import static io.lorrerel.common.LorreRelGraphQLRequest.string;

/**
 * The linkings of the signed-in member: per linking its id (base64 of "Linking:<id>") and
 * provider.
 */
public final class LinkingsQuery {
    static final String OPERATION_DOCUMENT = "query linkings { linkings { edges { node { id provider } } } }";

    private LinkingsQuery() {
    }

    public static class Data {
        private final Linkings linkings;

        Data(JSONObject data) throws JSONException {
            linkings = object(data, "linkings") == null ? null : new Linkings(object(data, "linkings"));
        }

        public Linkings linkings() {
            return linkings;
        }
    }

    public static class Linkings {
        private final List<Edge> edges;

        Linkings(JSONObject json) throws JSONException {
            // edges is null when absent and empty when the member has no linkings; an edge that is
            // not an object yields an Edge with a null node.
            edges = list(json, "edges", Edge::new);
        }

        public List<Edge> edges() {
            return edges;
        }
    }

    public static class Edge {
        private final Node node;

        Edge(JSONObject json) {
            node = object(json, "node") == null ? null : new Node(object(json, "node"));
        }

        public Node node() {
            return node;
        }
    }

    public static class Node {
        private final String id;
        private final String provider;

        Node(JSONObject json) {
            // The id is passed unchanged as linkingId to LorreRelGraphQLRequest.deleteLinking;
            // nothing here decodes it.
            id = string(json, "id");
            provider = string(json, "provider");
        }

        public String id() {
            return id;
        }

        public String provider() {
            return provider;
        }
    }
}
