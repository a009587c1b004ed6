/*
 * Unit tests of AppExitReporter's static decisions, fed with fixed clock values. They check
 * whether an exit qualifies given the app's last snapshot, the exit record and whether a trace was
 * written, whether a known cause ends the report, and whether an exit record falls recently
 * enough.
 */
package com.elvero.ipc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ApplicationExitInfo;

import org.junit.Test;

/** When an exit report says the exit has no known cause. */
public class AppExitReporterTest {

  /**
   * Fixed "now" values for the wall clock and the elapsed clock; meets subtracts the same delay
   * from both.
   */
  private static final long WALL = 1_700_000_000_000L;
  private static final long ELAPSED = 50_000L;

  /** The app's last snapshot was taken {@code ago} ms before now, on both clocks. */
  private static boolean meets(final long ago, final boolean hasRecord, final int reason,
      final int status, final boolean traceReady) {
    // The first argument says a snapshot exists. With a record, the exit time lies halfway between
    // the snapshot and now, for example WALL - 1000 when ago is 2000; without one it is 0.
    return AppExitReporter.meetsReportCriteria(true, WALL - ago, ELAPSED - ago, WALL, ELAPSED,
        hasRecord, reason, status, hasRecord ? WALL - ago / 2 : 0, traceReady, null);
  }

  @Test
  public void anExitRightAfterTheAppsLastSnapshotWithoutAKnownCauseIsReported() {
    assertTrue(meets(2_000, false, 0, 0, false));
    assertTrue(meets(2_000, true, ApplicationExitInfo.REASON_SIGNALED, 9, false));
    assertTrue(meets(2_000, true, ApplicationExitInfo.REASON_USER_REQUESTED, 0, false));

    assertFalse(AppExitReporter.meetsReportCriteria(false, WALL, ELAPSED, WALL, ELAPSED,
        false, 0, 0, 0, false, null)); // no snapshot from the app
    // At 2000 ms the snapshot counts but at 20000 ms it does not, so the age limit lies between
    // them.
    assertFalse(meets(20_000, false, 0, 0, false)); // snapshot too old
    assertFalse(AppExitReporter.meetsReportCriteria(true, WALL + 5_000, ELAPSED, WALL, ELAPSED,
        false, 0, 0, 0, false, null)); // the wall clock disagrees
    assertFalse(meets(2_000, true, ApplicationExitInfo.REASON_CRASH, 0, false));
    assertFalse(meets(2_000, true, ApplicationExitInfo.REASON_SIGNALED, 11, false));
    assertFalse(meets(2_000, true, ApplicationExitInfo.REASON_SIGNALED, 9, true)); // trace written
  }

  @Test
  public void aKnownCauseEndsTheReport() {
    // The fourth and fifth arguments stay false and null throughout; only the first flag, the
    // reason with its status and the last flag change the outcome.
    assertTrue(AppExitReporter.shouldReport(true, ApplicationExitInfo.REASON_SIGNALED, 9, false,
        null, false));
    assertFalse(AppExitReporter.shouldReport(false, ApplicationExitInfo.REASON_SIGNALED, 9, false,
        null, false));
    assertFalse(AppExitReporter.shouldReport(true, ApplicationExitInfo.REASON_SIGNALED, 9, false,
        null, true)); // native crash
    assertFalse(AppExitReporter.shouldReport(true, ApplicationExitInfo.REASON_SIGNALED, 6, false,
        null, false));
    assertFalse(AppExitReporter.shouldReport(true, ApplicationExitInfo.REASON_EXIT_SELF, 1, false,
        null, false));
  }

  @Test
  public void exitRecordsCountFromTheProcessStartToTheExit() {
    // The exit time must lie between the process start and now: with the start at WALL - 1000,
    // WALL - 500 counts, while WALL - 1500 and WALL + 1 do not.
    assertTrue(AppExitReporter.isRecentEnough(WALL - 500, WALL - 1_000, WALL));
    assertFalse(AppExitReporter.isRecentEnough(WALL - 1_500, WALL - 1_000, WALL)); // an older process
    assertFalse(AppExitReporter.isRecentEnough(WALL + 1, WALL - 1_000, WALL));
    assertTrue(AppExitReporter.isRecentEnough(WALL - 900, 0, WALL)); // start unknown: the last second
    assertFalse(AppExitReporter.isRecentEnough(WALL - 1_100, 0, WALL));
  }
}
