package com.elvero.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts {@link ExampleHostActivity} with Robolectric playing Android: `mvn -B -Pexample test`. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  @Test
  public void runExample() {
    Robolectric.buildActivity(ExampleHostActivity.class).setup();
  }
}
