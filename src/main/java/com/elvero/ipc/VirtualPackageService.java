/*
 * Keeps a per-user registry of APKs installed into the virtual dirs and answers
 * PackageManager-style queries over it. installPackage copies an APK into the user's package dir,
 * extracts its native libraries and writes a state file; load then parses that copy and put files
 * it in users. The constructor runs load on every entry of each user's app dir, so the copies on
 * disk are the lasting record and users is rebuilt from them at each start. Queries go through
 * find, findVisible or visible, which drop hidden installs unless MATCH_UNINSTALLED_PACKAGES is
 * set. Every info handed out is a fresh copy trimmed by the query flags, and each query or change
 * holds the service's lock while it touches users.
 */
package com.elvero.ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Parcel;
import android.os.PatternMatcher;

import com.elvero.entity.pm.InstallOption;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The virtual package service: installs APKs into per-user virtual dirs ({@link VirtualDirs}),
 * parses them with the host's PackageManager, keeps them across restarts (the installed copies
 * and a small state file are reloaded by the constructor) and answers the queries over them.
 */
public final class VirtualPackageService extends IPackageManager.Stub {

  /**
   * Namespace of the android: attributes read from the compiled manifest; a lookup returns null
   * when the element lacks the attribute.
   */
  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  private static final String MANIFEST = "AndroidManifest.xml";
  /**
   * Properties file beside base.apk holding the first install time and the hidden and suspended
   * flags; load falls back to defaults when it is missing.
   */
  private static final String STATE_FILE = "state";
  private static final String KEY_FIRST_INSTALL = "firstInstallTime";
  private static final String KEY_HIDDEN = "hidden";
  private static final String KEY_SUSPENDED = "suspended";

  /**
   * Used by load, so the stored PackageInfo carries components, meta-data, permissions,
   * configurations, instrumentation and shared library files; packageInfo later strips whatever a
   * query's flags don't ask for.
   */
  private static final int PARSE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
      | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA
      | PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS
      | PackageManager.GET_INSTRUMENTATION | PackageManager.GET_SHARED_LIBRARY_FILES;
  /**
   * Read by load in a second parse of the same APK; its signatures and signingInfo are copied onto
   * the main parse result.
   */
  private static final int SIGNATURE_FLAGS =
      PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

  /** Component kinds, as indexes into {@link Installed#filters}. */
  private static final int ACTIVITY = 0;
  private static final int SERVICE = 1;
  /**
   * readIntentFilters creates one map for each kind from ACTIVITY up to RECEIVER, so RECEIVER must
   * stay the highest of the three indexes.
   */
  private static final int RECEIVER = 2;

  /** One package installed for one user. */
  private static final class Installed {
    /**
     * The parsed package, with paths and uid rewritten by load; callers only ever get copies of
     * it.
     */
    PackageInfo info;
    /** Intent filters by component class name, per kind. */
    final List<Map<String, List<IntentFilter>>> filters = new ArrayList<>();
    /**
     * Kept across reinstalls: installPackage carries it over from the previous install, and load
     * uses the APK's modification time when the state file lacks it.
     */
    long firstInstallTime;
    /**
     * Set by setApplicationHidden or read back by load; hidden installs are skipped by findVisible
     * and visible unless the query sets MATCH_UNINSTALLED_PACKAGES.
     */
    boolean hidden;
    /**
     * Set by setPackageSuspended or read back by load; applicationInfo then adds FLAG_SUSPENDED to
     * every copy it makes.
     */
    boolean suspended;
  }

  /** userId → package name → install, names sorted. */
  private final Map<Integer, TreeMap<String, Installed>> users = new HashMap<>();

  /**
   * Each dir under usersDir with a numeric name is a user id, and each entry of that user's app
   * dir is taken as a package name and handed to load.
   */
  public VirtualPackageService() {
    final File[] userDirs = VirtualDirs.usersDir().listFiles();
    // listFiles gives null when the users dir does not exist yet, as before the first install, and
    // the service then starts empty.
    if (userDirs == null) {
      return;
    }
    for (final File userDir : userDirs) {
      final int userId;
      try {
        // Names that are not decimal integers are not user dirs and are skipped.
        userId = Integer.parseInt(userDir.getName());
      } catch (NumberFormatException e) {
        continue;
      }
      final File[] apps = VirtualDirs.appsDir(userId).listFiles();
      if (apps == null) {
        continue;
      }
      for (final File app : apps) {
        final Installed installed = load(app.getName(), userId);
        if (installed != null) {
          put(userId, installed);
        } else {
          ErrorReporter.warn(VirtualPackageService.class.getSimpleName(),
              "cannot reload " + app);
        }
      }
    }
  }

  // ---- install and remove --------------------------------------------------------------------

