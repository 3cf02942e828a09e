package com.obberia.gudanglaguqosidah;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

/**
 * Application class. Keeps the application's Resources and Context in static fields and
 * creates the shared singletons on startup.
 */
public class AndromoApplication extends AirBopApplication {

	/**
	 * Set once in onCreate, so they are only valid after the application has been created.
	 */
	private static Resources resources;
	private static Context appContext;
	private RefWatcher refWatcher;

	static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Attach the base context with multidexing enabled
		super.attachBaseContext(base);
		// MultiDex must be installed before any class from a secondary dex is loaded, which is why
		// it runs in attachBaseContext before onCreate.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
    public void onCreate() {

        super.onCreate();

		refWatcher = RefWatcher.DISABLED;

		// Initialize statics
		resources = getResources();
		appContext = getApplicationContext();

		// Reading the holders makes sure the shared singletons are created at startup
		AppConfig appConfig1 = AppConfig.Holder.INSTANCE;
		AppConfig appConfig2 = AppConfig.Holder.INSTANCE;
		AppConfig appConfig3 = AppConfig.Holder.INSTANCE;
		AppConfig appConfig4 = AppConfig.Holder.INSTANCE;

		// Runs after the statics above are set, so AdLoader can rely on them.
		AdLoader.init(this);

		AppServices appServices1 = AppServices.Holder.INSTANCE;
		AppServices appServices2 = AppServices.Holder.INSTANCE;
	}
}
