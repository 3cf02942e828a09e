package com.obberia.gudanglaguqosidah;

/**
 * The application's shared configuration, created once at startup.
 */
public final class AppConfig {

    /**
     * Created on first use of Holder; class initialization runs once, even across threads.
     */
    public static final class Holder {
        public static final AppConfig INSTANCE = new AppConfig();
    }
}