  @Override
  public TagMessage installPackage(final String packagePath, final InstallOption option,
      final int userId) {
    // Every failure returns this result with a message set through setValue; on success it is
    // returned untouched.
    final TagMessage result = new TagMessage();
    // Refused before any file is touched, since userDir would otherwise build a dir from the
    // negative number.
    if (userId < 0) {
      return result.setValue("invalid user " + userId);
    }
    final String path;
    try {
      // An IllegalArgumentException from normalizePath becomes the result message, so a rejected
      // path never reaches the file checks.
      path = ByteChecks.normalizePath(packagePath, "APK path");
    } catch (IllegalArgumentException e) {
      return result.setValue(e.getMessage());
    }
    if (!new File(path).isFile()) {
      return result.setValue("no APK file at " + path);
    }
    // This first parse, with no flags, only learns the package name, which picks the target dir
    // before anything is copied.
    final PackageInfo archive = AndroidEnv.getPackageManager().getPackageArchiveInfo(path, 0);
    if (archive == null) {
      // When parsing fails, splitName reads the manifest's split attribute to word the message: an
      // APK declaring a split gets the base-APK hint, anything else is reported as not valid.
      final String split = splitName(path);
      return result.setValue(split != null
          ? "split APK " + split + " cannot be installed without its base APK: " + path
          : "not a valid APK: " + path);
    }
    final String packageName = archive.packageName;
    synchronized (this) {
      // Looked up before the copy replaces anything, so that a reinstall can keep the first
      // install time.
      final Installed previous = find(packageName, userId);
      final File packageDir = VirtualDirs.packageDir(packageName, userId);
      try {
        final File apk = new File(packageDir, VirtualDirs.BASE_APK);
        // The APK is written to base.apk.tmp and renamed over base.apk only after a full copy, so
        // a failed copy leaves the previous base.apk as it was.
        final File temp = new File(packageDir, VirtualDirs.BASE_APK + ".tmp");
        mkdirs(packageDir);
        try (InputStream in = new FileInputStream(path)) {
          copy(in, temp);
        }
        if (!temp.renameTo(apk)) {
          throw new IOException("cannot rename " + temp + " to " + apk);
        }
        // Libraries are read from the installed copy and go to the package's lib dir, which every
        // user of the package shares.
        extractLibraries(apk, VirtualDirs.libDir(packageName));
        mkdirs(VirtualDirs.dataDir(packageName, userId));
        mkdirs(VirtualDirs.protectedDataDir(packageName, userId));
        // A fresh state: firstInstallTime comes from the previous install if there was one, while
        // hidden and suspended start false, so a reinstall clears both.
        final Installed state = new Installed();
        state.firstInstallTime =
            previous != null ? previous.firstInstallTime : System.currentTimeMillis();
        // Written before load so that load reads these values back into the new entry.
        writeState(packageDir, state);
      } catch (IOException e) {
        ErrorReporter.error(VirtualPackageService.class.getSimpleName(), path, e);
        return result.setValue("cannot copy " + path + ": " + e.getMessage());
      }
      // load parses the copy again with PARSE_FLAGS and fills the intent filters; if it fails,
      // users keeps whatever entry it had for this package.
      final Installed installed = load(packageName, userId);
      if (installed == null) {
        return result.setValue("cannot parse the installed copy of " + path);
      }
      // Replaces any earlier entry of the same package for this user.
      put(userId, installed);
    }
    return result;
  }

  /**
   * Removes the package from every user that has it, together with that user's package, data and
   * protected dirs.
   */
  @Override
  public synchronized void deletePackage(final String packageName) {
    for (final Map.Entry<Integer, TreeMap<String, Installed>> user : users.entrySet()) {
      if (user.getValue().remove(packageName) != null) {
        final int userId = user.getKey();
        deleteRecursively(VirtualDirs.packageDir(packageName, userId));
        deleteRecursively(VirtualDirs.dataDir(packageName, userId));
        deleteRecursively(VirtualDirs.protectedDataDir(packageName, userId));
      }
    }
    // The lib dir belongs to the package rather than to a user, so it is deleted once, after the
    // loop, even when no user had the package.
    deleteRecursively(VirtualDirs.libDir(packageName));
  }

  @Override
  public synchronized void clearApplicationData(final String packageName, final int userId) {
    // Only an installed package is cleared; each dir is deleted and then recreated empty, so the
    // clone still finds its data dirs afterwards.
    if (find(packageName, userId) != null) {
      for (final File dir : new File[] {VirtualDirs.dataDir(packageName, userId),
          VirtualDirs.protectedDataDir(packageName, userId)}) {
        deleteRecursively(dir);
        dir.mkdirs();
      }
    }
  }

  /** Frees storage by deleting the clones' cache dirs. */
  @Override
  public synchronized void freeStorage(final int freeStorageSize) {
    // Covers every user and every install, hidden ones too, deleting only the cache dir inside
    // each data dir.
    for (final Map.Entry<Integer, TreeMap<String, Installed>> user : users.entrySet()) {
      for (final String packageName : user.getValue().keySet()) {
        deleteRecursively(new File(VirtualDirs.dataDir(packageName, user.getKey()), "cache"));
      }
    }
  }

