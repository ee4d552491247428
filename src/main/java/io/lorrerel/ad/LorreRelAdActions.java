package io.lorrerel.ad;

/**
 * Tracking events sent to the ad platforms.
 */
public enum LorreRelAdActions {
    /** The app started. */
    APPLICATION_START,
    /** An activity resumed. */
    RESUME,
    /** An activity paused. */
    PAUSE,
    /** A tutorial was completed; data is a LorreRelAdTutorialBuilder. */
    TUTORIAL_COMPLETE,
    /** A level was reached; data is a LorreRelAdLevelBuilder. */
    LEVEL,
    /** A custom event; data is a LorreRelAdEventBuilder. */
    EVENT,
    /** A purchase was made; data is a LorreRelPurchaseInfo. */
    BILLING
}
