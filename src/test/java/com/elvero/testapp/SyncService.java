/*
 * Keeps the parameters of the most recent started job in a static field that tests read.
 * onStartJob reports that the work is still running, and onStopJob asks for no reschedule.
 */
package com.elvero.testapp;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The test app's .SyncService (src/test/data) as a JobService: the APK has no code, its class is here. */
public class SyncService extends JobService {

  public static JobParameters started;

  @Override
  public boolean onStartJob(final JobParameters params) {
    started = params;
    return true;
  }

  @Override
  public boolean onStopJob(final JobParameters params) {
    return false;
  }
}
