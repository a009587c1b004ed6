/*
 * Sends log lines to android.util.Log and, for info, warnings and errors, also to DiagnosticLog;
 * debug lines go to Log only. A thread-local flag stops reentry: if DiagnosticLog itself reports
 * through here while writing, the nested call still reaches Log but not DiagnosticLog again.
 */
package com.elvero.ipc;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static log facade: every call goes to android.util.Log, and warnings and errors also into the
 * {@link DiagnosticLog} session log.
 */
public final class ErrorReporter {

  private static final String DEFAULT_TAG = ErrorReporter.class.getSimpleName();

  /** Guards against DiagnosticLog reporting its own failures back here. */
  private static final ThreadLocal<Boolean> reporting = new ThreadLocal<>();

  private ErrorReporter() {
  }

  public static void debug(final String tag, final String message) {
    // String.valueOf turns a null message into the text "null", so a null never reaches Log.
    Log.d(tag, String.valueOf(message));
  }

  public static void info(final String tag, final String message) {
    Log.i(tag, String.valueOf(message));
    toDiagnosticLog(tag, message, null);
  }

  public static void warn(final String tag, final String message) {
    warn(tag, message, null);
  }

  public static void warn(final String tag, final String message, final Throwable error) {
    Log.w(tag, String.valueOf(message), error);
    toDiagnosticLog(tag, message, error);
  }

  public static void error(final String tag, final String message) {
    error(tag, message, null);
  }

  public static void error(final Throwable error) {
    // With a null Throwable the message is null as well, and it is logged as the text "null".
    error(DEFAULT_TAG, error == null ? null : error.toString(), error);
  }

  public static void error(final String tag, final String message, final Throwable error) {
    Log.e(tag, String.valueOf(message), error);
    toDiagnosticLog(tag, message, error);
  }

  /** Error sink handed to {@link ClassInstanceFactory#register}. */
  public static void report(final String tag, final String message, final Throwable error) {
    error(tag, message, error);
  }

  public static String stackTrace(final Throwable error) {
    if (error == null) {
      // Returns empty text rather than null, so callers can append the result directly.
      return "";
    }
    final StringWriter out = new StringWriter();
    error.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  private static void toDiagnosticLog(final String tag, final String message, final Throwable error) {
    // The flag is set for the span of one DiagnosticLog write on this thread; a nested report from
    // inside that write stops here.
    if (Boolean.TRUE.equals(reporting.get())) {
      return;
    }
    reporting.set(Boolean.TRUE);
    try {
      if (error == null) {
        DiagnosticLog.logEvent(tag, message);
      } else {
        DiagnosticLog.logError(tag, message, error);
      }
    } catch (final RuntimeException ignored) {
      // the log itself failed; android.util.Log already has the line
    } finally {
      // Cleared in finally, so the flag is gone even when DiagnosticLog throws, and later reports
      // on this thread reach it again.
      reporting.remove();
    }
  }
}
