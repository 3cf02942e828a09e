package com.obberia.gudanglaguqosidah;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base class for showing interstitial ads around a pending action.
 */
public abstract class InterstitialHelperBase {

    static final String ACTION_STATE_CHANGED = "com.obberia.gudanglaguqosidah.broadcast.STATE_CHANGED";
    static final String EXTRA_CURRENT_ITEM = "com.obberia.gudanglaguqosidah.extra.CURRENT_ITEM";
    static final String EXTRA_STATE = "com.obberia.gudanglaguqosidah.extra.STATE";

    static AudioItem pausedItem;
    static boolean hasPendingAd;
    static boolean pendingResume;
    private Runnable pendingAction;
    boolean active = true;

    static Context appContext;

    private static AudioServiceReceiver stateReceiver;
    public static class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives state changes from the audio service and remembers the item that was paused.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // valueOf throws if the state extra is missing or names no PlayerState constant,
                // so the service must always send a valid name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra(EXTRA_STATE));
                switch (state) {
                    case Paused:
                        // remember the item that was playing when paused
                        if (pendingResume) {
                            // Only the first pause after pendingResume is set is captured; the
                            // flag is cleared so later pauses keep this item.
                            pausedItem = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
                            pendingResume = false;
                        }
                }
            }
        }
    }

    /**
     * Attempts to show an ad around the specified action. Depending on the state, the action runs
     * before the ad, right after it is shown, or when the ad ends.
     * @param pendingAction Runnable to run around the ad.
     * @return Always true.
     */
    public final boolean show(Activity activity, Runnable pendingAction) {
        // A later show call replaces any action still waiting, so an earlier action that never ran
        // is dropped.
        this.pendingAction = pendingAction;

        // The state is read again after showAd, so a subclass that changes it while showing can
        // decide the second branch.
        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            // run the pending action before showing the ad
            runPendingAction();
            AdLoader.refresh();
        }

        showAd(activity);

        if (getState() == InterstitialState.RUN_AFTER_SHOW) {
            // run the pending action right after showing the ad
            runPendingAction();
            AdLoader.refresh();
        }

        // The result of showAd is ignored; callers cannot tell whether an ad appeared.
        return true;
    }

    /**
     * Clearing the field after running keeps the action from running twice, for example on dismiss
     * after it already ran on show.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Shows an interstitial.
     * @return True if an ad was shown.
     */
    protected abstract boolean showAd(Activity activity);

    /**
     * Called by the subclass when the ad is done showing.
     */
    protected final void onAdDismissed() {
        if (getState() == InterstitialState.RUN_ON_DISMISS || getState() == InterstitialState.RUN_ON_DISMISS_OR_FAIL) {
            // run the action if it waits for the ad to end
            runPendingAction();
        }
        AdLoader.refresh();
    }

    /**
     * Called by the subclass when the ad fails.
     */
    protected final void onAdFailed() {
        // Only RUN_ON_DISMISS_OR_FAIL runs the action on failure; under RUN_ON_DISMISS it stays
        // pending until the next show replaces it.
        if (getState() == InterstitialState.RUN_ON_DISMISS_OR_FAIL) {
            runPendingAction();
        }
        AdLoader.refresh();
    }

    /**
     * Hook for subclasses; empty by default.
     */
    protected void onPreShow(Activity activity) {}

    /**
     * Hook for subclasses; empty by default.
     */
    protected void onPostShow(Activity activity) {}

    /**
     * Hook for subclasses; empty by default.
     */
    protected void onAdCleanup(Activity activity) {}

    protected abstract boolean isLoaded();
    protected abstract boolean canShow(Activity activity);
    protected abstract int getState();

    static void registerReceiver(Context context) {
        // A single static receiver is shared by all instances, so repeated calls register it once.
        if (stateReceiver == null) {
            final IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            // Only this app's own state broadcasts are taken, where Android can tell them apart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(stateReceiver, filter);
            }
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            // Unregistering with a different context than the one used to register throws
            // IllegalArgumentException, which is caught here.
            try {
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so a later registerReceiver call registers
            // afresh.
            stateReceiver = null;
        }
    }
}
