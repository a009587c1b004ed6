/*
 * Tests CallerPolicy's pure decisions, taken from a Status and plain process facts with no Binder
 * or /proc access. They cover which statuses are allowed at all, which may hold permissions or
 * pass uid checks, whether a cached identity still matches the live process, and how a process is
 * verified from its names and start times.
 */
package com.elvero.ipc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvero.ipc.CallerPolicy.Status;

import org.junit.Test;

/** The decisions CallerVerifier takes about a calling process. */
public class CallerPolicyTest {

  private static final String HOST = "com.elvero.host";

  @Test
  public void unknownCallersAreRefusedAndOnlyTrustedOnesHoldPermissionsAndUids() {
    // Only UNKNOWN is refused outright; of the statuses shown, only HOST_PROCESS holds
    // permissions. A uid check passes for SELF whatever the uid, for VERIFIED only on an equal
    // uid, and never for DELEGATED.
    assertFalse(CallerPolicy.isAllowed(Status.UNKNOWN));
    assertTrue(CallerPolicy.isAllowed(Status.DELEGATED));
    assertTrue(CallerPolicy.isAllowed(Status.VERIFIED));

    assertTrue(CallerPolicy.allowsPermission(Status.HOST_PROCESS, "p"));
    assertFalse(CallerPolicy.allowsPermission(Status.DELEGATED, "p"));
    assertFalse(CallerPolicy.allowsPermission(Status.UNKNOWN, "p"));

    assertTrue(CallerPolicy.allowsUid(Status.SELF, 10_123, -1));
    assertTrue(CallerPolicy.allowsUid(Status.VERIFIED, 10_123, 10_123));
    assertFalse(CallerPolicy.allowsUid(Status.VERIFIED, 10_123, 10_124));
    assertFalse(CallerPolicy.allowsUid(Status.DELEGATED, 10_123, 10_123));

    assertTrue(CallerPolicy.allowsScope(Status.UNKNOWN, "android", true));
    assertFalse(CallerPolicy.allowsScope(Status.UNKNOWN, "x", false));
    assertTrue(UidPolicy.isTrusted(1000));
    assertFalse(UidPolicy.isTrusted(10_123));
  }

  @Test
  public void aCachedCallerStillMatchesOnlyTheSameLiveProcess() {
    // The 7,9 pairs must agree and both trailing flags must be true. A second start time of 0
    // matches 100, as does 100 itself, but 101 does not.
    assertTrue(CallerPolicy.matchesStartTime(Status.VERIFIED, 7, 9, 7, 9, 100, 0, true, true));
    assertTrue(CallerPolicy.matchesStartTime(Status.VERIFIED, 7, 9, 7, 9, 100, 100, true, true));
    assertFalse(CallerPolicy.matchesStartTime(Status.VERIFIED, 7, 9, 7, 9, 100, 101, true, true));
    assertFalse(CallerPolicy.matchesStartTime(Status.VERIFIED, 7, 9, 8, 9, 100, 0, true, true));
    assertFalse(CallerPolicy.matchesStartTime(Status.VERIFIED, 7, 9, 7, 9, 100, 0, false, true));
    assertFalse(CallerPolicy.matchesStartTime(Status.VERIFIED, 7, 9, 7, 9, 100, 0, true, false));

    // Needs HOST_PROCESS status and exactly equal names; a name with a suffix fails.
    assertTrue(CallerPolicy.matchesHostProcess(Status.HOST_PROCESS, 7, 9, 7, 9, HOST, HOST, 0));
    assertFalse(CallerPolicy.matchesHostProcess(Status.VERIFIED, 7, 9, 7, 9, HOST, HOST, 0));
    assertFalse(CallerPolicy.matchesHostProcess(Status.HOST_PROCESS, 7, 9, 7, 9, HOST, HOST + "0", 0));

    assertTrue(CallerPolicy.matchesProcessName(Status.VERIFIED, 7, 9, 7, 9, "a", "a", 5, true));
    assertFalse(CallerPolicy.matchesProcessName(Status.VERIFIED, 7, 9, 7, 9, "a", "b", 5, true));
    assertFalse(CallerPolicy.matchesProcessName(Status.VERIFIED, 7, 9, 7, 9, "a", "a", 5, false));
  }

  @Test
  public void aProcessIsVerifiedByStableProcFactsOrByTheActivityManagersName() {
    // Passes when the names agree and the start times are equal, and an empty last name still
    // passes. Start times of 50 and 51, third ids of 9 and 8, or a differing second name all fail.
    assertTrue(CallerPolicy.verifyHostProcess(HOST, HOST, 9, 9, 9, HOST, HOST, 50, 50));
    assertTrue(CallerPolicy.verifyHostProcess(HOST, HOST, 9, 9, 9, HOST, "", 50, 50));
    assertFalse(CallerPolicy.verifyHostProcess(HOST, HOST, 9, 9, 9, HOST, HOST, 50, 51));
    assertFalse(CallerPolicy.verifyHostProcess(HOST, HOST, 9, 9, 8, HOST, HOST, 50, 50));
    assertFalse(CallerPolicy.verifyHostProcess(HOST, "other", 9, 9, 9, HOST, HOST, 50, 50));
    assertTrue(CallerPolicy.verifyHostProcessName(HOST, HOST, 9, 9, 9, HOST));
    assertFalse(CallerPolicy.verifyHostProcessName(HOST, HOST, 9, 9, 9, HOST + "1"));

    // An empty third name is accepted but a different one is not, and start times of 0 fail even
    // when equal; two empty names never count as a match.
    assertTrue(CallerPolicy.verifyProcess("s1", "s1", "", 50, 50));
    assertFalse(CallerPolicy.verifyProcess("s1", "s1", "s2", 50, 50));
    assertFalse(CallerPolicy.verifyProcess("s1", "s1", "s1", 0, 0));
    assertTrue(CallerPolicy.processNameMatches("s1", "s1"));
    assertFalse(CallerPolicy.processNameMatches("", ""));

    // /proc unreadable: only a nameless process with a live record and binder passes
    assertTrue(CallerPolicy.allowsUnverifiedProcess("s1", "", true, true, true));
    // A different, non-empty name, or either of the last two flags false, refuses the process.
    assertFalse(CallerPolicy.allowsUnverifiedProcess("s1", "s2", true, true, true));
    assertFalse(CallerPolicy.allowsUnverifiedProcess("s1", "", true, false, true));
    assertFalse(CallerPolicy.allowsUnverifiedProcess("s1", "", true, true, false));
  }
}