  /**
   * The flag is written to the state file at once so it survives a restart; a package not
   * installed for the user is ignored.
   */
  @Override
  public synchronized void setPackageSuspended(final String packageName, final int userId) {
    final Installed installed = find(packageName, userId);
    if (installed != null) {
      installed.suspended = true;
      saveState(packageName, userId, installed);
    }
  }

  /**
   * A hidden install stays in users and on disk, but most queries stop returning it; the flag is
   * saved like the suspended one.
   */
  @Override
  public synchronized void setApplicationHidden(final String packageName, final int userId) {
    final Installed installed = find(packageName, userId);
    if (installed != null) {
      installed.hidden = true;
      saveState(packageName, userId, installed);
    }
  }

  // ---- packages ------------------------------------------------------------------------------

  @Override
  public synchronized boolean isPackageAvailable(final String packageName, final int userId) {
    // No flags are passed here, so a hidden install always counts as unavailable.
    final Installed installed = find(packageName, userId);
    return installed != null && !installed.hidden;
  }

  /**
   * Lists every install of the user in package-name order, hidden ones included, each with a
   * flag-0 ApplicationInfo and so without meta-data.
   */
  @Override
  public synchronized List<CloneRecord> getPackageList(final int userId) {
    final List<CloneRecord> records = new ArrayList<>();
    final TreeMap<String, Installed> installs = users.get(userId);
    if (installs != null) {
      for (final Installed installed : installs.values()) {
        records.add(new CloneRecord(installed.info.packageName, applicationInfo(installed, 0)));
      }
    }
    return records;
  }

  @Override
  public synchronized String[] getPackageNames(final int userId, final int callingUid) {
    final List<String> names = new ArrayList<>();
    for (final Installed installed : visible(userId, 0)) {
      // load gives every install the host uid, so this returns all visible packages of the user
      // when callingUid is the host uid and none otherwise.
      if (installed.info.applicationInfo.uid == callingUid) {
        names.add(installed.info.packageName);
      }
    }
    return names.toArray(new String[0]);
  }

  @Override
  public synchronized PackageInfo getPackageInfo(final String packageName, final int flag,
      final int userId) {
    // findVisible drops a hidden package unless flag has MATCH_UNINSTALLED_PACKAGES; packageInfo
    // then copies it and trims it by flag.
    final Installed installed = findVisible(packageName, flag, userId);
    return installed == null ? null : packageInfo(installed, flag);
  }

  @Override
  public synchronized ApplicationInfo getApplicationInfo(final String packageName,
      final int flag, final int userId) {
    final Installed installed = findVisible(packageName, flag, userId);
    return installed == null ? null : applicationInfo(installed, flag);
  }

  /**
   * In package-name order, since the user's installs sit in a TreeMap.
   */
  @Override
  public synchronized List<PackageInfo> getInstalledPackages(final int flag, final int userId) {
    final List<PackageInfo> list = new ArrayList<>();
    for (final Installed installed : visible(userId, flag)) {
      list.add(packageInfo(installed, flag));
    }
    return list;
  }

  @Override
  public synchronized List<ApplicationInfo> getInstalledApplications(final int flag,
      final int userId) {
    final List<ApplicationInfo> list = new ArrayList<>();
    for (final Installed installed : visible(userId, flag)) {
      list.add(applicationInfo(installed, flag));
    }
    return list;
  }

  // ---- components ----------------------------------------------------------------------------

  @Override
  public synchronized ActivityInfo getActivityInfo(final ComponentName componentName,
      final int flag, final int userId) {
    // The cast holds because components returns the activities array for ACTIVITY and copy keeps
    // each entry's runtime type.
    return (ActivityInfo) component(componentName, ACTIVITY, flag, userId);
  }

  @Override
  public synchronized ActivityInfo getReceiverInfo(final ComponentName componentName,
      final int flag, final int userId) {
    return (ActivityInfo) component(componentName, RECEIVER, flag, userId);
  }

  @Override
  public synchronized ServiceInfo getServiceInfo(final ComponentName componentName,
      final int flag, final int userId) {
    return (ServiceInfo) component(componentName, SERVICE, flag, userId);
  }

  @Override
  public synchronized ProviderInfo getProviderInfo(final ComponentName name, final int flag,
      final int userId) {
    // components knows no provider kind, so providers are searched here by their fully qualified
    // class name.
    final Installed installed =
        name == null ? null : findVisible(name.getPackageName(), flag, userId);
    if (installed != null && installed.info.providers != null) {
      for (final ProviderInfo provider : installed.info.providers) {
        if (provider.name.equals(name.getClassName())) {
          return (ProviderInfo) copy(provider, installed, flag);
        }
      }
    }
    return null;
  }

  @Override
  public synchronized ProviderInfo getProviderInfo(final String authority, final int flag,
      final int userId) {
    // No uid filter applies; when several providers claim the authority, the one from the first
    // package by name wins.
    final List<ProviderInfo> providers = providers(authority, flag, null, userId);
    return providers.isEmpty() ? null : providers.get(0);
  }

