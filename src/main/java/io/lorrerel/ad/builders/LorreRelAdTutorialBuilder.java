/*
 * Collects the content data, content id and success flag of a finished tutorial. Each setter
 * returns this so calls chain, and build hands back the same object rather than a copy. Only
 * contentId has a getter; the other two fields show only through toString.
 */
package io.lorrerel.ad.builders;

/**
 * Data of a TUTORIAL_COMPLETE tracking event.
 */
public class LorreRelAdTutorialBuilder {

    private String contentData;
    private String contentId;
    /**
     * False until setSuccess is called.
     */
    private boolean success;

    public LorreRelAdTutorialBuilder setContentData(String contentData) {
        this.contentData = contentData;
        return this;
    }

    public LorreRelAdTutorialBuilder setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    public LorreRelAdTutorialBuilder setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * The platforms receive the builder itself.
     */
    public LorreRelAdTutorialBuilder build() {
        return this;
    }

    @Override
    public String toString() {
        return "LorreRelAdTutorialBuilder{contentData='" + contentData + "', contentId='" + contentId + "', success=" + success + "}";
    }
}
