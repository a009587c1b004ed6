/*
 * Serves the virtual services' binders to other processes through ContentProvider.call. Server
 * code registers each binder under a key built by serviceKey, and a client asks with method
 * getService and that key as arg. The static map is shared by every instance of this provider in
 * the process, so addService may run before or after the provider is created. Only the call path
 * does work; the data methods answer null or zero.
 */
package com.elvero.ipc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's door: {@link #call} hands out the virtual services' binders to callers that
 * {@link CallerVerifier} accepts.
 */
public class CommandProviderBase extends ContentProvider {

  /** The call() method that asks for a service; its arg is the service key. */
  public static final String METHOD_GET_SERVICE = "getService";
  /** Where the binder travels in the reply bundle. */
  public static final String KEY_BINDER = "binder";

  /**
   * Concurrent, because addService and call may run on different threads at once; a second
   * addService under the same key replaces the first binder.
   */
  private static final Map<String, IBinder> services = new ConcurrentHashMap<>();

  /** The provider's authority for a host package (as declared in the manifest). */
  public static String authority(final String hostPackageName) {
    return hostPackageName + ".commands";
  }

  /** The hidden service names may all be equal: the interface type keeps the services apart. */
  public static String serviceKey(final String serviceName, final Class<?> interfaceType) {
    // Example: serviceKey("s", Foo.class) gives "s/" followed by Foo's fully qualified class name.
    return serviceName + '/' + interfaceType.getName();
  }

  public static void addService(final String key, final IBinder binder) {
    services.put(key, binder);
  }

  static IBinder findService(final String key) {
    // The null check is needed because ConcurrentHashMap.get throws on a null key, and call passes
    // its arg through unchanged.
    return key == null ? null : services.get(key);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Bundle call(final String method, final String arg, final Bundle extras) {
    if (!METHOD_GET_SERVICE.equals(method)) {
      return null;
    }
    // Checked ahead of the lookup and the reply, so no key is looked up for a caller before
    // CallerVerifier has seen its package.
    CallerVerifier.checkAllowed(getCallingPackage());
    final IBinder binder = findService(arg);
    // For an unknown key the reply is null, which RemoteServiceClient.connect treats as not
    // connected.
    if (binder == null) {
      return null;
    }
    final Bundle reply = new Bundle();
    reply.putBinder(KEY_BINDER, binder);
    return reply;
  }

  @Override
  public Cursor query(final Uri uri, final String[] projection, final String selection,
      final String[] selectionArgs, final String sortOrder) {
    return null;
  }

  @Override
  public String getType(final Uri uri) {
    return null;
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    return null;
  }

  @Override
  public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String selection,
      final String[] selectionArgs) {
    return 0;
  }
}
