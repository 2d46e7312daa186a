package com.cynelia.anticatrepellentsound;

import android.os.Binder;

/**
 * Binder that hands a bound client the service itself.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Set once; every getService call returns this same instance.
     */
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
