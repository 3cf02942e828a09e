package com.obberia.gudanglaguqosidah;

/**
 * Base class for the app's dashboard screens, the top of its navigation.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