  @Override
  public synchronized List<ProviderInfo> queryContentProviders(final String queryAuthority,
      final int flag, final int uid, final int userId) {
    // A null authority returns every provider; the uid keeps only packages with that uid, and
    // since load gives each install the host uid, any other uid yields an empty list.
    return providers(queryAuthority, flag, uid, userId);
  }

  // ---- intents -------------------------------------------------------------------------------

  @Override
  public synchronized List<ResolveInfo> queryIntentActivities(final Intent intent,
      final int flag, final String resolvedType, final int userId) {
    return query(ACTIVITY, intent, flag, resolvedType, userId);
  }

  @Override
  public synchronized List<ResolveInfo> queryBroadcastReceivers(final Intent intent,
      final int flag, final String resolvedType, final int userId) {
    return query(RECEIVER, intent, flag, resolvedType, userId);
  }

  @Override
  public synchronized List<ResolveInfo> queryIntentServices(final Intent service, final int flag,
      final int userId) {
    // No resolved type is passed, so query falls back to the intent's own type.
    return query(SERVICE, service, flag, null, userId);
  }

  @Override
  public synchronized ResolveInfo resolveActivity(final Intent intent, final int flag,
      final String resolvedType, final int userId) {
    // The first entry after query's priority sort, or null when nothing matches.
    return first(query(ACTIVITY, intent, flag, resolvedType, userId));
  }

  @Override
  public synchronized ResolveInfo resolveIntent(final Intent intent, final String resolvedType,
      final int flag, final int userId) {
    return first(query(ACTIVITY, intent, flag, resolvedType, userId));
  }

  @Override
  public synchronized ResolveInfo resolveService(final Intent service, final int flag,
      final String resolvedType, final int userId) {
    return first(query(SERVICE, service, flag, resolvedType, userId));
  }

  // ---- queries over the installs -------------------------------------------------------------

  private Installed find(final String packageName, final int userId) {
    final TreeMap<String, Installed> installs = users.get(userId);
    // A null package name gives null here rather than reaching TreeMap.get, which throws on a null
    // key under natural ordering.
    return installs == null || packageName == null ? null : installs.get(packageName);
  }

  /** Hidden packages count as not installed unless the query asks for uninstalled ones too. */
  private Installed findVisible(final String packageName, final int flag, final int userId) {
    final Installed installed = find(packageName, userId);
    return installed == null || (installed.hidden && !matchesUninstalled(flag)) ? null : installed;
  }

  private List<Installed> visible(final int userId, final int flag) {
    final List<Installed> list = new ArrayList<>();
    final TreeMap<String, Installed> installs = users.get(userId);
    if (installs != null) {
      for (final Installed installed : installs.values()) {
        if (!installed.hidden || matchesUninstalled(flag)) {
          list.add(installed);
        }
      }
    }
    return list;
  }

  private static boolean matchesUninstalled(final int flag) {
    return (flag & PackageManager.MATCH_UNINSTALLED_PACKAGES) != 0;
  }

  private void put(final int userId, final Installed installed) {
    TreeMap<String, Installed> installs = users.get(userId);
    if (installs == null) {
      installs = new TreeMap<>();
      users.put(userId, installs);
    }
    // Keyed by the parsed package name, which load has checked against the package dir's name.
    installs.put(installed.info.packageName, installed);
  }

  private ComponentInfo component(final ComponentName name, final int kind, final int flag,
      final int userId) {
    // A null ComponentName finds nothing; otherwise the class name must equal the fully qualified
    // name from the parse.
    final Installed installed =
        name == null ? null : findVisible(name.getPackageName(), flag, userId);
    if (installed != null) {
      for (final ComponentInfo info : components(installed.info, kind)) {
        if (info.name.equals(name.getClassName())) {
          return copy(info, installed, flag);
        }
      }
    }
    return null;
  }

  private static ComponentInfo[] components(final PackageInfo info, final int kind) {
    final ComponentInfo[] components =
        kind == ACTIVITY ? info.activities : kind == SERVICE ? info.services : info.receivers;
    // An absent array becomes an empty one so callers can loop without a null check.
    return components == null ? new ComponentInfo[0] : components;
  }

  private List<ProviderInfo> providers(final String authority, final int flag, final Integer uid,
      final int userId) {
    final List<ProviderInfo> list = new ArrayList<>();
    for (final Installed installed : visible(userId, flag)) {
      // uid is boxed so that null means no uid filter; the comparison unboxes it.
      if (installed.info.providers == null
          || (uid != null && installed.info.applicationInfo.uid != uid)) {
        continue;
      }
      for (final ProviderInfo provider : installed.info.providers) {
        // provider.authority may list several authorities split by ';'; for example
        // "a.files;a.docs" matches a query for "a.docs" but not one for "a.doc".
        if (authority == null || (provider.authority != null
            && Arrays.asList(provider.authority.split(";")).contains(authority))) {
          list.add((ProviderInfo) copy(provider, installed, flag));
        }
      }
    }
    return list;
  }

