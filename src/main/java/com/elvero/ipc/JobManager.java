/*
 * Records clone jobs in one process-wide map. schedule resolves the job's JobService through the
 * package service for the given user and stores a record, and getJobRecord finds it again by the
 * same user and job id. All access to the map is synchronized on the map itself.
 */
package com.elvero.ipc;

import android.app.job.JobInfo;
import android.content.pm.ServiceInfo;

import java.util.HashMap;
import java.util.Map;

/** Keeps the clones' scheduled jobs. */
public final class JobManager {

  private static final JobManager INSTANCE = new JobManager();

  /** By user and job id. */
  private final Map<Long, JobServiceRecord> jobs = new HashMap<Long, JobServiceRecord>();

  private JobManager() {
  }

  public static JobManager getInstance() {
    return INSTANCE;
  }

  private static long key(final int userId, final int jobId) {
    // Example: user 1 and job -1 give 0x1FFFFFFFF. Without the mask, a negative job id's sign bits
    // would overwrite the user half.
    return ((long) userId << 32) | (jobId & 0xffffffffL);
  }

  /**
   * Keeps a clone's job for its JobService, which the package service resolves in the clone's
   * package. False when the clone declares no such service.
   */
  public boolean schedule(final int userId, final JobInfo job) {
    final ServiceInfo serviceInfo =
        AndroidEnv.getPackageService().getServiceInfo(job.getService(), 0, userId);
    if (serviceInfo == null) {
      return false;
    }
    final JobServiceRecord record = new JobServiceRecord();
    record.serviceInfo = serviceInfo;
    synchronized (jobs) {
      // A second schedule with the same user and id replaces the earlier record; the new record's
      // service field starts null.
      jobs.put(key(userId, job.getId()), record);
    }
    return true;
  }

  public JobServiceRecord getJobRecord(final int userId, final int jobId) {
    synchronized (jobs) {
      return jobs.get(key(userId, jobId));
    }
  }
}
