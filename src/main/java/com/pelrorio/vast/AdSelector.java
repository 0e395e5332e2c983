/*
 * Answers questions about the selected inline ad, which it holds in the public ad field, and uses
 * a VASTSelector to choose media and companions. Every accessor tolerates a null ad and then
 * returns null, -1 or a fresh empty list. When the ad has a dialog, media and duration come from
 * the dialog's values instead of the ad's own media list and duration.
 */
package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTDialogStep;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTTrackingEvent;
import com.pelrorio.vast.model.VASTValues;

import java.util.ArrayList;
import java.util.List;

public class AdSelector {
    protected VASTSelector selector = new VASTSelector();
    public VASTInline ad;

    public VASTSelector getSelector() {
        return this.selector;
    }

    public boolean isVoice() {
        return this.ad == null ? false : this.ad.isVoice();
    }

    public boolean isVideo() {
        return this.ad == null ? false : this.ad.isVideo();
    }

    public String getOpenLink() {
        if (this.ad == null) {
            return null;
        } else {
            // Prefers the video click-through and falls back to the selected companion's
            // click-through; the result is null when neither exists.
            String link = this.ad.videoClicks.clickThrough;
            if (link == null) {
                VASTCompanion companion = this.selector.selectCompanion(this.ad.companions);
                if (companion != null) {
                    link = companion.clickThrough;
                }
            }

            return link;
        }
    }

    public VASTCompanion selectCompanion() {
        return this.ad == null ? null : this.selector.selectCompanion(this.ad.companions);
    }

    public String getMediaUrlIntroduction(boolean isPortraitOrientation) {
        if (this.ad == null) {
            return null;
        } else {
            // The selector receives the orientation as the text portrait or landscape.
            String orientation = isPortraitOrientation ? "portrait" : "landscape";
            VASTMedia media = this.selector.selectMedia(this.ad.hasDialog() ? VASTValues.getMediaValue(this.ad.dialog.values.values) : this.ad.medias, orientation);
            return media == null ? null : media.url;
        }
    }

    public VASTMedia getMedia(boolean isPortraitOrientation) {
        if (this.ad == null) {
            return null;
        } else {
            String orientation = isPortraitOrientation ? "portrait" : "landscape";
            return this.selector.selectMedia(this.ad.hasDialog() ? VASTValues.getMediaValue(this.ad.dialog.values.values) : this.ad.medias, orientation);
        }
    }

    /**
     * The value -1 marks that no ad is set.
     */
    public int getDurationIntroduction() {
        if (this.ad == null) {
            return -1;
        } else {
            return this.ad.hasDialog() ? VASTValues.getDurationFromMediaValue(this.ad.dialog.values.values) : this.ad.duration;
        }
    }

    public VASTDialogStep getDialog() {
        return this.ad == null ? null : this.ad.dialog;
    }

    public List<VASTTrackingEvent> getEvents() {
        // The empty list is new on each call, so changes to it never reach an ad; otherwise the
        // ad's own list is returned as is.
        return this.ad == null ? new ArrayList() : this.ad.events;
    }

    public List<String> getVideoClickTracking() {
        return this.ad == null ? new ArrayList() : this.ad.videoClicks.clickTracking;
    }

    public List<String> getImpressions() {
        return this.ad == null ? new ArrayList() : this.ad.impressions;
    }

    public List<String> getErrors() {
        return this.ad == null ? new ArrayList() : this.ad.errors;
    }
}
