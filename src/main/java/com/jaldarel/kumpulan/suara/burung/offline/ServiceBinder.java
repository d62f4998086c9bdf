/*
 * Holds the service only weakly, so a binder kept by a client doesn't keep the service object
 * alive. serviceRef.get() may therefore return null.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients; it gives them the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
