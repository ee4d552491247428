/*
 * Holds the GraphQL document that creates a member for a project and store, and the read-only
 * classes its answer is parsed into: Data wraps CreateMember, which wraps Member, which holds the
 * id string. LorreRelGraphQLRequest.createMember sends the document and builds Data from the
 * answer's data object, and each level is null when its field is missing or JSON null.
 */
package io.lorrerel.common;

import org.json.JSONObject;

import static io.lorrerel.common.LorreRelGraphQLRequest.object;
import static io.lorrerel.common.LorreRelGraphQLRequest.string;

/**
 * Creates a new member of the project; its id is base64 of "Member:<id>".
 */
public final class CreateMemberMutation {
    /**
     * The variable names must match the keys that LorreRelGraphQLRequest.createMember puts into
     * its variables object, project_id and store.
     */
    static final String OPERATION_DOCUMENT = "mutation createMember($project_id: String!, $store: String!) {"
            + " createMember(project_id: $project_id, store: $store) { member { id } } }";

    private CreateMemberMutation() {
    }

    public static class Data {
        private final CreateMember createMember;

        Data(JSONObject data) {
            // object(...) is called twice, once to test and once to build. A missing or non-object
            // createMember leaves the field null, so callers check createMember() before reading
            // member().
            createMember = object(data, "createMember") == null ? null : new CreateMember(object(data, "createMember"));
        }

        public CreateMember createMember() {
            return createMember;
        }
    }

    public static class CreateMember {
        private final Member member;

        CreateMember(JSONObject json) {
            member = object(json, "member") == null ? null : new Member(object(json, "member"));
        }

        public Member member() {
            return member;
        }
    }

    public static class Member {
        private final String id;

        Member(JSONObject json) {
            id = string(json, "id");
        }

        public String id() {
            return id;
        }
    }
}
