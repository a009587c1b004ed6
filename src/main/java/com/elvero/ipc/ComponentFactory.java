/*
 * Builds a clone's JobService from the clone's own APK. createJobService gets a class loader for
 * the APK, lets AppComponentFactory instantiate the named class, and calls onCreate before handing
 * it back. Class loaders are cached by APK path in the one shared instance, so every service from
 * the same APK shares its classes.
 */
package com.elvero.ipc;

import android.app.AppComponentFactory;
import android.app.job.JobService;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;

import dalvik.system.PathClassLoader;

import java.util.HashMap;
import java.util.Map;

/** Creates a clone's components inside its guest process. */
public final class ComponentFactory {

  private static final ComponentFactory INSTANCE = new ComponentFactory();

  /** The clones' class loaders, by APK path. */
  private final Map<String, ClassLoader> classLoaders = new HashMap<String, ClassLoader>();

  private ComponentFactory() {
  }

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  /** Loads the clone's class loader over its APK and native libraries. */
  private synchronized ClassLoader classLoader(final ApplicationInfo appInfo) {
    // Synchronized so that two threads cannot build two loaders for one path.
    ClassLoader loader = classLoaders.get(appInfo.sourceDir);
    if (loader == null) {
      // The parent is this library's loader, so classes found there take precedence over
      // same-named classes in the APK.
      loader = new PathClassLoader(appInfo.sourceDir, appInfo.nativeLibraryDir,
          ComponentFactory.class.getClassLoader());
      classLoaders.put(appInfo.sourceDir, loader);
    }
    return loader;
  }

  /** The clone's JobService, created from its code and told onCreate; null when it cannot be. */
  public JobService createJobService(final ServiceInfo serviceInfo) {
    try {
      final JobService service = (JobService) new AppComponentFactory().instantiateService(
          classLoader(serviceInfo.applicationInfo), serviceInfo.name, null);
      service.onCreate();
      return service;
    } catch (final ReflectiveOperationException | ClassCastException e) {
      // Any failure is logged and turned into null; callers must check the result.
      ErrorReporter.error(e);
      return null;
    }
  }
}
