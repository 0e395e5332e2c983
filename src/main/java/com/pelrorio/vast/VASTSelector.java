package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTMedia;

import java.util.List;

/**
 * Picks the media and the companion an ad shows.
 */
public class VASTSelector {
    public static final String PORTRAIT = "portrait";
    public static final String LANDSCAPE = "landscape";

    /**
     * The first media of the orientation: "portrait" is taller than wide, "landscape" wider than
     * tall, and a media without a size fits both; null when none fits.
     */
    public VASTMedia selectMedia(List<VASTMedia> medias, String orientation) {
        if (medias == null) {
            return null;
        }

        for (VASTMedia media : medias) {
            // A width or height of 0 or less counts as unsized, and such media match any
            // orientation, null included.
            boolean noSize = media.width <= 0 || media.height <= 0;
            // A square media fits neither orientation. Any other orientation text matches only
            // unsized media.
            if (noSize
                    || (PORTRAIT.equals(orientation) && media.height > media.width)
                    || (LANDSCAPE.equals(orientation) && media.width > media.height)) {
                return media;
            }
        }
        return null;
    }

    /**
     * The first companion with an image url; null when there is none.
     */
    public VASTCompanion selectCompanion(List<VASTCompanion> companions) {
        if (companions == null) {
            return null;
        }

        for (VASTCompanion companion : companions) {
            // An empty url is passed over like a null one.
            if (companion.url != null && !companion.url.isEmpty()) {
                return companion;
            }
        }
        return null;
    }
}
