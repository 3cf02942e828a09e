package com.obberia.gudanglaguqosidah;

import android.app.Application;

/**
 * Stand-in for the base application class of a push-messaging client that can't be had here.
 * It adds nothing to android.app.Application: no push messages are registered or received.
 */
public class AirBopApplication extends Application {
}
