/*
 * Keeps one lazily built JobService per job id and routes job start, job stop and system callbacks
 * to it. A process-wide singleton holds a map from job id to record. getJobService fills that map
 * on first use: it asks the job manager for the current user's record and has the component
 * factory build the service. startJob and stopJob both look the service up this way; stopJob then
 * destroys it and drops its record, so a later start for the same id builds a fresh service.
 * Memory and configuration notifications go to every cached service while the map's lock is held.
 */
package com.elvero.ipc;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Map;

public class JobServiceManager {

    /**
     * Created when the class initialises and shared by every caller of getInstance.
     */
    private static final JobServiceManager INSTANCE = new JobServiceManager();

    public static JobServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Maps job id to record and is guarded by synchronizing on the map itself. Only records whose
     * service was actually created are put here.
     */
    private final Map<Integer, JobServiceRecord> services = new HashMap<>();

    public void release() {

    }

    /**
     * Calls each cached service while holding the map lock, so a concurrent lookup or stopJob
     * waits until the loop ends. Records with a null service are skipped.
     */
    public void notifyLowMemory() {
        synchronized (services) {
            for (JobServiceRecord record : services.values()) {
                JobService service = record.service;
                if (service != null) {
                    service.onLowMemory();
                }
            }
        }
    }

    /**
     * Same loop as notifyLowMemory, passing the trim level through unchanged.
     */
    public void notifyTrimMemory(int level) {
        synchronized (services) {
            for (JobServiceRecord record : services.values()) {
                JobService service = record.service;
                if (service != null) {
                    service.onTrimMemory(level);
                }
            }
        }
    }

    /**
     * Same loop again, handing every cached service the same Configuration object.
     */
    public void notifyConfigurationChanged(Configuration configuration) {
        synchronized (services) {
            for (JobServiceRecord record : services.values()) {
                JobService service = record.service;
                if (service != null) {
                    service.onConfigurationChanged(configuration);
                }
            }
        }
    }

    /**
     * Returns false when no service can be built for the job id and when anything thrown by the
     * lookup or by onStartJob is caught and reported. Otherwise it returns the service's own
     * answer.
     */
    public boolean startJob(JobParameters jobParameters) {
        try {
            JobService service = getJobService(jobParameters.getJobId());
            if (service == null) {
                return false;
            }
            return service.onStartJob(jobParameters);
        } catch (Exception e) {
            ErrorReporter.error(e);
            return false;
        }
    }

    /**
     * If the service was not cached, the lookup builds one just so it can be stopped and
     * destroyed. Unlike startJob, an exception from onStopJob or onDestroy reaches the caller and
     * leaves the record in the map.
     */
    public boolean stopJob(JobParameters jobParameters) {
        JobService service = getJobService(jobParameters.getJobId());
        if (service == null) {
            return false;
        }
        // The onStopJob result is kept and returned only after the service is destroyed and its
        // record removed.
        boolean ret = service.onStopJob(jobParameters);
        service.onDestroy();
        synchronized (services) {
            services.remove(jobParameters.getJobId());
        }
        return ret;
    }

    /**
     * The whole lookup runs under the map lock, so two threads asking for the same job id cannot
     * both build a service.
     */
    JobService getJobService(int jobId) {
        synchronized (services) {
            JobServiceRecord record = services.get(jobId);
            // A cached record with a live service is returned as is. Otherwise a fresh record is
            // fetched and replaces any cached one.
            if (record != null && record.service != null) {
                return record.service;
            }

            try {
                // Looks up the record for the current user id. A failure here or in the factory,
                // including a null record that throws on the next line, is reported and yields
                // null.
                record = AndroidEnv.getJobManager().getJobRecord(AndroidEnv.getUserId(), jobId);
                JobService service = AndroidEnv.getComponentFactory().createJobService(record.serviceInfo);
                record.service = service;
                // A null service is not cached, so the next lookup for this id asks the job
                // manager again.
                if (service == null) {
                    return null;
                }
                services.put(jobId, record);
                return record.service;
            } catch (Throwable e) {
                ErrorReporter.error(e);
                return null;
            }
        }
    }
}
