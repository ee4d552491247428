/*
 * Holds the sign-in GraphQL document and parses its answer. Data reads the signIn object, SignIn
 * reads the token and the member object, and Member reads the three push flags. A level is null
 * when its object is missing from the answer, so callers must check signIn() and member() before
 * using them.
 */
package io.lorrerel.common;

import org.json.JSONObject;

import static io.lorrerel.common.LorreRelGraphQLRequest.object;
import static io.lorrerel.common.LorreRelGraphQLRequest.string;

/**
 * Signs a member in; answers the session token and the member's push flags. An unknown member id
 * is refused with code 406.
 */
public final class SignInMutation {
    /**
     * project_id, member_id and store are all required variables. The selection asks for exactly
     * the fields the classes below read.
     */
    static final String OPERATION_DOCUMENT = "mutation signIn($project_id: String!, $member_id: String!, $store: String!) {"
            + " signIn(project_id: $project_id, member_id: $member_id, store: $store) { token member { push night ad } } }";

    private SignInMutation() {
    }

    public static class Data {
        private final SignIn signIn;

        Data(JSONObject data) {
            // object is called twice, once to test and once to build. A missing signIn key leaves
            // the field null.
            signIn = object(data, "signIn") == null ? null : new SignIn(object(data, "signIn"));
        }

        public SignIn signIn() {
            return signIn;
        }
    }

    public static class SignIn {
        private final String token;
        private final Member member;

        SignIn(JSONObject json) {
            // string reads the token; what it gives for a missing key depends on that helper.
            token = string(json, "token");
            member = object(json, "member") == null ? null : new Member(object(json, "member"));
        }

        public String token() {
            return token;
        }

        public Member member() {
            return member;
        }
    }

    /**
     * The member's push flags: push at all, at night, and advertising push.
     */
    public static class Member {
        private final boolean push;
        private final boolean night;
        private final boolean ad;

        /**
         * SetMemberMutation.Member extends this class and reuses this constructor, so both answers
         * parse the flags the same way.
         */
        Member(JSONObject json) {
            // optBoolean gives false for a missing or non-boolean value, so an absent flag reads
            // as off. This differs from LorreRelSetting, which starts push and night push as on.
            push = json.optBoolean("push");
            night = json.optBoolean("night");
            ad = json.optBoolean("ad");
        }

        public boolean push() {
            return push;
        }

        public boolean night() {
            return night;
        }

        public boolean ad() {
            return ad;
        }
    }
}
