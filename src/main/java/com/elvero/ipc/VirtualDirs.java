package com.elvero.ipc;

import android.content.Context;

import java.io.File;

/**
 * Where the clone space keeps its files, under the host app's private storage:
 * <pre>
 * rootDir()/lib/&lt;pkg&gt;                      native libraries of a package
 * rootDir()/users/&lt;user&gt;                   a virtual user (exists once something was installed for it)
 *   app/&lt;pkg&gt;/base.apk                   the installed copy of the APK and its state
 *   data/&lt;pkg&gt;                           the clone's data dir
 *   protected/&lt;pkg&gt;                      its device-protected data dir
 * </pre>
 */
public final class VirtualDirs {

  static final String BASE_APK = "base.apk";

  private VirtualDirs() {
  }

  public static File rootDir() {
    return AndroidEnv.getContext().getDir("virtual", Context.MODE_PRIVATE);
  }

  public static File usersDir() {
    return new File(rootDir(), "users");
  }

  public static File userDir(final int userId) {
    return new File(usersDir(), Integer.toString(userId));
  }

  public static File libDir(final String packageName) {
    return new File(new File(rootDir(), "lib"), packageName);
  }

  public static File appsDir(final int userId) {
    return new File(userDir(userId), "app");
  }

  /** Holds the installed APK ({@link #BASE_APK}) of a package for a user. */
  public static File packageDir(final String packageName, final int userId) {
    return new File(appsDir(userId), packageName);
  }

  public static File dataDir(final String packageName, final int userId) {
    return new File(new File(userDir(userId), "data"), packageName);
  }

  public static File protectedDataDir(final String packageName, final int userId) {
    return new File(new File(userDir(userId), "protected"), packageName);
  }
}
