package com.obberia.gudanglaguqosidah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind to a service of this app; it only holds the service, so
 * a screen in the same process calls the service directly.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so the binder does not keep the service alive; get() may return null.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
