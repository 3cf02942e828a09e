package com.obberia.gudanglaguqosidah;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad loader: ad services are not rebuilt here, so no ad is ever loaded
 * and the ad layout stays empty.
 */
public final class AdLoader {

    public static void init(Context context) {
    }

    /**
     * Adds nothing to adLayout, which keeps whatever views the caller gave it.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
