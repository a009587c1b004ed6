/*
 * Runs the SDK's public calls in the order an integrating app would use them and prints each
 * result to standard output. Initialization comes first, then the licence, the guest-ready
 * callback, the runtime queries and a clone attempt. The licence and clone calls are each wrapped
 * so that an ElveRoException is printed with its code instead of ending the activity.
 */
package com.elvero.example;

import android.app.Activity;
import android.os.Bundle;

import com.elvero.sdk.CloneInfo;
import com.elvero.sdk.ElveRo;
import com.elvero.sdk.ElveRoException;

import java.io.PrintStream;
import java.util.List;

/**
 * A host app's activity that does what an integrating app does: initialize the SDK, hand it the
 * licence, listen for ready clones, read the runtime's description, and try to create a clone.
 * It prints what each call returned.
 */
public class ExampleHostActivity extends Activity {

  /** The licence code an app would ship; the licence core refuses it here. */
  static final String LICENSE_CODE = "EXAMPLE-LICENSE-CODE";

  /** The package to clone: the host app itself is installed on every device. */
  static final String PACKAGE_TO_CLONE = "com.android.settings";

  /**
   * Output goes to standard output, so under Robolectric it appears in the test run's console.
   */
  private final PrintStream out = System.out;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ElveRo.initialize(this);
    out.println("initialize -> isInitialized() = " + ElveRo.isInitialized());

    try {
      ElveRo.configureLicense(LICENSE_CODE);
      out.println("configureLicense -> isLicenseConfigured() = " + ElveRo.isLicenseConfigured());
    } catch (final ElveRoException e) {
      // A refused licence is printed, not rethrown, so the rest of onCreate still runs.
      out.println("configureLicense -> refused: " + e.getCode() + " " + e.getMessage());
    }

    // The callback only prints; its four parameters are the context, package, process name and
    // user id that the SDK passes for a ready clone.
    ElveRo.setGuestReadyCallback((context, packageName, processName, userId) ->
        out.println("guest ready: " + packageName + " in " + processName + " for user " + userId));
    out.println("setGuestReadyCallback -> set");

    out.println("getRuntimeDescription -> " + ElveRo.getRuntimeDescription());
    out.println("getCompatibilityWarnings -> " + ElveRo.getCompatibilityWarnings());

    final List<CloneInfo> clones = ElveRo.getCreatedClones();
    out.println("getCreatedClones -> " + clones.size() + " clone(s)");

    try {
      // A refusal is caught and printed with its code, just as the licence refusal is.
      final CloneInfo clone = ElveRo.createClone(PACKAGE_TO_CLONE);
      out.println("createClone -> " + clone.getPackageName() + " for user " + clone.getUserId());
    } catch (final ElveRoException e) {
      out.println("createClone -> refused: " + e.getCode() + " " + e.getMessage());
    }
  }
}
