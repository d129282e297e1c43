/*
 * Binder carrying the service object itself; a client in the same process reads serviceRef instead
 * of making binder calls.
 */
package com.syrilor.myapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the reference is weak, so it may give null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
