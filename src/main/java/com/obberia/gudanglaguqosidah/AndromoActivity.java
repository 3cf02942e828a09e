package com.obberia.gudanglaguqosidah;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the screen's layout, its toolbar and Up navigation, and
 * the menu items every screen shares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is set up.
     */
    protected abstract void setContentView();

    /**
     * When false, or when the layout has no R.id.toolbar, no toolbar becomes the action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The Up arrow is shown only when this returns true and an action bar exists.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens that lead here; Up goes to the first one.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called with the toolbar's swatch colors once they are known; -1 means no swatch.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchAccent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, which can only find R.id.toolbar once the
        // layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when neither a toolbar nor the theme provides an action bar.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the menu items every screen shares (About); every screen passes false for the flag.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        inflater.inflate(R.menu.base_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                String[] parents = getParentClassNamesArray();
                // With no parent listed, Up only closes this screen.
                if (parents.length > 0) {
                    Intent intent = new Intent().setClassName(this, parents[0]);
                    // CLEAR_TOP returns to an existing parent instance and closes the screens
                    // above it instead of stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                return true;
            }
            case R.id.about: {
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent is a screen of this app, so that Up can go there.
     */
    static class ParentReachabilityChecker {

        /**
         * The style argument is not read. True once any listed parent is declared in this app;
         * false for other activity types or an empty list.
         */
        boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(
                            new android.content.ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared in this app, try the next one
                }
            }
            return false;
        }
    }
}
