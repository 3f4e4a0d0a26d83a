package com.dordevo.urdutafsir;

import android.os.Binder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * The binder the app's services return to the screens bound to them.
 */
public class ServiceBinder<T> extends Binder {

    /** The bound service */
    public final Reference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
