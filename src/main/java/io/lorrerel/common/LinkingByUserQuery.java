/*
 * Asks the server which member is linked to a given user id at a given provider and parses the
 * answer into Data, then LinkingByUser, then Member_id holding the member's id string.
 * LorreRelGraphQLRequest.linkingByUser sends its integrationId as user_id.
 */
package io.lorrerel.common;

import org.json.JSONObject;

import static io.lorrerel.common.LorreRelGraphQLRequest.object;
import static io.lorrerel.common.LorreRelGraphQLRequest.string;

/**
 * The member linked to a provider's user id; linkingByUser is null when none is.
 */
public final class LinkingByUserQuery {
    static final String OPERATION_DOCUMENT = "query linkingByUser($project_id: String!, $user_id: String!, $provider: String!) {"
            + " linkingByUser(project_id: $project_id, user_id: $user_id, provider: $provider) { member_id { id } } }";

    private LinkingByUserQuery() {
    }

    public static class Data {
        private final LinkingByUser linkingByUser;

        Data(JSONObject data) {
            // A null linkingByUser is the ordinary "no member" answer, not a failure; refusals and
            // network errors reach the listener's onFailure instead.
            linkingByUser = object(data, "linkingByUser") == null ? null : new LinkingByUser(object(data, "linkingByUser"));
        }

        public LinkingByUser linkingByUser() {
            return linkingByUser;
        }
    }

    public static class LinkingByUser {
        private final Member_id member_id;

        LinkingByUser(JSONObject json) {
            // member_id is an object with its own id, so reading the member needs linkingByUser(),
            // member_id() and id() each checked for null.
            member_id = object(json, "member_id") == null ? null : new Member_id(object(json, "member_id"));
        }

        public Member_id member_id() {
            return member_id;
        }
    }

    public static class Member_id {
        private final String id;

        Member_id(JSONObject json) {
            id = string(json, "id");
        }

        public String id() {
            return id;
        }
    }
}
