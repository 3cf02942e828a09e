package com.obberia.gudanglaguqosidah;

/**
 * When an interstitial helper runs its pending action, as its getState() returns it.
 */
final class InterstitialState {

    /** Run the action before the ad is shown */
    static final int RUN_BEFORE_SHOW = 0;
    /** Run the action right after the ad is shown */
    static final int RUN_AFTER_SHOW = 1;
    /** Run the action when the ad is dismissed */
    static final int RUN_ON_DISMISS = 2;
    /** Run the action when the ad is dismissed or fails */
    static final int RUN_ON_DISMISS_OR_FAIL = 3;

    /**
     * This class only holds constants. Their values must stay distinct, since getState() results
     * are compared as plain ints.
     */
    private InterstitialState() {
    }
}
