/*
 * Mutable holder: JobManager.schedule fills serviceInfo, while service stays null until some other
 * code sets it.
 */
package com.elvero.ipc;

import android.app.job.JobService;
import android.content.pm.ServiceInfo;

/** A clone's scheduled job and the JobService that runs it. */
public final class JobServiceRecord {

  public ServiceInfo serviceInfo;
  public JobService service;
}
