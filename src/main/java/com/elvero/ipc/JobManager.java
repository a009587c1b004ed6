package com.elvero.ipc;

/** Keeps the clones' scheduled jobs. */
public final class JobManager {

  private static final JobManager INSTANCE = new JobManager();

  private JobManager() {
  }

  public static JobManager getInstance() {
    return INSTANCE;
  }

  public JobServiceRecord getJobRecord(final int userId, final int jobId) {
    throw new UnsupportedOperationException("JobManager.getJobRecord: issue 6");
  }
}
