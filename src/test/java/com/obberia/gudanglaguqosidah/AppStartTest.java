/*
 * Checks the start path under Robolectric. The application must be an AndromoApplication, and
 * HomeActivity's list must show one row per home screen title. The About menu item must start
 * AndromoAboutActivity, which shows the version name and finishes on Up.
 */
package com.obberia.gudanglaguqosidah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsToHomeListAndAboutOpensFromItsMenu() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        String[] titles = home.getResources().getStringArray(R.array.home_screen_titles);
        // The adapter must hold exactly one row per entry of the title array, so adding a screen
        // without its title, or the reverse, breaks this count.
        assertEquals(titles.length, list.getAdapter().getCount());

        ShadowActivity shadow = shadowOf(home);
        // clickMenuItem yields true only when the activity handled the item, so this also proves
        // the About item is wired up.
        assertTrue(shadow.clickMenuItem(R.id.about));
        // The intent the click started is only recorded, not launched, so the About screen is
        // built from that same intent below.
        Intent about = shadow.getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), about.getComponent().getClassName());

        ActivityController<AndromoAboutActivity> controller =
                Robolectric.buildActivity(AndromoAboutActivity.class, about).setup();
        TextView version = (TextView) controller.get().findViewById(R.id.app_version);
        // The label is "Version " followed by the name AppVersionHelper reads, so the test follows
        // whatever version the build sets.
        assertEquals("Version " + AppVersionHelper.getVersionName(home), version.getText().toString());

        // android.R.id.home is the action bar's Up button, and handling it must finish the About
        // screen.
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertTrue(controller.get().isFinishing());
    }
}
