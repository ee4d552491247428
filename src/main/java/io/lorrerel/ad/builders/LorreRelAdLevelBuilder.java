package io.lorrerel.ad.builders;

/**
 * Data of a LEVEL tracking event.
 */
public class LorreRelAdLevelBuilder {

    private int level;

    public LorreRelAdLevelBuilder setLevel(int level) {
        this.level = level;
        return this;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The platforms receive the builder itself.
     */
    public LorreRelAdLevelBuilder build() {
        return this;
    }

    @Override
    public String toString() {
        return "LorreRelAdLevelBuilder{level=" + level + "}";
    }
}