  /** The components of one kind whose filters match the intent (or the explicit component). */
  private List<ResolveInfo> query(final int kind, final Intent intent, final int flag,
      final String resolvedType, final int userId) {
    final List<ResolveInfo> result = new ArrayList<>();
    if (intent == null) {
      return result;
    }
    // An explicit component is chosen by class name alone, with filters unused; otherwise the
    // intent's package, if set, narrows the search.
    final ComponentName explicit = intent.getComponent();
    final String packageName = explicit != null ? explicit.getPackageName() : intent.getPackage();
    final String type = resolvedType != null ? resolvedType : intent.getType();
    for (final Installed installed : visible(userId, flag)) {
      if (packageName != null && !packageName.equals(installed.info.packageName)) {
        continue;
      }
      for (final ComponentInfo info : components(installed.info, kind)) {
        if (explicit != null) {
          if (info.name.equals(explicit.getClassName())) {
            // Explicit matches carry no filter, so their priority, match and isDefault keep the
            // initial values of a new ResolveInfo.
            result.add(resolveInfo(kind, copy(info, installed, flag), null, 0, flag));
          }
          continue;
        }
        // A component with no intent-filter has an empty list here; null means the manifest
        // reading produced no entry under this name, as when reading it failed.
        final List<IntentFilter> filters = installed.filters.get(kind).get(info.name);
        if (filters == null) {
          continue;
        }
        for (final IntentFilter filter : filters) {
          // With MATCH_DEFAULT_ONLY, only filters that declare CATEGORY_DEFAULT may match.
          if ((flag & PackageManager.MATCH_DEFAULT_ONLY) != 0
              && !filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
            continue;
          }
          // IntentFilter.match returns a negative code on a mismatch and a match category
          // otherwise; the last argument is only a log tag.
          final int match = filter.match(intent.getAction(), type, intent.getScheme(),
              intent.getData(), intent.getCategories(), VirtualPackageService.class.getSimpleName());
          if (match >= 0) {
            result.add(resolveInfo(kind, copy(info, installed, flag), filter, match, flag));
            // One ResolveInfo per component: the first matching filter in manifest order decides
            // its priority.
            break;
          }
        }
      }
    }
    // Highest priority first; Collections.sort is stable, so for example priorities 0, 10, 0 come
    // out as 10, 0, 0 with the two zeros still in package-name and then manifest order.
    Collections.sort(result, (left, right) -> Integer.compare(right.priority, left.priority));
    return result;
  }

  private static ResolveInfo resolveInfo(final int kind, final ComponentInfo info,
      final IntentFilter filter, final int match, final int flag) {
    // Receivers and activities both fill activityInfo, since both are parsed as ActivityInfo.
    final ResolveInfo resolveInfo = new ResolveInfo();
    if (kind == SERVICE) {
      resolveInfo.serviceInfo = (ServiceInfo) info;
    } else {
      resolveInfo.activityInfo = (ActivityInfo) info;
    }
    if (filter != null) {
      resolveInfo.priority = filter.getPriority();
      resolveInfo.match = match;
      resolveInfo.isDefault = filter.hasCategory(Intent.CATEGORY_DEFAULT);
      // Only with GET_RESOLVED_FILTER is the filter attached, and it is the same IntentFilter
      // object kept in Installed.filters.
      if ((flag & PackageManager.GET_RESOLVED_FILTER) != 0) {
        resolveInfo.filter = filter;
      }
    }
    return resolveInfo;
  }

  private static ResolveInfo first(final List<ResolveInfo> list) {
    return list.isEmpty() ? null : list.get(0);
  }

  // ---- copies handed out, shaped by the query flags ------------------------------------------

  private static ApplicationInfo applicationInfo(final Installed installed, final int flag) {
    // A copy of the stored ApplicationInfo, so dropping meta-data or adding FLAG_SUSPENDED leaves
    // the stored one as loaded.
    final ApplicationInfo info = new ApplicationInfo(installed.info.applicationInfo);
    if ((flag & PackageManager.GET_META_DATA) == 0) {
      info.metaData = null;
    }
    if (installed.suspended) {
      info.flags |= ApplicationInfo.FLAG_SUSPENDED;
    }
    return info;
  }

  private static ComponentInfo copy(final ComponentInfo info, final Installed installed,
      final int flag) {
    return copy(info, applicationInfo(installed, flag), flag);
  }

  private static ComponentInfo copy(final ComponentInfo info, final ApplicationInfo app,
      final int flag) {
    // Only activity, service and provider infos reach here; each is copied with its own type's
    // copy constructor so the changes below leave the stored entry as it was.
    final ComponentInfo copy = info instanceof ActivityInfo ? new ActivityInfo((ActivityInfo) info)
        : info instanceof ServiceInfo ? new ServiceInfo((ServiceInfo) info)
        : new ProviderInfo((ProviderInfo) info);
    // Every component copy points at the per-call ApplicationInfo copy, which carries the
    // suspended flag and the trimmed meta-data.
    copy.applicationInfo = app;
    if ((flag & PackageManager.GET_META_DATA) == 0) {
      copy.metaData = null;
    }
    return copy;
  }

