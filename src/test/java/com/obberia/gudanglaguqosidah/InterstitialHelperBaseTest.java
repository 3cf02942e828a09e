/*
 * Tests InterstitialHelperBase through a subclass that always reports a loaded, showable ad, logs
 * "ad" when it shows one and "action" when the action passed to show runs, so each
 * InterstitialState can be checked by the order of the log. The second test plays and pauses a
 * song on AudioService with the helper's receiver registered on the application, and checks the
 * static pausedItem and pendingResume fields.
 */
package com.obberia.gudanglaguqosidah;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.obberia.gudanglaguqosidah.AudioServiceTest.idle;
import static com.obberia.gudanglaguqosidah.AudioServiceTest.playlist;
import static com.obberia.gudanglaguqosidah.AudioServiceTest.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /** An ad that only records when it shows */
    static class TestInterstitial extends InterstitialHelperBase {
        final List<String> events = new ArrayList<String>();
        /**
         * Returned by getState; as one of the InterstitialState values it picks when the action
         * runs.
         */
        final int state;

        TestInterstitial(int state) {
            this.state = state;
        }

        boolean show() {
            // No activity is passed; the overrides below ignore it.
            return show(null, new Runnable() {
                @Override
                public void run() {
                    events.add("action");
                }
            });
        }

        @Override
        protected boolean showAd(Activity activity) {
            events.add("ad");
            return true;
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        @Override
        protected int getState() {
            return state;
        }
    }

    @Test
    public void actionRunsWhenTheStateSays() {
        // RUN_BEFORE_SHOW runs the action before the ad, RUN_AFTER_SHOW right after it.
        TestInterstitial before = new TestInterstitial(InterstitialState.RUN_BEFORE_SHOW);
        before.show();
        before.onAdDismissed();
        assertEquals(Arrays.asList("action", "ad"), before.events);

        TestInterstitial after = new TestInterstitial(InterstitialState.RUN_AFTER_SHOW);
        after.show();
        after.onAdDismissed();
        assertEquals(Arrays.asList("ad", "action"), after.events);

        // Under RUN_ON_DISMISS a failed ad runs nothing; only the dismissal runs the action.
        TestInterstitial onDismiss = new TestInterstitial(InterstitialState.RUN_ON_DISMISS);
        onDismiss.show();
        onDismiss.onAdFailed();
        assertEquals(Collections.singletonList("ad"), onDismiss.events);
        onDismiss.onAdDismissed();
        assertEquals(Arrays.asList("ad", "action"), onDismiss.events);

        // Under RUN_ON_DISMISS_OR_FAIL the failure runs the action, and the dismissal that follows
        // adds no second run.
        TestInterstitial onFail = new TestInterstitial(InterstitialState.RUN_ON_DISMISS_OR_FAIL);
        onFail.show();
        onFail.onAdFailed();
        onFail.onAdDismissed();
        assertEquals(Arrays.asList("ad", "action"), onFail.events);
    }

    @Test
    public void pausedItemIsTakenOnlyAfterPendingResume() {
        Context context = RuntimeEnvironment.getApplication();
        // Registered on the application before playback so the pauses below reach the helper;
        // undone at the end.
        InterstitialHelperBase.registerReceiver(context);
        AudioItem song = remote("song.mp3", 60000);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist(song));
        Intent play = new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        Intent pause = new Intent(service.getPauseAction());

        service.onStartCommand(play, 0, 1);
        idle(100);
        service.onStartCommand(pause, 0, 2);
        idle(100);
        // A pause while pendingResume is unset keeps no item.
        assertNull(InterstitialHelperBase.pausedItem);

        // With the flag set, the next pause stores the playing item and clears the flag.
        InterstitialHelperBase.pendingResume = true;
        service.onStartCommand(play, 0, 3);
        idle(100);
        service.onStartCommand(pause, 0, 4);
        idle(100);
        assertEquals(song.url, InterstitialHelperBase.pausedItem.url);
        assertFalse(InterstitialHelperBase.pendingResume);

        InterstitialHelperBase.unregisterReceiver(context);
    }
}
