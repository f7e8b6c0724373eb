/*
 * Holds the service only weakly, so a client must call serviceRef.get() each time and handle null
 * once the service is collected.
 */
package com.rennono.GlassBreakingSounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the local service instance. The reference is weak, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
