package com.renvanor.avc;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the local services. It holds the service weakly, so a client that keeps the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
