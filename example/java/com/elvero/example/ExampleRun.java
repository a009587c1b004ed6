/*
 * Starts the example activity under Robolectric so that its printed SDK results can be seen
 * without a device.
 */
package com.elvero.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Starts {@link ExampleHostActivity} with Robolectric playing Android: `mvn -B -Pexample test`. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  @Test
  public void runExample() {
    // Robolectric's process has pid 0, which no caller check accepts: give it this JVM's pid.
    ShadowProcess.setPid((int) ProcessHandle.current().pid());
    // setup() drives the activity through create, start and resume, so onCreate makes every
    // example call.
    Robolectric.buildActivity(ExampleHostActivity.class).setup();
  }
}
