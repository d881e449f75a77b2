/*
 * Wraps a service for local binding so a client can reach the instance without interprocess calls.
 */
package com.obrovio.cliff2020;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands its clients: a weak reference to the service itself, so a client in
 * the same process calls it directly.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients check before calling.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
