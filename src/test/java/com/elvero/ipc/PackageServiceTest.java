/*
 * Checks VirtualPackageService and PackageManagerProxy on the paths the install jobs do not take.
 * These are refused APKs, lookups that find nothing, the proxy's failure counting, queries against
 * the test APK's components, hidden, cleared and deleted packages, the command provider's service
 * handout, and path normalizing. setUp starts the environment through InstallJobsTest, and most
 * tests first install testapp.apk for user 0 through installed() and then call the published
 * service object directly. A new VirtualPackageService is built where state must outlast the
 * instance that changed it.
 */
package com.elvero.ipc;

import static com.elvero.ipc.InstallJobsTest.PKG;
import static com.elvero.ipc.InstallJobsTest.apk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import com.elvero.entity.pm.InstallOption;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The package service's rules and failure paths, and the plumbing the install jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PackageServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private AndroidEnv env;

  @Before
  public void setUp() {
    env = InstallJobsTest.startEnv(app);
  }

  /** The published service, with the test app installed for user 0. */
  private VirtualPackageService installed() throws Exception {
    // isDefault true marks a successful install; the cast lets tests call the implementation
    // directly instead of going through the proxy.
    assertTrue(env.installApk(apk("testapp.apk"), 0).isDefault);
    return (VirtualPackageService) AndroidEnv.getPackageService().getConnectedService();
  }

  @Test
  public void badFileAndSplitApkAreRefusedWithTheirReasons() throws Exception {
    // A file that is not a zip, a split APK and a missing path each fail with their own message
    // prefix, all for user 4, which does not exist yet.
    final File bad = new File(app.getCacheDir(), "bad.apk");
    try (FileOutputStream out = new FileOutputStream(bad)) {
      out.write("not a zip".getBytes("UTF-8"));
    }
    final TagMessage badResult = env.installApk(bad, 4);
    final TagMessage splitResult = env.installApk(apk("testapp_fr.apk"), 4);
    final TagMessage missing = env.installApk(new File(app.getCacheDir(), "none.apk"), 4);
    assertFalse(badResult.isDefault);
    assertTrue(badResult.value, badResult.value.startsWith("not a valid APK"));
    assertFalse(splitResult.isDefault);
    assertTrue(splitResult.value, splitResult.value.startsWith("split APK config.fr"));
    assertFalse(missing.isDefault);
    assertTrue(missing.value, missing.value.startsWith("no APK file"));
    assertEquals(1, env.getUsers().size()); // no failed install made user 4's dirs
  }

  @Test
  public void missingUserAndUnknownPackageFindNothing() throws Exception {
    installed();
    // User -1 and user 7 were never created, so the lookups for them return null, empty or false
    // instead of throwing.
    assertNull(env.getUserInfo(-1));
    assertEquals(1, env.getUsers().size());
    assertTrue(AndroidEnv.getPackageService().getPackageSummaries(7).isEmpty());
    assertFalse(env.isInstalled(PKG, 7));
    assertFalse(env.isInstalled("com.elvero.absent", 0));
    final IPackageManager service = AndroidEnv.getPackageService().getConnectedService();
    assertNull(service.getApplicationInfo("com.elvero.absent", 0, 0));
    assertNull(service.getPackageInfo(PKG, 0, 7));
  }

  @Test
  public void failureTrackerBlocksCallsAfterRepeatedFailures() {
    // Counts each time the stub is reached; the stub always throws RemoteException.
    final int[] calls = new int[1];
    final IPackageManager failing = new IPackageManager.DefaultImpl() {
      @Override
      public ResolveInfo resolveService(final Intent intent, final int flag, final String type,
          final int userId) throws RemoteException {
        calls[0]++;
        throw new RemoteException("down");
      }
    };
    // getService is overridden so the proxy talks to the failing stub instead of a connected
    // service.
    final PackageManagerProxy proxy = new PackageManagerProxy() {
      @Override
      protected IPackageManager getService() {
        return failing;
      }
    };
    final Intent intent = new Intent(Intent.ACTION_MAIN);
    assertNull(proxy.resolveService(intent, 0, null, 0)); // call and fallback fail: 2 failures
    assertNull(proxy.resolveService(intent, 0, null, 0)); // 4 failures: blocked
    assertEquals(4, calls[0]);
    // With four failures counted, the proxy answers null without reaching the stub, so calls stays
    // 4.
    assertNull(proxy.resolveService(intent, 0, null, 0));
    assertEquals(4, calls[0]);
    // After the reset the next call reaches the stub again, and the call plus its fallback add
    // two, taking calls from 4 to 6.
    proxy.resetFailureCount();
    proxy.resolveService(intent, 0, null, 0);
    assertEquals(6, calls[0]);
  }

  @Test
  public void queriesResolveTheInstalledComponents() throws Exception {
    final VirtualPackageService service = installed();
    final String main = PKG + ".MainActivity";
    // the query buildLaunchIntent makes through the proxy
    final Intent launcher =
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
    // The first match is MainActivity, the test APK's launcher activity.
    assertEquals(main, AndroidEnv.getPackageService()
        .queryIntentActivities(launcher, 0, null, 0).get(0).activityInfo.name);
    final List<ResolveInfo> sync =
        service.queryIntentServices(new Intent("com.elvero.testapp.SYNC"), 0, 0);
    assertEquals(PKG + ".SyncService", sync.get(0).serviceInfo.name);
    // BootReceiver's filter matches this VIEW data with priority 5; the other.org host below
    // matches no receiver and no activity.
    final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x"));
    final List<ResolveInfo> receivers = service.queryBroadcastReceivers(view, 0, null, 0);
    assertEquals(PKG + ".BootReceiver", receivers.get(0).activityInfo.name);
    assertEquals(5, receivers.get(0).priority);
    view.setData(Uri.parse("https://other.org/x"));
    assertTrue(service.queryBroadcastReceivers(view, 0, null, 0).isEmpty());
    assertTrue(service.queryIntentActivities(view, 0, null, 0).isEmpty());
    assertEquals(PKG + ".DataProvider",
        service.getProviderInfo("com.elvero.testapp.data", 0, 0).name);
    assertEquals(main, service.resolveActivity(new Intent().setClassName(PKG, main), 0, null, 0)
        .activityInfo.name);
    // sourceDir points at BASE_APK inside the clone's package dir for user 0, not at the file the
    // install read.
    assertEquals(new File(VirtualDirs.packageDir(PKG, 0), VirtualDirs.BASE_APK).getPath(),
        service.getActivityInfo(new ComponentName(PKG, main), 0, 0).applicationInfo.sourceDir);
    // activities is filled only when GET_ACTIVITIES is asked for, and then holds one entry.
    assertNull(service.getPackageInfo(PKG, 0, 0).activities);
    assertEquals(1, service.getPackageInfo(PKG, PackageManager.GET_ACTIVITIES, 0).activities.length);
    // For the host uid, getPackageNames lists the one installed clone package.
    assertArrayEquals(new String[] {PKG}, service.getPackageNames(0, AndroidEnv.getHostUid()));
  }

  @Test
  public void hiddenClearedAndDeletedPackages() throws Exception {
    final VirtualPackageService service = installed();
    // A second install, for user 1, goes straight to the service; it keeps the package listed for
    // user 1 after user 0 hides it.
    assertTrue(service.installPackage(apk("testapp.apk").getPath(), new InstallOption(), 1)
        .isDefault);
    final File data = new File(VirtualDirs.dataDir(PKG, 0), "file");
    assertTrue(data.createNewFile());
    // Clearing deletes the files under the data dir but keeps the dir itself.
    service.clearApplicationData(PKG, 0);
    assertFalse(data.exists());
    assertTrue(data.getParentFile().isDirectory());

    // Hiding makes the package unavailable to user 0 and invisible to lookups unless
    // MATCH_UNINSTALLED_PACKAGES is set, and drops it from user 0's installed list.
    service.setApplicationHidden(PKG, 0);
    assertFalse(service.isPackageAvailable(PKG, 0));
    assertNull(service.getApplicationInfo(PKG, 0, 0));
    assertNotNull(service.getApplicationInfo(PKG, PackageManager.MATCH_UNINSTALLED_PACKAGES, 0));
    assertTrue(service.getInstalledPackages(0, 0).isEmpty());
    // A new service instance sees the hidden state too, so the state outlasts the object that set
    // it.
    final VirtualPackageService reloaded = new VirtualPackageService();
    assertFalse(reloaded.isPackageAvailable(PKG, 0));
    assertNotNull(reloaded.getApplicationInfo(PKG, PackageManager.MATCH_UNINSTALLED_PACKAGES, 0));
    assertEquals(1, service.getInstalledApplications(0, 1).size());

    // deletePackage takes no user: it removes the package for users 0 and 1 along with user 1's
    // package dir, and a new instance agrees.
    service.deletePackage(PKG);
    assertTrue(service.getPackageList(0).isEmpty());
    assertTrue(service.getPackageList(1).isEmpty());
    assertFalse(VirtualDirs.packageDir(PKG, 1).exists());
    assertTrue(new VirtualPackageService().getPackageList(1).isEmpty());
  }

  @Test
  public void commandProviderHandsOutPublishedServicesOnly() {
    // The authority comes from the host's package name, and the reply carries the binder under
    // KEY_BINDER.
    final String authority = CommandProviderBase.authority(app.getPackageName());
    final Bundle reply = app.getContentResolver().call(authority,
        CommandProviderBase.METHOD_GET_SERVICE,
        CommandProviderBase.serviceKey(StringDecryptor.decrypt("", ""), IPackageManager.class),
        null);
    assertTrue(reply.getBinder(CommandProviderBase.KEY_BINDER) instanceof VirtualPackageService);
    // A key for a type the provider does not publish gets a null reply.
    assertNull(app.getContentResolver().call(authority, CommandProviderBase.METHOD_GET_SERVICE,
        CommandProviderBase.serviceKey("", Object.class), null));

    ShadowBinder.setCallingUid(Process.myUid() + 1); // a caller CallerVerifier does not accept
    try {
      app.getContentResolver().call(authority, CommandProviderBase.METHOD_GET_SERVICE,
          CommandProviderBase.serviceKey(StringDecryptor.decrypt("", ""), IPackageManager.class),
          null);
      fail();
    } catch (SecurityException expected) {
      // refused
    }
    // With the calling uid still the refused one, ensureConnected leaves the proxy with no
    // service.
    AndroidEnv.getPackageService().ensureConnected();
    assertNull(AndroidEnv.getPackageService().getService());
  }

  @Test
  public void normalizePathRefusesNullEmptyAndNulPaths() {
    // In /a/./b/../c the "." is dropped and "b/.." cancel out, which gives /a/c.
    assertEquals("/a/c", ByteChecks.normalizePath("/a/./b/../c", "path"));
    // Null, empty and a path holding a NUL char must each throw IllegalArgumentException;
    // fail(path) names the one that did not.
    for (final String path : new String[] {null, "", "/a\0b"}) {
      try {
        ByteChecks.normalizePath(path, "path");
        fail(path);
      } catch (IllegalArgumentException expected) {
        // refused
      }
    }
  }
}
