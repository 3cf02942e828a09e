package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersionHelper {

    /**
     * The version name from the manifest, or an empty string if the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            // versionName can itself be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
