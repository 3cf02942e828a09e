package com.obberia.gudanglaguqosidah;

/**
 * The application's shared services, created once at startup.
 */
public final class AppServices {

    /**
     * Created on first use of Holder; class initialization runs once, even across threads.
     */
    public static final class Holder {
        public static final AppServices INSTANCE = new AppServices();
    }
}
