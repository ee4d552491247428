package io.lorrerel.common;

import org.json.JSONObject;

import static io.lorrerel.common.LorreRelGraphQLRequest.object;

/**
 * Links a provider's user id to the signed-in member; createLinking is null when nothing was
 * linked.
 */
public final class CreateLinkingMutation {
    static final String OPERATION_DOCUMENT = "mutation createLinking($project_id: String!, $member_id: String!, $user_id: String!,"
            + " $credential: String, $provider: String!) { createLinking(project_id: $project_id, member_id: $member_id,"
            + " user_id: $user_id, credential: $credential, provider: $provider) { id } }";

    private CreateLinkingMutation() {
    }

    public static class Data {
        private final CreateLinking createLinking;

        Data(JSONObject data) {
            createLinking = object(data, "createLinking") == null ? null : new CreateLinking();
        }

        public CreateLinking createLinking() {
            return createLinking;
        }
    }

    /**
     * The new linking; none of its fields is read.
     */
    public static class CreateLinking {
    }
}
