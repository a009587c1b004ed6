/*
 * Static entry point for hosting cloned app instances. initialize attaches an AndroidEnv to the
 * application context, registers a listener that forwards guest-ready events to a callback the
 * caller sets, and starts the environment. Most public operations first pass checkHostProcess,
 * which needs a finished initialize and the host process. The install paths then verify the
 * license, check the device's and the app's native ABIs, and confirm the target user exists. They
 * install only when the package is not yet present, then launch the clone and return a CloneInfo.
 * Query methods return sorted, unmodifiable lists, and license helpers turn LicenseManager
 * exceptions into ElveRoException codes.
 */
package com.elvero.ipc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.elvero.license.LicenseConfig;
import com.elvero.license.LicenseException;
import com.elvero.license.LicenseManager;
import com.elvero.sdk.CloneId;
import com.elvero.sdk.CloneInfo;
import com.elvero.sdk.CloneProcess;
import com.elvero.sdk.GuestReadyCallback;
import com.elvero.sdk.ElveRoException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

/**
 * Holds only static state shared by every caller in the process; the private constructor keeps it
 * from being instantiated.
 */
public final class ElveRoManager {

  private ElveRoManager() {
  }

  /**
   * Guards the second check in initialize, so at most one thread runs the attach/register/start
   * sequence at a time.
   */
  private static final Object initLock = new Object();

  /**
   * Volatile so that the unsynchronized fast-path reads in initialize, checkInitialized and
   * isInitialized see the value written under initLock. It becomes true only after
   * AndroidEnv.start returns without throwing.
   */
  private static volatile boolean initialized;

  /**
   * Assigned inside initialize before the environment is attached. The methods that read it later
   * (installClone, installApkToUser, applyLicense) reach it only after checkHostProcess has
   * confirmed that initialization finished.
   */
  private static Context appContext;

  /**
   * Volatile because setGuestReadyCallback may write it from any thread while guest events arrive.
   * A null value turns forwarding off.
   */
  private static volatile GuestReadyCallback guestReadyCallback;

