package io.lorrerel.common;

import org.json.JSONObject;

/**
 * Deletes the signed-in member with its linkings and sessions.
 */
public final class DeleteMemberMutation {
    static final String OPERATION_DOCUMENT = "mutation deleteMember($project_id: String!, $member_id: String!, $store: String!) {"
            + " deleteMember(project_id: $project_id, member_id: $member_id, store: $store) }";

    private DeleteMemberMutation() {
    }

    /**
     * The answer carries nothing that is read; a refusal comes as a failure instead.
     */
    public static class Data {
        Data(JSONObject data) {
        }
    }
}
