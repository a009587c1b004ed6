/*
 * Tests installing clones and listing them through AndroidEnv and the package service under
 * Robolectric. startEnv gives the process a non-zero pid, attaches and starts the shared
 * AndroidEnv, and connects the package service. Tests call it again to get a new service, which
 * reloads from the virtual directories. Installs report through a TagMessage, where isDefault
 * means success and value carries the message. Results are checked through isInstalled, the users
 * list, each user's ApplicationInfo paths and ElveRo.getCreatedClones.
 */
package com.elvero.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elvero.sdk.CloneInfo;
import com.elvero.sdk.ElveRo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The install and list jobs, through AndroidEnv as ElveRoManager calls them after checkLicense(). */
@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest {

  /**
   * The package name inside testapp.apk, which all the path and listing assertions rely on.
   */
  static final String PKG = "com.elvero.testapp";

  private final Application app = RuntimeEnvironment.getApplication();
  private AndroidEnv env;

  /** An APK the build made with aapt from src/test/data. */
  static File apk(final String name) throws Exception {
    final Properties properties = new Properties();
    // The properties resource gives, under the key dir, the directory that holds the built APKs.
    try (InputStream in = InstallJobsTest.class.getResourceAsStream("test-apk.properties")) {
      properties.load(in);
    }
    return new File(properties.getProperty("dir"), name);
  }

  /**
   * As ElveRoManager.initialize does; the client then connects to this run's service. Robolectric's
   * process has pid 0, which CallerVerifier (rightly) takes for an unknown caller: give it one.
   */
  static AndroidEnv startEnv(final Application app) {
    // Must come before start and ensureConnected so the service is handed to a known caller.
    ShadowProcess.setPid(4321);
    final AndroidEnv env = AndroidEnv.getInstance();
    env.attach(app, app::getPackageName);
    env.start();
    // Connecting here lets installs find a connected service; a later setPid(0) followed by a
    // reconnect leaves them without one.
    AndroidEnv.getPackageService().ensureConnected();
    return env;
  }

  @Before
  public void setUp() {
    env = startEnv(app);
  }

  /**
   * Where a clone's base APK is expected to sit for a user; each user gets its own copy under
   * packageDir.
   */
  private static String apkPath(final int userId) {
    return new File(VirtualDirs.packageDir(PKG, userId), VirtualDirs.BASE_APK).getPath();
  }

  @Test
  public void installApkSucceedsOncePerUserAndEachUserGetsItsOwnRecord() throws Exception {
    // A fresh environment has only user 0.
    assertEquals(1, env.getUsers().size());
    assertEquals(0, env.getUsers().get(0).userId);

    final TagMessage first = env.installApk(apk("testapp.apk"), 0);
    // value is passed as the assertion message, so a failed install shows its reason.
    assertTrue(first.value, first.isDefault);
    assertTrue(env.isInstalled(PKG, 0));
    assertFalse(env.isInstalled(PKG, 1));

    final TagMessage second = env.installApk(apk("testapp.apk"), 1);
    assertTrue(second.value, second.isDefault);
    assertTrue(env.isInstalled(PKG, 1));
    assertNotNull(env.getUserInfo(1));
    // Installing for user 1 creates that user, so the users list grows to two.
    assertEquals(2, env.getUsers().size());

    final ApplicationInfo user0 = AndroidEnv.getPackageService().getApplicationInfo(PKG, 0, 0);
    final ApplicationInfo user1 = AndroidEnv.getPackageService().getApplicationInfo(PKG, 0, 1);
    assertEquals(apkPath(0), user0.sourceDir);
    assertEquals(apkPath(1), user1.sourceDir);
    // The same package gets a separate data directory per user, and user 1's exists on disk after
    // the install.
    assertNotEquals(user0.dataDir, user1.dataDir);
    assertTrue(new File(user1.dataDir).isDirectory());
  }

  @Test
  public void anInstallWhileTheServiceIsNotConnectedFailsWithoutACrash() throws Exception {
    ShadowProcess.setPid(0); // an unknown caller: the provider hands out no service
    AndroidEnv.getPackageService().ensureConnected();
    // With no service connected, the install returns null rather than throwing.
    assertNull(env.installApk(apk("testapp.apk"), 0));
  }

  /** Installs the test app on the (Robolectric) device, as the device's copy of PKG. */
  private void installOnDevice() throws Exception {
    final PackageInfo device = new PackageInfo();
    device.packageName = PKG;
    device.applicationInfo = new ApplicationInfo();
    device.applicationInfo.packageName = PKG;
    device.applicationInfo.sourceDir = apk("testapp.apk").getPath();
    // The device copy's sourceDir points at the test APK, so installPackage has a real file to
    // copy.
    shadowOf(app.getPackageManager()).installPackage(device);
  }

  @Test
  public void installPackageCopiesTheDevicesPackage() throws Exception {
    installOnDevice();

    final TagMessage result = env.installPackage(PKG, 0);
    assertTrue(result.value, result.isDefault);
    assertTrue(env.isInstalled(PKG, 0));
    // the clone's ApplicationInfo, as queryCloneInfo asks for it
    final ApplicationInfo info = AndroidEnv.getPackageService()
        .getApplicationInfo(PKG, PackageManager.GET_META_DATA, 0);
    assertEquals(apkPath(0), info.sourceDir);
    assertEquals(VirtualDirs.dataDir(PKG, 0).getPath(), info.dataDir);
    assertEquals(VirtualDirs.libDir(PKG).getPath(), info.nativeLibraryDir);
    // A freshly installed clone is not suspended.
    assertEquals(0, info.flags & ApplicationInfo.FLAG_SUSPENDED);

    final TagMessage unknown = env.installPackage("com.elvero.absent", 0);
    assertFalse(unknown.isDefault);
    // Installing an unknown package fails with a message that names it.
    assertTrue(unknown.value, unknown.value.contains("com.elvero.absent"));
  }

  @Test
  public void createdClonesAreListedSortedWithTheirSourceDir() throws Exception {
    ElveRo.initialize(app);
    // Run again after ElveRo.initialize, so the pid and the connection are in place for the
    // installs that follow.
    startEnv(app);
    // Installed out of order (2, 0, 1), so a list in user order shows that getCreatedClones sorts.
    for (final int userId : new int[] {2, 0, 1}) {
      assertTrue(env.installApk(apk("testapp.apk"), userId).isDefault);
    }
    final List<CloneInfo> clones = ElveRo.getCreatedClones();
    final List<String> listed = new ArrayList<>();
    for (final CloneInfo clone : clones) {
      listed.add(clone.getPackageName() + "/" + clone.getUserId());
      assertEquals(apkPath(clone.getUserId()), clone.getApkPath());
    }
    assertEquals(List.of(PKG + "/0", PKG + "/1", PKG + "/2"), listed);
  }

  /** ElveRoManager's install path after its licence check: its user check, then the install. */
  @Test
  public void aNewVirtualUserIsAcceptedAndListedOnceItsCloneIsInstalled() throws Exception {
    ElveRo.initialize(app);
    startEnv(app);
    installOnDevice();
    final Method checkUserInstalled = ElveRoManager.class.getDeclaredMethod("checkUserInstalled", int.class);
    checkUserInstalled.setAccessible(true);

    // Each new user is checked before its install, as ElveRoManager does; the call must not throw
    // for users 1 and 2, which do not exist yet.
    checkUserInstalled.invoke(null, 1);
    assertTrue(env.installPackage(PKG, 1).isDefault);
    checkUserInstalled.invoke(null, 2);
    assertTrue(env.installApk(apk("testapp.apk"), 2).isDefault);
    final List<String> listed = new ArrayList<>();
    for (final CloneInfo clone : ElveRo.getCreatedClones()) {
      listed.add(clone.getPackageName() + "/" + clone.getUserId());
    }
    // User 0 has no clone here, so only users 1 and 2 are listed, though user 0 still counts among
    // the three users.
    assertEquals(List.of(PKG + "/1", PKG + "/2"), listed);
    assertEquals(3, env.getUsers().size());
  }

  @Test
  public void installsAreStillListedAfterTheServiceIsCreatedAnew() throws Exception {
    assertTrue(env.installApk(apk("testapp.apk"), 0).isDefault);
    assertTrue(env.installApk(apk("testapp.apk"), 3).isDefault);
    // User 3's clone is suspended before the restart, to check that its flags survive the reload.
    AndroidEnv.getPackageService().getConnectedService().setPackageSuspended(PKG, 3);

    startEnv(app); // a new VirtualPackageService reloads from the virtual dirs
    final List<CloneRecord> user0 = AndroidEnv.getPackageService().getPackageSummaries(0);
    final List<CloneRecord> user3 = AndroidEnv.getPackageService().getPackageSummaries(3);
    assertEquals(1, user0.size());
    assertEquals(PKG, user0.get(0).packageName);
    assertEquals(apkPath(0), user0.get(0).getApplicationInfo().sourceDir);
    assertEquals(apkPath(3), user3.get(0).getApplicationInfo().sourceDir);
    // The suspended flag came back from the virtual directories.
    assertTrue((user3.get(0).getApplicationInfo().flags & ApplicationInfo.FLAG_SUSPENDED) != 0);
    assertTrue(env.isInstalled(PKG, 3));
    // Two users, 0 and 3, not four: the user ids are not filled in up to the highest one.
    assertEquals(2, env.getUsers().size());
  }
}
