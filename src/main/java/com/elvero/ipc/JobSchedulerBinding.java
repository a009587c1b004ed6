/*
 * An empty interface whose annotation names the IJobScheduler binder interface.
 */
package com.elvero.ipc;

@FrameworkInterface("android.app.job.IJobScheduler")
public interface JobSchedulerBinding {
}
