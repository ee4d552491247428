package io.lorrerel.common;

import org.json.JSONObject;

import java.util.List;

/**
 * What the SDK holds for the signed-in member: member id and token (empty until sign-in), the
 * linked accounts and the project config (null until loaded), the push flags and the push token.
 * Push and night push start on and ad push off, as getPushStatus documents, until the server's
 * values arrive.
 */
public class LorreRelSetting {
    private String memberId = "";
    private String token = "";
    private List<LinkingsQuery.Edge> linkings;
    private JSONObject config;
    private boolean pushEnable = true;
    private boolean nightPushEnable = true;
    private boolean adPushEnable = false;
    private String pushToken = "";

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public List<LinkingsQuery.Edge> getLinkings() {
        return linkings;
    }

    public void setLinkings(List<LinkingsQuery.Edge> linkings) {
        this.linkings = linkings;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public boolean isPushEnable() {
        return pushEnable;
    }

    public void setPushEnable(boolean pushEnable) {
        this.pushEnable = pushEnable;
    }

    public boolean isNightPushEnable() {
        return nightPushEnable;
    }

    public void setNightPushEnable(boolean nightPushEnable) {
        this.nightPushEnable = nightPushEnable;
    }

    public boolean isAdPushEnable() {
        return adPushEnable;
    }

    public void setAdPushEnable(boolean adPushEnable) {
        this.adPushEnable = adPushEnable;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
