package io.lorrerel.common;

/**
 * Called when the player closes the app status popup.
 */
public interface LorreRelAppCloseListener {
    void onClose();
}
