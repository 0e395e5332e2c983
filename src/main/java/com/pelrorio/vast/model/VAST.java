package com.pelrorio.vast.model;

import java.util.List;

/**
 * One loaded VAST document: its bytes and its ads.
 */
public class VAST {
    public final List<VASTAd> ads;
    /**
     * The raw document bytes, kept beside the parsed ads.
     */
    public final byte[] bytes;

    public VAST(List<VASTAd> ads, byte[] bytes) {
        this.ads = ads;
        this.bytes = bytes;
    }
}
