/*
 * Base for clients of one virtual service. connect asks the host's command provider, through the
 * content resolver, for the binder under the key built from getServiceName and the client's type
 * argument, and caches asInterface of it. getService connects lazily while nothing is cached; a
 * failed or refused connect leaves null, and the next getService tries again. The cache is
 * volatile so that threads see a reconnect; two threads may connect at once, and the later write
 * wins.
 */
package com.elvero.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Client side of one virtual service: asks the command provider for the service's binder and
 * caches {@code asInterface(binder)}. The service is keyed by its name and its interface type
 * (see {@link CommandProviderBase#serviceKey}).
 */
public abstract class RemoteServiceClient<T extends IInterface> {

  private volatile T service;

  protected abstract T asInterface(IBinder binder);

  protected abstract String getServiceName();

  /** (Re)connects to the service; leaves it null when the provider does not hand it out. */
  protected void connect() {
    T connected = null;
    try {
      final Bundle reply = AndroidEnv.getContext().getContentResolver().call(
          CommandProviderBase.authority(AndroidEnv.getHostPackageName()),
          CommandProviderBase.METHOD_GET_SERVICE,
          CommandProviderBase.serviceKey(getServiceName(), interfaceType()), null);
      final IBinder binder = reply == null ? null : reply.getBinder(CommandProviderBase.KEY_BINDER);
      connected = binder == null ? null : asInterface(binder);
    } catch (RuntimeException e) {
      ErrorReporter.warn(getClass().getSimpleName(), "connect failed", e);
    }
    // Written even on failure, so a previously cached service is dropped.
    service = connected;
  }

  /** The connected service (connecting on first use), or null when not connected. */
  protected T getService() {
    if (service == null) {
      connect();
    }
    return service;
  }

  /** The interface type T this client was declared with. */
  final Class<?> interfaceType() {
    Type type = getClass().getGenericSuperclass();
    Class<?> owner = getClass();
    // Walks up from the concrete class until it reaches a superclass written with type arguments.
    // Example: for NotificationBackend the first step already yields
    // RemoteServiceClient<NotificationManagerInterface>.
    while (!(type instanceof ParameterizedType)) {
      owner = owner.getSuperclass();
      type = owner.getGenericSuperclass();
    }
    // The type argument must be written as a concrete class for this cast to hold.
    return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
  }
}
