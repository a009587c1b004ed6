/*
 * Holds the clone runtime's process-wide state in static fields: the host context and package
 * provider set by attach, and the clone package and user recorded by setGuest. Guest-side clients
 * such as AccountManagerAccess read getUserId, so setGuest must run before guest service calls, or
 * those calls carry -1. Host-side methods derive the virtual users from the user directories and
 * hand installs and launches to the package and session singletons.
 */
package com.elvero.ipc;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.elvero.entity.pm.InstallOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The environment of the clone space: attached by {@link ElveRoManager#initialize}, it starts the
 * virtual services, keeps the virtual users, installs and launches clones, and knows which part
 * (host, server, guest) the current process plays.
 */
public final class AndroidEnv {

  private static final AndroidEnv INSTANCE = new AndroidEnv();

  /**
   * These fields are static although attach writes them through the instance, so every caller in
   * the process sees the last attach. volatile makes the writes visible to other threads.
   */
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
    // Each service is published under a key built from a name and its interface. The account key
    // uses IAccountManager.NAME, the same name AccountManagerAccess connects by.
    CommandProviderBase.addService(CommandProviderBase.serviceKey(StringDecryptor.decrypt("", ""), IPackageManager.class), new VirtualPackageService());
    CommandProviderBase.addService(CommandProviderBase.serviceKey(IAccountManager.NAME, IAccountManager.class), new VirtualAccountService());
    CommandProviderBase.addService(CommandProviderBase.serviceKey(StringDecryptor.decrypt("", ""), NotificationManagerInterface.class), new VirtualNotificationService());
  }

  // ---- processes -------------------------------------------------------------------------

  public static String currentProcessName() {
    final String name = Application.getProcessName();
    // Falls back to the host package when the platform gives no process name, so such a process
    // counts as the host process.
    return name != null ? name : getHostPackageName();
  }

  public boolean isHostProcess() {
    final String host = getHostPackageName();
    return host != null && host.equals(currentProcessName());
  }

  public boolean isServerProcess() {
    final String host = getHostPackageName();
    // The server process is recognised by the host package name followed by a decoded suffix.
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
    // A provider passed to attach takes precedence over the context's own package name.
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
    // Stays -1 until setGuest runs in this process.
    return guestUserId;
  }

  /** The package of the clone running in the current guest process. */
  public static String getAppPackageName() {
    return guestPackageName;
  }

  /** Installs the system-service hooks into this (guest) process: one list, in order. */
  public static void installHooks() {
    // The order is fixed: notification, account, virtual display, then the cached-service wrapper.
    // Each call creates and installs fresh hook objects.
    for (final BaseHook hook : new BaseHook[] {new NotificationManagerHook(), new AccountManagerHook(),
        new VirtualDisplayHook(), new CachedServiceWrapper()}) {
      hook.install();
    }
  }

  // ---- users and packages ----------------------------------------------------------------

  /** User 0 and every user something was installed for (its user dir exists), by id. */
  public List<UserInfo> getUsers() {
    final List<UserInfo> users = new ArrayList<>();
    // list() returns null when the directory is missing or unreadable, which leaves only user 0.
    final String[] names = VirtualDirs.usersDir().list();
    final List<Integer> ids = new ArrayList<>();
    ids.add(0);
    if (names != null) {
      for (final String name : names) {
        try {
          final int userId = Integer.parseInt(name);
          // Zero and negative names are skipped so user 0 is never added twice, and non-numeric
          // names fail parsing and are ignored. Example: directories 3, 0, x and 1 give ids 0, 3
          // and 1, which sort to 0, 1, 3.
          if (userId > 0) {
            ids.add(userId);
          }
        } catch (NumberFormatException e) {
          // not a user dir
        }
      }
    }
    Collections.sort(ids);
    for (final int userId : ids) {
      users.add(new UserInfo(userId));
    }
    return users;
  }

  /** The virtual user of any id from 0 on (an install makes its dirs), or null for a negative id. */
  public UserInfo getUserInfo(final int userId) {
    // Any non-negative id gets a new UserInfo whether or not its directory exists. -1, the value
    // outside a guest, gives null.
    return userId >= 0 ? new UserInfo(userId) : null;
  }

  public boolean isInstalled(final String packageName, final int userId) {
    return getPackageService().isPackageAvailable(packageName, userId);
  }

  /** Installs the device's copy of a package into the virtual user. */
  public TagMessage installPackage(final String packageName, final int userId) {
    final ApplicationInfo info;
    try {
      // Needs attach first, because getPackageManager returns null without a context. Flags 0 asks
      // for the plain ApplicationInfo.
      info = getPackageManager().getApplicationInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return new TagMessage().setValue("package not installed on the device: " + packageName);
    }
    // The device copy's sourceDir, the installed APK path, is installed with default options, the
    // same way installApk installs a file.
    return getPackageService().installPackage(info.sourceDir, new InstallOption(), userId);
  }

  public TagMessage installApk(final File apk, final int userId) {
    return getPackageService().installPackage(apk.getAbsolutePath(), new InstallOption(), userId);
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
