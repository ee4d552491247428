package io.lorrerel.channel;

/**
 * Login channels. The declaration order is part of the contract: a channel's login request code
 * is its ordinal plus 39720, and each channel checks the result's request code against it. The
 * provider name sent to the server and stored as the last login type is the name in lower case.
 */
public enum LorreRelChannelType {
    GOOGLE,
    NAVER,
    GUEST,
    GOOGLEPLAY
}
