/*
 * Wraps a service object in a Binder so that onBind can return it and a client in the same process
 * can cast back to it.
 */
package com.rennelin.remixlampung;

import android.os.Binder;

/**
 * Hands a bound client the service it is bound to.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
