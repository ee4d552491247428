package io.lorrerel.common;

/**
 * The state of the app reported by the server: under maintenance (a message and an optional
 * detail url) or in need of an update (a message and the installed and store versions).
 */
public class LorreRelAppStatus {

    public enum Type {
        MAINTENANCE,
        NEEDUPDATE
    }

    private final Type type;
    private final String message;
    private String url;
    private String currentAppVersion;
    private String updateAppVersion;
    private int currentAppVersionCode;
    private int updateAppVersionCode;

    /**
     * Maintenance.
     * @param message the notice shown to the player
     * @param url the detail page, may be empty
     */
    public LorreRelAppStatus(String message, String url) {
        this.type = Type.MAINTENANCE;
        this.message = message;
        this.url = url;
    }

    /**
     * A newer version is in the store.
     * @param message the notice shown to the player
     * @param currentAppVersion installed version name
     * @param updateAppVersion version name in the store
     * @param currentAppVersionCode installed version code, -1 when unknown
     * @param updateAppVersionCode version code in the store, -1 when unknown
     */
    public LorreRelAppStatus(String message, String currentAppVersion, String updateAppVersion, int currentAppVersionCode, int updateAppVersionCode) {
        this.type = Type.NEEDUPDATE;
        this.message = message;
        this.currentAppVersion = currentAppVersion;
        this.updateAppVersion = updateAppVersion;
        this.currentAppVersionCode = currentAppVersionCode;
        this.updateAppVersionCode = updateAppVersionCode;
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        if (type == Type.MAINTENANCE) {
            return "LorreRelAppStatus{type=" + type + ", message='" + message + "', url='" + url + "'}";
        }
        return "LorreRelAppStatus{type=" + type + ", message='" + message
                + "', currentAppVersion='" + currentAppVersion + "', updateAppVersion='" + updateAppVersion
                + "', currentAppVersionCode=" + currentAppVersionCode + ", updateAppVersionCode=" + updateAppVersionCode + "}";
    }
}
