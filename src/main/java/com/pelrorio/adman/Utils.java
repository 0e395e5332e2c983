/*
 * Reports whether the default display is in a portrait rotation.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public class Utils {
    public static boolean isPortraitOrientation(final Context context) {
        // A null context counts as portrait.
        if (context == null) return true;
        int screenOrientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();

        // Rotations 0 and 180 count as portrait and 90 and 270 as landscape; any other value falls
        // through to false.
        switch (screenOrientation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return true;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return false;
        }

        return false;
    }
}
