package io.lorrerel.common;

/**
 * The store the app is built for, from the lorrerel_store setting.
 */
public enum LorreRelStoreType {
    NONE,
    GOOGLE,
    ONE;

    /**
     * "google" or "one" in any letter case; anything else, null included, is NONE.
     */
    public static LorreRelStoreType findByName(String name) {
        if ("google".equalsIgnoreCase(name)) {
            return GOOGLE;
        } else if ("one".equalsIgnoreCase(name)) {
            return ONE;
        }
        return NONE;
    }
}
