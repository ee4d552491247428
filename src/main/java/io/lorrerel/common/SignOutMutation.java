package io.lorrerel.common;

import org.json.JSONObject;

/**
 * Ends the session of the signed-in member; its token is no longer valid.
 */
public final class SignOutMutation {
    static final String OPERATION_DOCUMENT = "mutation signOut($project_id: String!, $member_id: String!, $store: String!) {"
            + " signOut(project_id: $project_id, member_id: $member_id, store: $store) }";

    private SignOutMutation() {
    }

    /**
     * The answer carries nothing that is read; a refusal comes as a failure instead.
     */
    public static class Data {
        Data(JSONObject data) {
        }
    }
}
