package com.pelrorio.vast.model;

/**
 * An Ad of a VAST document; a Wrapper ad is no more than this.
 */
public class VASTAd {
    /**
     * The Ad's id attribute. It is null when the Ad has none.
     */
    public final String id;

    public VASTAd(String id) {
        this.id = id;
    }
}
