package io.lorrerel.common;

/**
 * Told right after initialization when the app is under maintenance or needs an update.
 */
public interface LorreRelAppStatusListener {
    void onNeedUpdate(LorreRelAppStatus status);

    void onMainternance(LorreRelAppStatus status);
}
