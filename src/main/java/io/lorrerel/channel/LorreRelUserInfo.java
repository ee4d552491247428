package io.lorrerel.channel;

/**
 * A signed-in user: the account id and profile that the channel reports, and the member's token
 * once the login on the game server is done.
 */
public class LorreRelUserInfo {

    private String userId;
    private String name;
    private String profileUrl;
    private String email;
    private String token;

    public LorreRelUserInfo(String userId, String name, String profileUrl, String email) {
        this.userId = userId;
        this.name = name;
        this.profileUrl = profileUrl;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    /**
     * The member's token, set by LorreRelChannel after the server login; null before it.
     */
    public String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }
}
