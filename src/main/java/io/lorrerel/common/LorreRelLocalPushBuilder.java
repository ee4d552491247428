package io.lorrerel.common;

/**
 * A local push to send through LorreRel.sendLocalPush: its title, its message and how many
 * seconds from now it is shown.
 */
public class LorreRelLocalPushBuilder {
    private String title = "";
    private String message = "";
    private long seconds;

    public LorreRelLocalPushBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public LorreRelLocalPushBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * @param seconds time from now, for example 3600 shows the push in an hour
     */
    public LorreRelLocalPushBuilder setSeconds(long seconds) {
        this.seconds = seconds;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getSeconds() {
        return seconds;
    }
}
