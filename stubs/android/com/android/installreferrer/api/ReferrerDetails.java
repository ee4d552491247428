/*
 * Stand-in for the Play Store's install referrer library: the referrer of the install.
 */
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String referrer;
    private final long clickSeconds;
    private final long installSeconds;

    /**
     * The library's constructor takes a Bundle, not these three values.
     */
    public ReferrerDetails(String referrer, long clickSeconds, long installSeconds) {
        this.referrer = referrer;
        this.clickSeconds = clickSeconds;
        this.installSeconds = installSeconds;
    }

    public String getInstallReferrer() {
        return referrer;
    }

    public long getReferrerClickTimestampSeconds() {
        return clickSeconds;
    }

    public long getInstallBeginTimestampSeconds() {
        return installSeconds;
    }
}