  private static PackageInfo packageInfo(final Installed installed, final int flag) {
    // The Parcel round trip builds a whole new PackageInfo, so the nulls set below never reach
    // installed.info; the parcel is recycled even when reading it back fails.
    final Parcel parcel = Parcel.obtain();
    final PackageInfo info;
    try {
      installed.info.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      info = PackageInfo.CREATOR.createFromParcel(parcel);
    } finally {
      parcel.recycle();
    }
    info.applicationInfo = applicationInfo(installed, flag);
    // Each component array comes back only when its GET_ flag is set, and every entry is a copy
    // sharing info.applicationInfo.
    info.activities = (ActivityInfo[]) copies(installed.info.activities, info.applicationInfo,
        flag, PackageManager.GET_ACTIVITIES, new ActivityInfo[0]);
    info.receivers = (ActivityInfo[]) copies(installed.info.receivers, info.applicationInfo,
        flag, PackageManager.GET_RECEIVERS, new ActivityInfo[0]);
    info.services = (ServiceInfo[]) copies(installed.info.services, info.applicationInfo,
        flag, PackageManager.GET_SERVICES, new ServiceInfo[0]);
    info.providers = (ProviderInfo[]) copies(installed.info.providers, info.applicationInfo,
        flag, PackageManager.GET_PROVIDERS, new ProviderInfo[0]);
    // Each block clears what the flag does not ask for; for example flag 0 yields no components,
    // permissions, configurations, instrumentation, signatures or signing info.
    if ((flag & PackageManager.GET_PERMISSIONS) == 0) {
      info.permissions = null;
      info.requestedPermissions = null;
      info.requestedPermissionsFlags = null;
    }
    if ((flag & PackageManager.GET_CONFIGURATIONS) == 0) {
      info.configPreferences = null;
      info.reqFeatures = null;
      info.featureGroups = null;
    }
    if ((flag & PackageManager.GET_INSTRUMENTATION) == 0) {
      info.instrumentation = null;
    }
    if ((flag & PackageManager.GET_SIGNATURES) == 0) {
      info.signatures = null;
    }
    if ((flag & PackageManager.GET_SIGNING_CERTIFICATES) == 0) {
      info.signingInfo = null;
    }
    return info;
  }

  private static ComponentInfo[] copies(final ComponentInfo[] components,
      final ApplicationInfo app, final int flag, final int wanted, final ComponentInfo[] type) {
    // Returns null, not an empty array, when the package has no such components or the flag leaves
    // them out.
    if (components == null || (flag & wanted) == 0) {
      return null;
    }
    final List<ComponentInfo> list = new ArrayList<>();
    for (final ComponentInfo component : components) {
      list.add(copy(component, app, flag));
    }
    // The typed empty array makes toArray build an array of that type, so the caller's cast to
    // ActivityInfo[], ServiceInfo[] or ProviderInfo[] holds.
    return list.toArray(type);
  }

  // ---- reading an installed copy -------------------------------------------------------------

  /** Parses the installed copy of a package for a user and reads its state; null if unusable. */
  private static Installed load(final String packageName, final int userId) {
    final File packageDir = VirtualDirs.packageDir(packageName, userId);
    final File apk = new File(packageDir, VirtualDirs.BASE_APK);
    final PackageManager pm = AndroidEnv.getPackageManager();
    final PackageInfo info = apk.isFile() ? pm.getPackageArchiveInfo(apk.getPath(), PARSE_FLAGS)
        : null;
    // The parsed name must equal the dir's name, so an APK of another package found in this dir is
    // refused.
    if (info == null || !packageName.equals(info.packageName)) {
      return null;
    }
    // A null second parse just leaves the package without signature info.
    final PackageInfo signed = pm.getPackageArchiveInfo(apk.getPath(), SIGNATURE_FLAGS);
    if (signed != null) {
      info.signatures = signed.signatures;
      info.signingInfo = signed.signingInfo;
    }
    // Source, data, protected-data and library paths now point into this user's virtual dirs, and
    // the uid is the host's for every install.
    final ApplicationInfo app = info.applicationInfo;
    app.sourceDir = apk.getPath();
    app.publicSourceDir = apk.getPath();
    app.dataDir = VirtualDirs.dataDir(packageName, userId).getPath();
    app.deviceProtectedDataDir = VirtualDirs.protectedDataDir(packageName, userId).getPath();
    app.nativeLibraryDir = VirtualDirs.libDir(packageName).getPath();
    app.uid = AndroidEnv.getHostUid();
    app.flags |= ApplicationInfo.FLAG_INSTALLED;
    app.enabled = true;
    PackageInfoUtils.fixUp(info);
    final Installed installed = new Installed();
    installed.info = info;
    final Properties state = new Properties();
    // A missing or unreadable state file is logged and leaves the defaults below in force.
    try (InputStream in = new FileInputStream(new File(packageDir, STATE_FILE))) {
      state.load(in);
    } catch (IOException e) {
      ErrorReporter.warn(VirtualPackageService.class.getSimpleName(), packageDir.getPath(), e);
    }
    // Without a stored value the APK's modification time is used; Boolean.parseBoolean of a
    // missing key is false, so hidden and suspended default to off.
    installed.firstInstallTime =
        Long.parseLong(state.getProperty(KEY_FIRST_INSTALL, Long.toString(apk.lastModified())));
    installed.hidden = Boolean.parseBoolean(state.getProperty(KEY_HIDDEN));
    installed.suspended = Boolean.parseBoolean(state.getProperty(KEY_SUSPENDED));
    info.firstInstallTime = installed.firstInstallTime;
    // Follows base.apk's modification time, which changes with each install since the copy is
    // written anew.
    info.lastUpdateTime = apk.lastModified();
    // Always run, so filters holds its three maps even when the manifest cannot be read.
    readIntentFilters(installed);
    return installed;
  }