  /**
   * Registered with AndroidEnv in initialize. Any Throwable from the user's callback is caught and
   * logged here, so a failing callback never propagates back into the environment that raised the
   * event.
   */
  private static final GuestReadyListener guestReadyListener =
      new GuestReadyListener() {
        @Override
        public void onGuestReady(final String packageName,
            final String processName, final Context context, final int userId) {
          // Read once into a local, so a concurrent setGuestReadyCallback(null) between the null
          // check and the call cannot cause a NullPointerException.
          final GuestReadyCallback callback = guestReadyCallback;
          if (callback == null) {
            return;
          }
          DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
              StringDecryptor.decrypt("", "") + packageName
                  + StringDecryptor.decrypt("", "")
                  + processName
                  + StringDecryptor.decrypt("", "")
                  + userId);
          try {
            // The callback takes its arguments in a different order from the listener: context
            // first, then package, process and user.
            callback.onGuestReady(context, packageName, processName, userId);
            DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "") + packageName
                    + StringDecryptor.decrypt("", "") + processName);
          } catch (final Throwable t) {
            DiagnosticLog.logError(
                StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "") + packageName
                    + StringDecryptor.decrypt("", "") + processName, t);
          }
        }
      };

  public static final int DEFAULT_FLAGS = 0;

  /**
   * Uses double-checked locking: the volatile fast path returns at once after success, and the
   * check inside the lock stops two racing callers from both running setup.
   */
  public static void initialize(final Context context) {
    if (initialized) {
      return;
    }
    // Checked only when not yet initialized, so passing null after a successful initialize simply
    // returns.
    if (context == null) {
      throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
    }
    synchronized (initLock) {
      if (initialized) {
        return;
      }
      // Probed before any other setup; the result is only reported in the log below.
      final boolean isHiddenApiAvailable = ReflectUtil.isHiddenApiAvailable();
      Context appCtx = context.getApplicationContext();
      // Stores the application context when one exists, so the static field holds the process-wide
      // context rather than whatever the caller passed; it falls back to the given context if
      // getApplicationContext returns null.
      appContext = appCtx != null ? appCtx : context;
      // ErrorReporter is registered and logging is set up before the environment is attached, so
      // failures during attach or start can already be logged.
      ClassInstanceFactory.register(ErrorReporter::report);
      DiagnosticLog.init(appContext);
      DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
          StringDecryptor.decrypt("", "") + appContext.getPackageName());
      DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
          StringDecryptor.decrypt("", "") + isHiddenApiAvailable + StringDecryptor.decrypt("", "") + HiddenApiBypass.class.getName()
              + StringDecryptor.decrypt("", "") + Build.VERSION.SDK_INT);
      try {
        final AndroidEnv androidEnv = AndroidEnv.getInstance();
        androidEnv.attach(appContext, new PackageNameProvider() {
          @Override
          public String getPackageName() {
            return appContext.getPackageName();
          }
        });
        androidEnv.registerGuestReadyListener(guestReadyListener);
        androidEnv.start();
        // Set only after start succeeds. If attach, register or start throws, the flag stays false
        // and a later call repeats the whole block, including the reporter registration and
        // DiagnosticLog.init.
        initialized = true;
        DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
            StringDecryptor.decrypt("", ""));
      } catch (final RuntimeException | Error e) {
        DiagnosticLog.logError(
            StringDecryptor.decrypt("", ""),
            StringDecryptor.decrypt("", ""), e);
        // Rethrown unchanged after logging, so the caller sees the original RuntimeException or
        // Error type.
        throw e;
      }
    }
  }

  /**
   * Needs the host process. Its body matches refreshLicense; checkLicense does the same
   * verification without the process check.
   */
  public static void verifyLicense() {
    checkHostProcess();
    try {
      LicenseManager.getInstance().verify();
    } catch (final LicenseException e) {
      throw toElveRoException(e);
    }
  }

  /**
   * Needs no initialization. It adds one message when the SDK level is 36 or higher and one when
   * the device reports no 64-bit ABI; an empty list means neither condition was met.
   */
  public static List<String> getCompatibilityIssues() {
    final List<String> issues = new ArrayList<String>();

    if (Build.VERSION.SDK_INT >= 36) {
      issues.add(StringDecryptor.decrypt("", "") + Build.VERSION.RELEASE + StringDecryptor.decrypt("", "") + Build.VERSION.SDK_INT + StringDecryptor.decrypt("", ""));
    }
    final String[] supported64BitAbis = Build.SUPPORTED_64_BIT_ABIS;
    if (supported64BitAbis == null || supported64BitAbis.length == 0) {
      issues.add(StringDecryptor.decrypt("", "")
      );
    }
    return Collections.unmodifiableList(issues);
  }

  /**
   * Collects one CloneInfo for each package summary of each virtual user. A null user list gives
   * an empty list, and a null summary list for one user just skips that user. A record without
   * ApplicationInfo yields a null APK path.
   */
  public static List<CloneInfo> getClones() {
    checkHostProcess();
    try {
      final List<CloneInfo> clones = new ArrayList<CloneInfo>();
      final List<UserInfo> users = AndroidEnv.getInstance().getUsers();
      if (users == null) {
        return Collections.emptyList();
      }
      for (final UserInfo user : users) {
        final List<CloneRecord> records =
            AndroidEnv.getPackageService().getPackageSummaries(user.userId);
        if (records == null) {
          continue;
        }
        for (final CloneRecord record : records) {
          final ApplicationInfo appInfo = record.getApplicationInfo();
          final String apkPath = appInfo == null ? null : appInfo.sourceDir;
          clones.add(new CloneInfo(new CloneId(record.packageName, user.userId), apkPath));
        }
      }
      // Sorts by package name, then by userId. For example ("b",0), ("a",10), ("a",0) becomes
      // ("a",0), ("a",10), ("b",0).
      Collections.sort(clones, new Comparator<CloneInfo>() {
        @Override
        public int compare(final CloneInfo left, final CloneInfo right) {
          int nameCompare = left.getPackageName().compareTo(right.getPackageName());
          if (nameCompare != 0) {
            return nameCompare;
          }
          return Integer.compare(left.getUserId(), right.getUserId());
        }
      });
      return Collections.unmodifiableList(clones);
    } catch (final RuntimeException e) {
      throw new ElveRoException(
          ElveRoException.Code.QUERY_FAILED,
          StringDecryptor.decrypt("", ""), e);
    }
  }

  /**
   * Builds on getClones and asks the session manager for each clone's session. Clones with no
   * session or no process list are skipped, so stopped clones contribute nothing.
   */
  public static List<CloneProcess> getCloneProcesses() {
    checkHostProcess();
    try {
      final List<CloneProcess> processes = new ArrayList<CloneProcess>();
      for (final CloneInfo clone : getClones()) {
        SessionInfo session;
        session = AndroidEnv.getSessionManager()
            .getSession(clone.getPackageName(), clone.getUserId());
        if (session == null) {
          continue;
        }
        final List<ActivityManager.RunningAppProcessInfo> running = session.processes;
        if (running == null) {
          continue;
        }
        for (final ActivityManager.RunningAppProcessInfo info : running) {
          processes.add(new CloneProcess(
              clone.getId(), info.processName, info.pid, info.uid, info.importance));
        }
      }
      // Sorts by package, then user, then process name, so the processes of one clone stay
      // adjacent and in a stable order.
      Collections.sort(processes, new Comparator<CloneProcess>() {
        @Override
        public int compare(final CloneProcess left, final CloneProcess right) {
          int nameCompare = left.getPackageName().compareTo(right.getPackageName());
          if (nameCompare != 0) {
            return nameCompare;
          }
          int userCompare = Integer.compare(left.getUserId(), right.getUserId());
          if (userCompare != 0) {
            return userCompare;
          }
          return left.getProcessName().compareTo(right.getProcessName());
        }
      });
      return Collections.unmodifiableList(processes);
    } catch (final RemoteException | RuntimeException e) {
      throw new ElveRoException(
          ElveRoException.Code.QUERY_FAILED,
          StringDecryptor.decrypt("", ""), e);
    }
  }

  /**
   * Needs no initialization. It joins manufacturer, model, version tag, release, SDK level and
   * every supported ABI into one string.
   */
  public static String getDeviceInfo() {
    return Build.MANUFACTURER + " " + Build.MODEL
        + StringDecryptor.decrypt("", "")
        + BuildVersionCheck.getVersionTag()
        + StringDecryptor.decrypt("", "")
        + Build.VERSION.RELEASE
        + StringDecryptor.decrypt("", "")
        + Build.VERSION.SDK_INT
        + StringDecryptor.decrypt("", "")
        + TextUtils.join(StringDecryptor.decrypt("", ""), Build.SUPPORTED_ABIS);
  }

  public static File getLogDir() {
    return DiagnosticLog.getLogDir();
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static boolean isLicensed() {
    return LicenseManager.getInstance().isAuthorized();
  }

  /**
   * Returns LicenseManager's configured state as reported by isConfigured.
   */
  public static boolean isTrialActive() {
    return LicenseManager.getInstance().isConfigured();
  }

  /**
   * Asks for a fresh nonce on every call. Any Throwable yields an empty string, so callers must
   * treat an empty result as failure.
   */
  public static String getLicenseId() {
    try {
      return LicenseManager.newManifestNonce();
    } catch (final Throwable t) {
      return "";
    }
  }

  /**
   * Calls checkInitialized first, so NOT_INITIALIZED is reported before WRONG_PROCESS and
   * AndroidEnv is never queried before setup.
   */
  private static void checkHostProcess() {
    checkInitialized();
    if (!AndroidEnv.getInstance().isHostProcess()) {
      throw new ElveRoException(
          ElveRoException.Code.WRONG_PROCESS,
          StringDecryptor.decrypt("", ""));
    }
  }

  private static void checkInitialized() {
    if (!initialized) {
      throw new ElveRoException(
          ElveRoException.Code.NOT_INITIALIZED,
          StringDecryptor.decrypt("", ""));
    }
  }

  /**
   * Has no process check of its own; the install paths call it after checkHostProcess has already
   * passed.
   */
  private static void checkLicense() {
    try {
      LicenseManager.getInstance().verify();
    } catch (final LicenseException e) {
      throw toElveRoException(e);
    }
  }

  /**
   * Passes only when the device advertises at least one 64-bit ABI and the current process is
   * itself 64-bit. A 64-bit device running this app in a 32-bit process therefore fails.
   */
  private static void checkSupportedAbi() {
    final String[] supported64BitAbis = Build.SUPPORTED_64_BIT_ABIS;
    final boolean hasSupportedAbis = supported64BitAbis != null && supported64BitAbis.length > 0;
    final boolean runningOn64BitHost = android.os.Process.is64Bit();
    if (!hasSupportedAbis || !runningOn64BitHost) {
      throw new ElveRoException(
          ElveRoException.Code.UNSUPPORTED_DEVICE_ABI,
          StringDecryptor.decrypt("", ""));
    }
  }

  public static void refreshLicense() {
    checkHostProcess();
    try {
      LicenseManager.getInstance().verify();
    } catch (final LicenseException e) {
      throw toElveRoException(e);
    }
  }

  /**
   * Needs no initialization and returns DiagnosticLog.hasNoMarker directly. Its setter, by
   * contrast, requires the host process.
   */
  public static boolean isLogCollectionEnabled(final Context context) {
    return DiagnosticLog.hasNoMarker(context);
  }

  public static CloneInfo installClone(final String packageName) {
    return installClone(packageName, 0);
  }

  /**
   * Reads from AndroidEnv's package service rather than the system PackageManager, so the path is
   * the one the virtual environment reports. A null ApplicationInfo gives a null path.
   */
  private static CloneInfo queryCloneInfo(final String packageName, final int userId) {
    final ApplicationInfo appInfo = AndroidEnv.getPackageService()
        .getApplicationInfo(
            packageName, PackageManager.GET_META_DATA, userId);
    return new CloneInfo(
        new CloneId(packageName, userId),
        appInfo == null ? null : appInfo.sourceDir);
  }

  /**
   * A false return from launchApp becomes LAUNCH_FAILED; the second log entry is written only
   * after a successful launch.
   */
  private static void launchClone(final String packageName, final int userId) {
    DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", "") + userId);
    final boolean launched = AndroidEnv.getInstance().launchApp(packageName, userId);
    if (!launched) {
      throw new ElveRoException(
          ElveRoException.Code.LAUNCH_FAILED,
          StringDecryptor.decrypt("", "") + packageName);
    }
    DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", "") + userId);
  }

  /**
   * result[0] records that any native library entry was seen, and result[1] that a supported one
   * was seen. Only libraries with no supported variant fail, so an APK without native code passes.
   */
  private static void checkApkAbi(final File apk) {
    final boolean[] result = new boolean[2];
    scanApkAbis(apk, result);
    final boolean hasLib = result[0];
    final boolean hasSupported = result[1];
    if (hasLib && !hasSupported) {
      throw new ElveRoException(
          ElveRoException.Code.UNSUPPORTED_APP_ABI,
          StringDecryptor.decrypt("", ""));
    }
  }

  /**
   * Rejects a null package name and one made only of whitespace, as well as negative user ids;
   * userId 0 is valid.
   */
  private static void validateArgs(final String packageName, final int userId) {
    if (packageName == null || packageName.trim().isEmpty()) {
      throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
    }
    if (userId < 0) {
      throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
    }
  }

  /**
   * Logs the request, then stops the session. A RuntimeException from the session manager becomes
   * STOP_FAILED, carrying the package and user.
   */
  public static void stopClone(final String packageName, final int userId) {
    checkHostProcess();
    validateArgs(packageName, userId);
    DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", "") + userId);
    try {
      AndroidEnv.getSessionManager().stopSession(packageName, userId);
      DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
          StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", "") + userId);
    } catch (final RuntimeException e) {
      throw new ElveRoException(
          ElveRoException.Code.STOP_FAILED,
          StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", "") + userId, e
      );
    }
  }

  /**
   * Needs no initialization and may be set before or after initialize. Passing null stops
   * forwarding.
   */
  public static void setGuestReadyCallback(final GuestReadyCallback callback) {
    guestReadyCallback = callback;
  }

  /**
   * When getLicenseCode returns an empty string, because the URL is unset or the lookup threw,
   * nothing is configured and the method returns silently. The package name serves as the license
   * key, and deriveDeviceKey supplies the signing key.
   */
  public static void applyLicense(final String productId) {
    checkInitialized();
    checkHostProcess();
    final String serverUrl = getLicenseCode();
    if (!serverUrl.isEmpty()) {
      final String appId = appContext.getPackageName();
      final LicenseConfig config = LicenseConfig.builder()
          .setServerUrl(serverUrl)
          .setProductId(productId)
          .setLicenseKey(appId)
          .setSigningKey(deriveDeviceKey(appContext, appId))
          .build();
      LicenseManager.getInstance().configure(config);
      if (AndroidEnv.getInstance().isHostProcess()) {
        LicenseManager.getInstance().verifyInBackground();
      }
    }
  }

  /**
   * Maps both a null URL and any Throwable to an empty string, which applyLicense treats as "not
   * configured".
   */
  public static String getLicenseCode() {
    try {
      final String code = LicenseManager.serverBaseUrl();
      return code != null ? code : "";
    } catch (final Throwable t) {
      return "";
    }
  }

  /**
   * Returns null for any null argument and for any Throwable during verification, so null stands
   * for both bad input and failed verification.
   */
  public static String[] resolveLicense(
      final String manifest, final String nonce, final String signature) {
    if (manifest == null || nonce == null || signature == null) {
      return null;
    }
    try {
      return LicenseManager.verifyManifest(manifest, nonce, signature);
    } catch (final Throwable t) {
      return null;
    }
  }

  public static boolean setLogCollectionEnabled(final Context context, final boolean enabled) {
    checkHostProcess();
    return DiagnosticLog.setEnabled(context, enabled);
  }

  /**
   * Validates the arguments and checks the license before the package lookup, so bad input fails
   * without touching PackageManager. The steps run in a fixed order: device ABI, app ABI across
   * the base and split APKs, user existence, install if absent, launch, then query. Calling it
   * again for an installed clone skips installation and only relaunches.
   */
  public static CloneInfo installClone(final String packageName, final int userId) {
    checkHostProcess();
    validateArgs(packageName, userId);
    checkLicense();
    DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", "") + userId + StringDecryptor.decrypt("", ""));
    ApplicationInfo appInfo;
    try {
      // Looks the package up in the real system PackageManager, so the app must be installed on
      // the device itself. NameNotFoundException becomes PACKAGE_NOT_FOUND.
      appInfo = appContext.getPackageManager().getApplicationInfo(packageName, 0);
    } catch (final PackageManager.NameNotFoundException e) {
      throw new ElveRoException(
          ElveRoException.Code.PACKAGE_NOT_FOUND,
          StringDecryptor.decrypt("", "") + packageName,
          e);
    }
    checkSupportedAbi();
    checkApplicationAbi(appInfo);
    checkUserInstalled(userId);
    final AndroidEnv androidEnv = AndroidEnv.getInstance();
    if (!androidEnv.isInstalled(packageName, userId)) {
      checkInstallResult(androidEnv.installPackage(packageName, userId), packageName);
    }
    launchClone(packageName, userId);
    final CloneInfo info = queryCloneInfo(packageName, userId);
    DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", "") + userId);
    return info;
  }

  public static CloneInfo installApk(final File apk) {
    return installApkToUser(apk, 0);
  }

  /**
   * The package name comes from parsing the archive instead of from the caller. The file check
   * runs before the userId check, and a null apk appears as "null" in the message.
   */
  public static CloneInfo installApkToUser(final File apk, final int userId) {
    checkHostProcess();
    if (apk == null || !apk.isFile()) {
      throw new ElveRoException(
          ElveRoException.Code.INVALID_APK,
          StringDecryptor.decrypt("", "") + apk);
    }
    if (userId < 0) {
      throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
    }
    checkLicense();
    DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", "") + apk.getAbsolutePath()
            + StringDecryptor.decrypt("", "") + userId + StringDecryptor.decrypt("", ""));
    checkSupportedAbi();
    final PackageInfo pkgInfo =
        appContext.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
    if (pkgInfo == null || pkgInfo.packageName == null) {
      throw new ElveRoException(
          ElveRoException.Code.INVALID_APK,
          StringDecryptor.decrypt("", "") + apk);
    }
    // Only single APKs are accepted; the message names the first split found.
    if (pkgInfo.applicationInfo != null && pkgInfo.applicationInfo.splitNames != null
        && pkgInfo.applicationInfo.splitNames.length > 0) {
      throw new ElveRoException(
          ElveRoException.Code.SPLIT_APK_UNSUPPORTED,
          StringDecryptor.decrypt("", "") + pkgInfo.applicationInfo.splitNames[0]
              + StringDecryptor.decrypt("", ""));
    }
    // Scans just this one file, whereas checkApplicationAbi also scans split directories.
    checkApkAbi(apk);
    final String packageName = pkgInfo.packageName;
    checkUserInstalled(userId);
    final AndroidEnv androidEnv = AndroidEnv.getInstance();
    if (!androidEnv.isInstalled(packageName, userId)) {
      checkInstallResult(androidEnv.installApk(apk, userId), packageName);
    }
    launchClone(packageName, userId);
    final CloneInfo info = queryCloneInfo(packageName, userId);
    DiagnosticLog.logEvent(StringDecryptor.decrypt("", ""),
        StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", "") + userId);
    return info;
  }

  /**
   * Rejects a null id before any process or initialization check, then delegates with the id's
   * package and user.
   */
  public static void stopCloneById(final CloneId id) {
    if (id == null) {
      throw new IllegalArgumentException(StringDecryptor.decrypt("", ""));
    }
    stopClone(id.getPackageName(), id.getUserId());
  }

  /**
   * Searches getUsers first and calls getUserInfo only on a miss. For example, with users [0] and
   * userId 10, the call passes if getUserInfo(10) is non-null. A missing user is reported as
   * INSTALL_FAILED.
   */
  private static void checkUserInstalled(final int userId) {
    final List<UserInfo> users = AndroidEnv.getInstance().getUsers();
    boolean found = false;
    if (users != null) {
      for (final UserInfo user : users) {
        if (user.userId == userId) {
          found = true;
          break;
        }
      }
    }
    if (!found && AndroidEnv.getInstance().getUserInfo(userId) == null) {
      throw new ElveRoException(
          ElveRoException.Code.INSTALL_FAILED,
          StringDecryptor.decrypt("", "") + userId);
    }
  }

  /**
   * Scans the base and all split APKs into one shared array, so native libraries in one split and
   * a supported variant in another still pass. Null paths are skipped.
   */
  private static void checkApplicationAbi(final ApplicationInfo info) {
    final boolean[] result = new boolean[2];
    if (info.sourceDir != null) {
      scanApkAbis(new File(info.sourceDir), result);
    }
    if (info.splitSourceDirs != null) {
      for (final String split : info.splitSourceDirs) {
        if (split != null) {
          scanApkAbis(new File(split), result);
        }
      }
    }
    final boolean hasLib = result[0];
    final boolean hasSupported = result[1];
    if (hasLib && !hasSupported) {
      throw new ElveRoException(
          ElveRoException.Code.UNSUPPORTED_APP_ABI,
          StringDecryptor.decrypt("", ""));
    }
  }

  // Sets flags in result and never clears them, so several APKs can be scanned into one array.
  private static void scanApkAbis(final File file, final boolean[] result) {
    // Any exception while opening or reading the zip, including for an installed app's source
    // directory, becomes INVALID_APK. An entry that matches the first prefix/suffix pair counts as
    // a native library, and the narrower prefix check marks it as supported.
    try (ZipFile zip = new ZipFile(file)) {
      final Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        final ZipEntry entry = entries.nextElement();
        final String name = entry.getName();
        if (name.startsWith(StringDecryptor.decrypt("", "")) && name.endsWith(StringDecryptor.decrypt("", ""))) {
          result[0] = true;
          if (name.startsWith(StringDecryptor.decrypt("", ""))) {
            result[1] = true;
          }
        }
      }
    } catch (final Exception e) {
      throw new ElveRoException(
          ElveRoException.Code.INVALID_APK,
          StringDecryptor.decrypt("", "") + file, e);
    }
  }

  /**
   * Fails when the result is null or isDefault is false. The reason is the result's value, or
   * fixed text when there is no result.
   */
  private static void checkInstallResult(final TagMessage result, final String packageName) {
    if (result == null || !result.isDefault) {
      final String reason = result == null ? StringDecryptor.decrypt("", "") : result.value;
      throw new ElveRoException(
          ElveRoException.Code.INSTALL_FAILED,
          StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", "") + reason);
    }
  }

  /**
   * Maps NETWORK and CONFIGURATION to their own codes and every other reason to LICENSE_DENIED,
   * keeping the original message and cause.
   */
  private static ElveRoException toElveRoException(final LicenseException e) {
    final ElveRoException.Code code;
    switch (e.getReason()) {
      case NETWORK:
        code = ElveRoException.Code.LICENSE_NETWORK;
        break;
      case CONFIGURATION:
        code = ElveRoException.Code.LICENSE_NOT_CONFIGURED;
        break;
      default:
        code = ElveRoException.Code.LICENSE_DENIED;
        break;
    }
    return new ElveRoException(code, e.getMessage(), e);
  }

  /**
   * Falls back to an empty string when the secure setting is null, then derives the key through
   * LicenseManager. A null or empty result, or any Throwable, yields a fixed default, so callers
   * always receive a non-null key.
   */
  private static String deriveDeviceKey(final Context context, final String packageName) {
    try {
      final String androidId = Settings.Secure.getString(
          context.getContentResolver(), StringDecryptor.decrypt("", ""));
      final String material = androidId == null ? "" : androidId;
      final String salt = LicenseManager.deriveDeviceId(material, packageName);

      if (salt != null && !salt.isEmpty()) {
        return salt;
      }
    } catch (final Throwable t) {
      // Fall through to the static default; never fail callers on key derivation.
    }

    return StringDecryptor.decrypt("", "");
  }
}
