/*
 * Tests the session log under Robolectric. Entries written through the static logEvent and
 * logError calls are found again by scanning the log directory. The rolling sink is driven
 * directly by reflection so that rotation can be watched with a tiny size limit. sanitize is
 * checked for its length cap and for null. setUp initialises the log with the application before
 * every test, so all tests write into the same log directory.
 */
package com.elvero.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session log: events and errors, rotation, redaction. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTest {

  /**
   * The length that sanitize is expected to cut to; redactionCutsOverlongText fails if the log's
   * own cap differs from this value.
   */
  private static final int MAX_MESSAGE_CHARS = 128 * 1024;

  @Before
  public void setUp() {
    DiagnosticLog.init(RuntimeEnvironment.getApplication());
  }

  @Test
  public void eventsAndErrorsGoIntoTheSessionLog() throws Exception {
    DiagnosticLog.logEvent("tag", "event-line");
    DiagnosticLog.logError("tag", "error-line", new IllegalStateException("boom"));

    // No file name is assumed: fileContaining scans the log directory for the file that holds the
    // error text, and the event line must be in that same file.
    final String log = read(fileContaining("error-line"));
    assertTrue(log.contains("tag event-line"));
    // An error entry is the tag and message on one line, then the throwable's class name and
    // message on the next.
    assertTrue(log.contains("tag error-line\n" + IllegalStateException.class.getName() + ": boom"));
  }

  @Test
  public void fullLogRotatesAndKeepsTwoOlderFiles() throws Exception {
    // the session log's own sink, with a limit small enough to fill: 2 older files, as the session log keeps
    final Class<?> type = Class.forName(DiagnosticLog.class.getName() + "$RollingFile");
    final Constructor<?> create = type.getDeclaredConstructor(File.class, long.class, int.class);
    final Method append = type.getDeclaredMethod("appendLine", String.class, boolean.class);
    create.setAccessible(true);
    append.setAccessible(true);
    final File current = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rolling");
    final Object sink = create.newInstance(current, 25L, 2);
    for (int i = 1; i <= 4; i++) {
      append.invoke(sink, "line-" + i + "-padding", true);
    }

    assertEquals("line-4-padding\n", read(current));
    assertEquals("line-3-padding\n", read(rotated(current, 1)));
    assertEquals("line-2-padding\n", read(rotated(current, 2)));
    assertFalse(rotated(current, 3).exists());
  }

  @Test
  public void redactionCutsOverlongText() {
    // new char[n] is filled with '\0', which replace turns into 'y', giving MAX_MESSAGE_CHARS + 10
    // characters of 'y'.
    final String overlong = new String(new char[MAX_MESSAGE_CHARS + 10]).replace('\0', 'y');
    assertEquals(MAX_MESSAGE_CHARS, DiagnosticLog.sanitize(overlong).length());
    assertEquals("short text", DiagnosticLog.sanitize("short text"));
    // null yields an empty string rather than an exception.
    assertEquals("", DiagnosticLog.sanitize(null));
  }

  private static File rotated(final File file, final int number) {
    // The path is the current file's absolute path, then a suffix from StringDecryptor.decrypt,
    // then the rotation number; per the assertions above, number 1 holds the most recently rotated
    // line.
    return new File(file.getAbsolutePath() + StringDecryptor.decrypt("", "") + number);
  }

  private static File fileContaining(final String text) throws Exception {
    final File[] files = DiagnosticLog.getLogDir().listFiles();
    assertNotNull(files);
    for (final File file : files) {
      if (file.isFile() && read(file).contains(text)) {
        return file;
      }
    }
    // The message names the directory, so a failure shows where the search looked.
    throw new AssertionError(text + " not in " + DiagnosticLog.getLogDir());
  }

  private static String read(final File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