  private static void saveState(final String packageName, final int userId,
      final Installed installed) {
    // A failed write is only logged; the flag already set in memory stays set.
    try {
      writeState(VirtualDirs.packageDir(packageName, userId), installed);
    } catch (IOException e) {
      ErrorReporter.error(VirtualPackageService.class.getSimpleName(), packageName, e);
    }
  }

  private static void writeState(final File packageDir, final Installed installed)
      throws IOException {
    // All three keys are written every time, replacing the whole file.
    final Properties state = new Properties();
    state.setProperty(KEY_FIRST_INSTALL, Long.toString(installed.firstInstallTime));
    state.setProperty(KEY_HIDDEN, Boolean.toString(installed.hidden));
    state.setProperty(KEY_SUSPENDED, Boolean.toString(installed.suspended));
    try (OutputStream out = new FileOutputStream(new File(packageDir, STATE_FILE))) {
      state.store(out, null);
    }
  }

  /** The manifest of an APK, through the host's PackageManager. */
  private static XmlResourceParser openManifest(final String apkPath, final String packageName)
      throws Exception {
    // getResourcesForApplication loads resources from sourceDir, and the compiled manifest is
    // opened from them as an XML parser that callers must close.
    final ApplicationInfo app = new ApplicationInfo();
    app.packageName = packageName;
    app.sourceDir = apkPath;
    app.publicSourceDir = apkPath;
    return AndroidEnv.getPackageManager().getResourcesForApplication(app).getAssets()
        .openXmlResourceParser(MANIFEST);
  }

