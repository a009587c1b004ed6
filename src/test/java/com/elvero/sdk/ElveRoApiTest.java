/*
 * Calls the public ElveRo API the way an app does after initialization, running under Robolectric
 * with the application context. setUp initializes the SDK before each test, so every test starts
 * with it initialized and with a runtime log directory. The tests cover the device event in that
 * directory, turning log collection off and on again, licence calls under a runtime without the
 * native core, how licence reasons map to error codes, manifest rejection, and the runtime
 * description and compatibility warnings.
 */
package com.elvero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import com.elvero.ipc.DiagnosticLog;
import com.elvero.ipc.ElveRoManager;
import com.elvero.license.LicenseException;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The SDK calls that need no clone, called as an app calls them after initialize. */
@RunWith(RobolectricTestRunner.class)
public class ElveRoApiTest {

  private Context context;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // Runs before every test, so isInitialized and the log directory are always available to the
    // test bodies.
    ElveRo.initialize(context);
  }

  @Test
  public void initializeWritesTheDeviceEventIntoTheLogDirectory() throws Exception {
    assertTrue(ElveRo.isInitialized());
    final File dir = ElveRo.getRuntimeLogDirectory();
    assertTrue(dir.isDirectory());
    // the device event ends with the ABIs and the directory it is written to
    final String deviceEvent = Arrays.toString(Build.SUPPORTED_ABIS) + dir.getAbsolutePath();
    boolean found = false;
    for (final File file : dir.listFiles()) {
      // The |= keeps found true once any regular file contains the event, and isFile skips
      // subdirectories.
      found |= file.isFile() && read(file).contains(deviceEvent);
    }
    assertTrue(found);
  }

  @Test
  public void logCollectionSwitchesOffWithTheMarkerAndOnAgain() throws Exception {
    assertTrue(ElveRo.isLogCollectionEnabled(context));

    // Disabling must create the marker file, and the event logged while the marker exists must
    // never appear in the log files, which is checked after collection is turned back on.
    assertTrue(ElveRo.setLogCollectionEnabled(context, false));
    assertTrue(DiagnosticLog.markerFile(context).isFile());
    assertFalse(ElveRo.isLogCollectionEnabled(context));
    DiagnosticLog.logEvent("", "while-off");

    assertTrue(ElveRo.setLogCollectionEnabled(context, true));
    assertFalse(DiagnosticLog.markerFile(context).exists());
    assertTrue(ElveRo.isLogCollectionEnabled(context));
    DiagnosticLog.logEvent("", "while-on");
    // readAll joins only the top-level files of the directory.
    final String log = readAll(ElveRo.getRuntimeLogDirectory());
    assertTrue(log.contains("while-on"));
    assertFalse(log.contains("while-off"));
  }

  @Test
  public void licenceRefusesWithItsCodeWhenTheNativeCoreCannotLoad() {
    // With the native core unable to load, configureLicense leaves the licence unconfigured, and
    // the URL and nonce getters return empty strings rather than throwing.
    ElveRo.configureLicense("product");
    assertFalse(ElveRo.isLicenseConfigured());
    assertFalse(ElveRo.isLicenseAuthorized());
    assertEquals("", ElveRo.getLicenseServerBaseUrl());
    assertEquals("", ElveRo.newResourceManifestNonce());
    assertLicenceCode(ElveRoException.Code.LICENSE_NOT_CONFIGURED, true);
    assertLicenceCode(ElveRoException.Code.LICENSE_NOT_CONFIGURED, false);
  }

  @Test
  public void licenceReasonsMapToTheirCodes() throws Exception {
    final Method map = ElveRoManager.class.getDeclaredMethod("toElveRoException", LicenseException.class);
    map.setAccessible(true);
    final LicenseException.Reason[] reasons = LicenseException.Reason.values();
    // The codes are matched by index to the declaration order of Reason.values(): the first reason
    // maps to LICENSE_NETWORK, the second to LICENSE_NOT_CONFIGURED and the third to
    // LICENSE_DENIED. Adding a reason overruns this array, and reordering the enum makes the
    // assertions fail.
    final ElveRoException.Code[] codes = {ElveRoException.Code.LICENSE_NETWORK,
        ElveRoException.Code.LICENSE_NOT_CONFIGURED, ElveRoException.Code.LICENSE_DENIED};
    for (int i = 0; i < reasons.length; i++) {
      final LicenseException cause = new LicenseException(reasons[i], "why");
      // The method is static, so it is invoked with a null target. The mapped exception must keep
      // the message and the same cause instance.
      final ElveRoException mapped = (ElveRoException) map.invoke(null, cause);
      assertEquals(codes[i], mapped.getCode());
      assertEquals("why", mapped.getMessage());
      assertSame(cause, mapped.getCause());
    }
  }

  @Test
  public void badResourceManifestIsRejected() {
    // Both an empty JSON object and a null manifest must give null instead of throwing.
    assertNull(ElveRo.verifyServerResourceManifest("{}", "res/a.bin", "nonce"));
    assertNull(ElveRo.verifyServerResourceManifest(null, "res/a.bin", "nonce"));
  }

  @Test
  public void runtimeDescriptionAndCompatibilityWarnings() {
    final String description = ElveRo.getRuntimeDescription();
    assertTrue(description.startsWith(Build.MANUFACTURER + " " + Build.MODEL));
    // The expected release name ties this test to the SDK level the runner emulates.
    assertTrue(description.contains("VANILLA_ICE_CREAM" + Build.VERSION.RELEASE + Build.VERSION.SDK_INT));

    assertTrue(ElveRo.getCompatibilityWarnings().isEmpty());
    final String[] abis = Build.SUPPORTED_64_BIT_ABIS;
    // An empty SUPPORTED_64_BIT_ABIS makes the device look 32-bit only, which must give exactly
    // one warning. The finally block restores the static field for later tests.
    ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", new String[0]);
    try {
      final List<String> warnings = ElveRo.getCompatibilityWarnings();
      assertEquals(1, warnings.size());
    } finally {
      ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", abis);
    }
  }

  /**
   * ensure selects ensureLicensed, otherwise verifyLicenseNow. The call must throw an
   * ElveRoException with the given code that wraps a LicenseException. fail throws an
   * AssertionError, which this catch does not intercept.
   */
  private static void assertLicenceCode(final ElveRoException.Code code, final boolean ensure) {
    try {
      if (ensure) {
        ElveRo.ensureLicensed();
      } else {
        ElveRo.verifyLicenseNow();
      }
      fail();
    } catch (final ElveRoException e) {
      assertEquals(code, e.getCode());
      assertTrue(e.getCause() instanceof LicenseException);
    }
  }

  private static String readAll(final File dir) throws Exception {
    final StringBuilder all = new StringBuilder();
    for (final File file : dir.listFiles()) {
      if (file.isFile()) {
        all.append(read(file));
      }
    }
    return all.toString();
  }

  private static String read(final File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
