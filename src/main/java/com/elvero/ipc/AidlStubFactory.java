/*
 * Creates an instance of the context hub stub class through ClassInstanceFactory; the private
 * constructor keeps this helper static-only.
 */
package com.elvero.ipc;

/**
 * The stub class of the service {@link CachedServiceWrapper} wraps: the context hub service
 * ({@link ContextHubServiceInterface.Stub}), whose int, object and int[] results the wrapper's
 * fixed answers fit.
 */
final class AidlStubFactory {
    private AidlStubFactory() {
    }

    static ContextHubServiceInterface.Stub get() {
        return ClassInstanceFactory.create(ContextHubServiceInterface.Stub.class);
    }
}
