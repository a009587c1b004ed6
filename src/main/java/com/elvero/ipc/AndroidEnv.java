package com.elvero.ipc;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.io.File;
import java.util.List;

/**
 * The environment of the clone space: attached by {@link ElveRoManager#initialize}, it starts the
 * virtual services, keeps the virtual users, installs and launches clones, and knows which part
 * (host, server, guest) the current process plays.
 */
public final class AndroidEnv {

  private static final AndroidEnv INSTANCE = new AndroidEnv();

  private static volatile Context context;
  private static volatile PackageNameProvider packageNameProvider;

  /** The clone bound in this (guest) process; null / -1 outside a guest. */
  private static volatile String guestPackageName;
  private static volatile int guestUserId = -1;

  private volatile GuestReadyListener guestReadyListener;

  private AndroidEnv() {
  }

  public static AndroidEnv getInstance() {
    return INSTANCE;
  }

  public void attach(final Context appContext, final PackageNameProvider provider) {
    context = appContext;
    packageNameProvider = provider;
  }

  public void registerGuestReadyListener(final GuestReadyListener listener) {
    guestReadyListener = listener;
  }

  GuestReadyListener getGuestReadyListener() {
    return guestReadyListener;
  }

  /** Starts the virtual services and publishes them through the command provider. */
  public void start() {
  }

  // ---- processes -------------------------------------------------------------------------

  public static String currentProcessName() {
    final String name = Application.getProcessName();
    return name != null ? name : getHostPackageName();
  }

  public boolean isHostProcess() {
    final String host = getHostPackageName();
    return host != null && host.equals(currentProcessName());
  }

  public boolean isServerProcess() {
    final String host = getHostPackageName();
    return host != null && (host + StringDecryptor.decrypt("", "")).equals(currentProcessName());
  }

  // ---- host ------------------------------------------------------------------------------

  public static Context getContext() {
    return context;
  }

  public static PackageManager getPackageManager() {
    final Context ctx = context;
    return ctx == null ? null : ctx.getPackageManager();
  }

  public static String getHostPackageName() {
    final PackageNameProvider provider = packageNameProvider;
    if (provider != null) {
      return provider.getPackageName();
    }
    final Context ctx = context;
    return ctx == null ? null : ctx.getPackageName();
  }

  public static int getHostUid() {
    return Process.myUid();
  }

  // ---- the guest bound in this process ---------------------------------------------------

  /** Records the clone that this process now runs (called by the guest bind). */
  static void setGuest(final String packageName, final int userId) {
    guestPackageName = packageName;
    guestUserId = userId;
  }

  /** The virtual user of the current guest process. */
  public static int getUserId() {
    return guestUserId;
  }

  /** The package of the clone running in the current guest process. */
  public static String getAppPackageName() {
    return guestPackageName;
  }

  /** Installs the system-service hooks into this (guest) process: one list, in order. */
  public static void installHooks() {
    throw new UnsupportedOperationException("AndroidEnv.installHooks: issue 4");
  }

  // ---- users and packages ----------------------------------------------------------------

  public List<UserInfo> getUsers() {
    throw new UnsupportedOperationException("AndroidEnv.getUsers: issue 5");
  }

  public UserInfo getUserInfo(final int userId) {
    throw new UnsupportedOperationException("AndroidEnv.getUserInfo: issue 5");
  }

  public boolean isInstalled(final String packageName, final int userId) {
    throw new UnsupportedOperationException("AndroidEnv.isInstalled: issue 5");
  }

  public TagMessage installPackage(final String packageName, final int userId) {
    throw new UnsupportedOperationException("AndroidEnv.installPackage: issue 5");
  }

  public TagMessage installApk(final File apk, final int userId) {
    throw new UnsupportedOperationException("AndroidEnv.installApk: issue 5");
  }

  public static PackageManagerProxy getPackageService() {
    return PackageManagerProxy.getInstance();
  }

  // ---- sessions and jobs -----------------------------------------------------------------

  public boolean launchApp(final String packageName, final int userId) {
    return getSessionManager().launch(packageName, userId);
  }

  public static SessionManager getSessionManager() {
    return SessionManager.getInstance();
  }

  public static JobManager getJobManager() {
    return JobManager.getInstance();
  }

  public static ComponentFactory getComponentFactory() {
    return ComponentFactory.getInstance();
  }
}
