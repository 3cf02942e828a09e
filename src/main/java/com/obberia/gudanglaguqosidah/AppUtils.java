package com.obberia.gudanglaguqosidah;

import android.content.Context;

/**
 * The app's name, for the share text when no track can be named.
 */
final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource of the app's label.
     */
    static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is a plain string, not a resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getStationName(Context context, int id) {
        return context.getString(id);
    }
}
