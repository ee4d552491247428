package io.lorrerel.common;

import org.json.JSONObject;

import static io.lorrerel.common.LorreRelGraphQLRequest.object;

/**
 * Removes one linking of the signed-in member by its id (from linkings); deleteLinking is null
 * when nothing was removed.
 */
public final class DeleteLinkingMutation {
    static final String OPERATION_DOCUMENT = "mutation deleteLinking($project_id: String!, $id: ID!) {"
            + " deleteLinking(project_id: $project_id, id: $id) { id } }";

    private DeleteLinkingMutation() {
    }

    public static class Data {
        private final DeleteLinking deleteLinking;

        Data(JSONObject data) {
            deleteLinking = object(data, "deleteLinking") == null ? null : new DeleteLinking();
        }

        public DeleteLinking deleteLinking() {
            return deleteLinking;
        }
    }

    /**
     * The removed linking; none of its fields is read.
     */
    public static class DeleteLinking {
    }
}
