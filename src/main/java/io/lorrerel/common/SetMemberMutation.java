package io.lorrerel.common;

import org.json.JSONObject;

import static io.lorrerel.common.LorreRelGraphQLRequest.object;

/**
 * Sets fields of the signed-in member (device data, advertising id, push token and flags); only
 * the fields in the input change. Answers the member's push flags.
 */
public final class SetMemberMutation {
    static final String OPERATION_DOCUMENT = "mutation setMember($project_id: String!, $input: SetMemberInput!) {"
            + " setMember(project_id: $project_id, input: $input) { member { push night ad } } }";

    private SetMemberMutation() {
    }

    public static class Data {
        private final SetMember setMember;

        Data(JSONObject data) {
            setMember = object(data, "setMember") == null ? null : new SetMember(object(data, "setMember"));
        }

        public SetMember setMember() {
            return setMember;
        }
    }

    public static class SetMember {
        private final Member member;

        SetMember(JSONObject json) {
            member = object(json, "member") == null ? null : new Member(object(json, "member"));
        }

        public Member member() {
            return member;
        }
    }

    /**
     * The member's push flags as the server keeps them.
     */
    public static class Member extends SignInMutation.Member {
        Member(JSONObject json) {
            super(json);
        }
    }
}
