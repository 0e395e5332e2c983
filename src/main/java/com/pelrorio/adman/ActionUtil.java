package com.pelrorio.adman;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ActionUtil {
    /**
     * Opens the url in whatever app views it; the new task lets a non-Activity context start it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setFlags replaces any flags already on the intent; this new one has none.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
