package io.lorrerel.ad;

/**
 * An ad tracking platform that LorreRelAd forwards tracking events to.
 */
public interface LorreRelAdInterface {

    /**
     * An event without data.
     */
    void update(LorreRelAdActions action);

    /**
     * An event with its data (a builder's build() result, or a purchase).
     */
    void update(LorreRelAdActions action, Object data);
}
