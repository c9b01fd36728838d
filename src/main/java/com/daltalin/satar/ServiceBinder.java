package com.daltalin.satar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it is bound to. The reference is weak so a client that keeps
 * the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers have to check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
