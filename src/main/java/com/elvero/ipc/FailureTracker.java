/*
 * Counts consecutive call failures of one service client in a thread-safe counter. Callers check
 * isBlocked before a call, call recordFailure after a failed one and reset after a success.
 * Example: three failures in a row bring the count to 3, and isBlocked stays true until reset.
 */
package com.elvero.ipc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Circuit breaker shared by all calls of one service client: failures are counted until a call
 * succeeds; from {@link #MAX_FAILURES} on, calls are skipped.
 */
public final class FailureTracker {

  /** The count at which calls stop being tried (the proxy retries only below it). */
  static final int MAX_FAILURES = 3;

  private final AtomicInteger failures = new AtomicInteger();

  public void reset() {
    failures.set(0);
  }

  public void recordFailure() {
    failures.incrementAndGet();
  }

  public boolean isBlocked() {
    return failures.get() >= MAX_FAILURES;
  }

  public int getFailureCount() {
    return failures.get();
  }
}
