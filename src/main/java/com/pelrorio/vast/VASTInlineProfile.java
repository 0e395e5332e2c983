/*
 * Steps through a list of inline ads, making the last one taken the current ad, whose id is the
 * profile's id.
 */
package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTInline;

import java.util.List;

class VASTInlineProfile implements IVASTProfile<VASTInline> {

    private List<VASTInline> ads;
    private VASTInline currentAd;

    private byte[] bytes;

    @Override
    public String getId() {
        return currentAd == null ? null : currentAd.id;
    }

    @Override
    public VASTInline getAd() {
        return currentAd;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void updateBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean compare(String key, String value) {
        return false;
    }

    public List<VASTInline> getAds() {
        return ads;
    }

    public void updateAds(List<VASTInline> ads) {
        this.ads = ads;
    }

    public VASTInline next() {
        // Removes from the list itself, so the list passed to updateAds shrinks and must allow
        // removal; with [a, b], calls give a, b, then null.
        if(ads != null && ads.size() > 0) currentAd = ads.remove(0);
        else currentAd = null;
        return currentAd;
    }

    public void clear() {
        currentAd = null;
        ads = null;
    }
}
