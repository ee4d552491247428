package io.lorrerel.ad.builders;

/**
 * Data of an EVENT tracking event: the event name.
 */
public class LorreRelAdEventBuilder {

    private String event;

    public LorreRelAdEventBuilder setEvent(String event) {
        this.event = event;
        return this;
    }

    public String getEvent() {
        return event;
    }

    /**
     * The platforms receive the builder itself.
     */
    public LorreRelAdEventBuilder build() {
        return this;
    }

    @Override
    public String toString() {
        return "LorreRelAdEventBuilder{event='" + event + "'}";
    }
}
