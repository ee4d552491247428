package io.lorrerel.common;

/**
 * Receives each chat line of the channels the player joined.
 */
public interface LorreRelChatListener {
    void onMessage(LorreRelChatMessage message);
}