  /** The split name an APK's manifest declares, or null (also when it is no APK). */
  private static String splitName(final String apkPath) {
    // An empty package name is passed because the real one is unknown when parsing failed.
    try (XmlResourceParser parser = openManifest(apkPath, "")) {
      int type;
      while ((type = parser.next()) != XmlPullParser.START_TAG
          && type != XmlPullParser.END_DOCUMENT) {
        // up to the manifest element
      }
      // The first start tag is the manifest element; its split attribute is read without a
      // namespace, and null means no split is declared.
      return type == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "split") : null;
    } catch (Exception e) {
      // Any failure, including a file that is no APK at all, counts as no split name.
      return null;
    }
  }

  /** The intent filters of the activities, services and receivers, read from the manifest. */
  private static void readIntentFilters(final Installed installed) {
    // The three maps are added before the manifest is opened, so filters.get(kind) works even if
    // reading fails part way.
    for (int kind = ACTIVITY; kind <= RECEIVER; kind++) {
      installed.filters.add(new HashMap<>());
    }
    final String packageName = installed.info.packageName;
    try (XmlResourceParser parser =
        openManifest(installed.info.applicationInfo.sourceDir, packageName)) {
      List<IntentFilter> componentFilters = null;
      IntentFilter filter = null;
      int type;
      // Depths follow the manifest layout: manifest 1, application 2, components 3, intent-filter
      // 4, and its action, category and data children 5.
      while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
        // An end tag at depth 4 with an open filter closes that intent-filter, which joins the
        // current component's list; other depth-4 end tags find filter null.
        if (type == XmlPullParser.END_TAG && parser.getDepth() == 4 && filter != null) {
          componentFilters.add(filter);
          filter = null;
        }
        if (type != XmlPullParser.START_TAG) {
          continue;
        }
        final String tag = parser.getName();
        final int depth = parser.getDepth();
        if (depth == 3) {
          // Tags starting with "activity" include activity-alias, filed under the alias's name;
          // providers and other depth-3 elements get a fresh list that is never stored, so their
          // filters are dropped.
          final int kind = tag.startsWith("activity") ? ACTIVITY : "service".equals(tag) ? SERVICE
              : "receiver".equals(tag) ? RECEIVER : -1;
          componentFilters = new ArrayList<>();
          if (kind >= 0) {
            installed.filters.get(kind).put(
                className(packageName, parser.getAttributeValue(ANDROID_NS, "name")),
                componentFilters);
          }
        } else if (depth == 4 && "intent-filter".equals(tag)) {
          filter = new IntentFilter();
          // The priority is 0 when the attribute is absent.
          filter.setPriority(parser.getAttributeIntValue(ANDROID_NS, "priority", 0));
        } else if (depth == 5 && filter != null) {
          addToFilter(filter, tag, parser);
        }
      }
    } catch (Exception e) {
      ErrorReporter.warn(VirtualPackageService.class.getSimpleName(), packageName, e);
    }
  }

  private static void addToFilter(final IntentFilter filter, final String tag,
      final XmlResourceParser parser) {
    // Elements without android:name give null here, and action or category then add nothing.
    final String name = parser.getAttributeValue(ANDROID_NS, "name");
    if ("action".equals(tag) && name != null) {
      filter.addAction(name);
    } else if ("category".equals(tag) && name != null) {
      filter.addCategory(name);
    } else if ("data".equals(tag)) {
      final String scheme = parser.getAttributeValue(ANDROID_NS, "scheme");
      final String host = parser.getAttributeValue(ANDROID_NS, "host");
      final String path = parser.getAttributeValue(ANDROID_NS, "path");
      final String prefix = parser.getAttributeValue(ANDROID_NS, "pathPrefix");
      final String pattern = parser.getAttributeValue(ANDROID_NS, "pathPattern");
      final String mimeType = parser.getAttributeValue(ANDROID_NS, "mimeType");
      if (scheme != null) {
        filter.addDataScheme(scheme);
      }
      if (host != null) {
        // A null port means the authority matches any port.
        filter.addDataAuthority(host, parser.getAttributeValue(ANDROID_NS, "port"));
      }
      if (path != null) {
        filter.addDataPath(path, PatternMatcher.PATTERN_LITERAL);
      }
      if (prefix != null) {
        filter.addDataPath(prefix, PatternMatcher.PATTERN_PREFIX);
      }
      if (pattern != null) {
        // pathPattern is added as a simple glob, unlike path and pathPrefix above.
        filter.addDataPath(pattern, PatternMatcher.PATTERN_SIMPLE_GLOB);
      }
      if (mimeType != null) {
        try {
          filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
          ErrorReporter.warn(VirtualPackageService.class.getSimpleName(), mimeType, e);
        }
      }
    }
  }

  /** A manifest class name made whole (".Main" and "Main" are relative to the package). */
  private static String className(final String packageName, final String name) {
    if (name == null) {
      return null;
    }
    // For package "com.a": ".Main" and "Main" both become "com.a.Main", while "com.b.Main" stays
    // as it is.
    return name.startsWith(".") ? packageName + name
        : name.indexOf('.') < 0 ? packageName + '.' + name : name;
  }

  // ---- files ---------------------------------------------------------------------------------

  /** Copies the native libraries of the first supported ABI the APK has into libDir. */
  private static void extractLibraries(final File apk, final File libDir) throws IOException {
    try (ZipFile zip = new ZipFile(apk)) {
      // ABIs are tried in the device's order of preference and the first with any library wins;
      // with arm64-v8a then armeabi-v7a and an APK holding only lib/armeabi-v7a/libx.so, libDir
      // gets libx.so.
      for (final String abi : Build.SUPPORTED_ABIS) {
        final String prefix = "lib/" + abi + "/";
        boolean found = false;
        for (final Enumeration<? extends ZipEntry> entries = zip.entries();
            entries.hasMoreElements(); ) {
          final ZipEntry entry = entries.nextElement();
          final String name = entry.getName();
          // Only plain .so files directly under lib/<abi>/ qualify; nested paths fail the slash
          // check, so each target is a bare file name inside libDir.
          if (!entry.isDirectory() && name.startsWith(prefix) && name.endsWith(".so")
              && name.indexOf('/', prefix.length()) < 0) {
            // libDir is created only once a library is found.
            mkdirs(libDir);
            try (InputStream in = zip.getInputStream(entry)) {
              copy(in, new File(libDir, name.substring(prefix.length())));
            }
            found = true;
          }
        }
        if (found) {
          return;
        }
      }
    }
  }

  private static void copy(final InputStream in, final File target) throws IOException {
    try (OutputStream out = new FileOutputStream(target)) {
      final byte[] buffer = new byte[64 * 1024];
      int read;
      // read returns -1 at the end of the stream, which ends the loop.
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
    }
  }

  private static void mkdirs(final File dir) throws IOException {
    // An existing dir passes, since mkdirs alone returns false for it.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("cannot create " + dir);
    }
  }

  /**
   * Plain files and missing paths give null from listFiles and are just deleted; failed deletes
   * are ignored.
   */
  private static void deleteRecursively(final File file) {
    final File[] children = file.listFiles();
    if (children != null) {
      for (final File child : children) {
        deleteRecursively(child);
      }
    }
    file.delete();
  }
}
