/*
 * Wraps a remote IPackageManager binder service, bound through RemoteServiceClient by way of
 * getServiceName and asInterface, so callers get package queries without handling binder errors.
 * Most methods fetch the current service with getService, forward the call, and turn a missing
 * service or a remote exception into null, an empty list, an empty array or false instead of
 * throwing. Many methods share one FailureTracker: a successful remote call resets it, failures
 * are recorded into it, and some methods skip the remote call while it reports blocked or has too
 * many failures. On DeadObjectException several methods call connect() and retry once. When
 * getApplicationInfo or getPackageInfo cannot reach the service, a synthetic record is built
 * locally, with its APK path found by probing candidate files under a per-thread re-entry guard.
 */
package com.elvero.ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.elvero.entity.pm.InstallOption;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Meant to be used through the shared instance from getInstance, but the constructor is public,
 * and each extra instance gets its own FailureTracker and so its own blocked state.
 */
public class PackageManagerProxy extends RemoteServiceClient<IPackageManager> {

    /**
     * Assigned in the static initializer at the end of the class, so it is non-null once the class
     * has been initialized.
     */
    private static final PackageManagerProxy instance;
    // Guards against re-entrant APK lookups, in each thread.
    private static final ThreadLocal<Boolean> resolving = ThreadLocal.withInitial(() -> false);
    /**
     * Per-instance failure state read and written by the query methods below: reset() after any
     * successful remote call that touches it, recordFailure() after failed ones, and isBlocked()
     * or getFailureCount() checked before some calls.
     */
    private final FailureTracker failureTracker;

    /**
     * Binds through connect() and then clears the failure count before checking the result, so a
     * blocked tracker is unblocked even when the service is still missing afterwards. The outcome
     * is only logged; neither a null service nor an exception reaches the caller.
     */
    public void ensureConnected() {
        ErrorReporter.debug(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""));
        connect();
        resetFailureCount();
        try {
            if (getService() != null) {
                ErrorReporter.debug(StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""));
                return;
            }
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
        } catch (Exception e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
        }
    }

    /**
     * Tries one reconnect through ensureConnected when no service is bound. It can still return
     * null, and getApplicationInfo and getPackageInfo use that null to switch to their synthetic
     * fallbacks.
     */
    public IPackageManager getConnectedService() {
        IPackageManager service = getService();
        if (service == null) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
            ensureConnected();
            service = getService();
        }
        return service;
    }

    public PackageManagerProxy() {
        this.failureTracker = new FailureTracker();
    }

    public static PackageManagerProxy getInstance() {
        return instance;
    }

    /**
     * Second attempt for resolveService after a remote failure. It reconnects and calls the
     * service again without checking isBlocked, because the first attempt has already passed that
     * gate. Any failure here is recorded and gives null; it never loops back into resolveService.
     */
    private ResolveInfo resolveServiceFallback(Intent intent, int flags, String resolvedType, int userId) {
        ResolveInfo result = null;
        connect();
        try {
            IPackageManager service = getService();
            if (service != null) {
                result = service.resolveService(intent, flags, resolvedType, userId);
                failureTracker.reset();
            }
        } catch (Exception e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            failureTracker.recordFailure();
        }
        return result;
    }

    /**
     * Reports dead both when no service is bound and when the bound binder is no longer alive. Its
     * only side effect is resetting the tracker when the binder is alive; a dead binder is not
     * recorded as a failure here.
     */
    private boolean isBinderDead() {
        IPackageManager service = getService();
        if (service != null) {
            if (service.asBinder().isBinderAlive()) {
                failureTracker.reset();
                return false;
            }
        }
        return true;
    }

    @Override
    protected IPackageManager asInterface(IBinder iBinder) {
        return IPackageManager.Stub.asInterface(iBinder);
    }

    /**
     * Returns null without any remote call while the tracker is blocked. A missing service also
     * gives null but is not counted as a failure.
     */
    public ResolveInfo resolveService(Intent intent, int flags, String resolvedType, int userId) {
        if (failureTracker.isBlocked()) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
            return null;
        }
        try {
            IPackageManager service = getService();
            if (service != null) {
                ResolveInfo result = service.resolveService(intent, flags, resolvedType, userId);
                failureTracker.reset();
                return result;
            }
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
        } catch (DeadObjectException e) {
            // DeadObjectException is a subclass of RemoteException, so it must be caught first to
            // be logged apart; both paths record a failure and then make one retry through
            // resolveServiceFallback.
            ErrorReporter.warn(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), e);
            failureTracker.recordFailure();
            return resolveServiceFallback(intent, flags, resolvedType, userId);
        } catch (RemoteException e) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), e);
            failureTracker.recordFailure();
            return resolveServiceFallback(intent, flags, resolvedType, userId);
        } catch (Exception e) {
            // Non-binder exceptions are counted but not retried, since reconnecting would not
            // change their cause.
            ErrorReporter.error(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            failureTracker.recordFailure();
        }
        return null;
    }

    @Override
    protected String getServiceName() {
        return StringDecryptor.decrypt("", "");
    }

    /**
     * Does nothing when no service is bound. Remote errors are reported but not fed to the failure
     * tracker, so they never block later queries.
     */
    public void deletePackage(String packageName) {
        try {
            IPackageManager service = getService();
            if (service != null) {
                service.deletePackage(packageName);
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
    }

    /**
     * Public so that a caller, and ensureConnected after each reconnect, can lift a blocked state
     * without waiting for a successful query.
     */
    public void resetFailureCount() {
        failureTracker.reset();
        ErrorReporter.debug(StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", ""));
    }

    /**
     * Picks the first entry whose activityInfo has both a non-empty packageName and a non-empty
     * name, skipping null entries. For example, [null, entry with empty name, entry for X] gives
     * X. A null or empty list, or no such entry, gives null.
     */
    private static ActivityInfo firstValidActivity(List<ResolveInfo> activities) {
        if (activities == null) {
            return null;
        }
        for (ResolveInfo resolveInfo : activities) {
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo.packageName == null
                        || activityInfo.packageName.isEmpty()) {
                    continue;
                }
                if (activityInfo.name == null || activityInfo.name.isEmpty()) {
                    continue;
                }
                return activityInfo;
            }
        }
        return null;
    }

    /**
     * Builds an explicit launch intent for an app known to the remote service. With a dead binder
     * it goes straight to the host system's launch intent. Otherwise it queries activities for the
     * package with a first category, then with a second one, and falls back to the host system
     * only when neither query yields a usable activity. queryIntentActivities can return an empty
     * list when its tracker gates trip, or the service's raw result; firstValidActivity copes with
     * both.
     */
    public Intent buildLaunchIntent(String packageName, int userId) {
        if (isBinderDead()) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName
                            + StringDecryptor.decrypt("", ""));
            return this.getLaunchIntent(packageName);
        }
        final Intent primaryIntent =
                new Intent(StringDecryptor.decrypt("", ""));
        primaryIntent.addCategory(StringDecryptor.decrypt("", ""));
        primaryIntent.setPackage(packageName);
        final List<ResolveInfo> primaryActivities =
                this.queryIntentActivities(primaryIntent, 0,
                        primaryIntent.resolveTypeIfNeeded(
                                AndroidEnv.getContext().getContentResolver()), userId);
        ActivityInfo activity =
                firstValidActivity(primaryActivities);
        if (activity == null) {
            // The second query reuses the same Intent object, so the first category must be
            // removed before the other is added, or both would be required when matching.
            primaryIntent.removeCategory(
                    StringDecryptor.decrypt("", ""));
            primaryIntent.addCategory(
                    StringDecryptor.decrypt("", ""));
            primaryIntent.setPackage(packageName);
            final List<ResolveInfo> fallbackActivities =
                    this.queryIntentActivities(primaryIntent, 0,
                            primaryIntent.resolveTypeIfNeeded(
                                    AndroidEnv.getContext().getContentResolver()), userId);
            activity =
                    firstValidActivity(fallbackActivities);
        }
        // Reached also when both queries were refused by the failure gates, so launching still has
        // a chance through the host PackageManager.
        if (activity == null) {
            return this.getLaunchIntent(packageName);
        }
        // The copy keeps the action and whichever category produced the match. setFlags replaces
        // every flag with FLAG_ACTIVITY_NEW_TASK, which lets the intent be started from a
        // non-activity context, and setClassName pins the exact component.
        final Intent intent =
                new Intent(primaryIntent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(activity.packageName, activity.name);
        return intent;
    }

    /**
     * Returns null without calling out while the tracker is blocked. On DeadObjectException it
     * records a failure, reconnects and retries once inline. If the retry fails too, a second
     * failure is recorded, so one call can add two. Other remote and runtime errors are counted
     * but not retried.
     */
    public ResolveInfo resolveActivity(Intent intent, int flags, String resolvedType, int userId) {
        if (failureTracker.isBlocked()) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
            return null;
        }
        try {
            IPackageManager service = getService();
            if (service != null) {
                ResolveInfo result = service.resolveActivity(intent, flags, resolvedType, userId);
                failureTracker.reset();
                return result;
            }
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
        } catch (DeadObjectException e) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            failureTracker.recordFailure();
            connect();
            try {
                IPackageManager service = getService();
                // If the reconnect still leaves no service, control falls out of the catch to the
                // final return null without recording another failure.
                if (service != null) {
                    ResolveInfo result = service.resolveActivity(intent, flags, resolvedType, userId);
                    failureTracker.reset();
                    return result;
                }
            } catch (Exception retryError) {
                ErrorReporter.error(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        retryError);
                failureTracker.recordFailure();
            }
        } catch (RemoteException e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""),
                    e);
            failureTracker.recordFailure();
        } catch (Exception e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""),
                    e);
            failureTracker.recordFailure();
        }
        return null;
    }

    /**
     * Uses the host context's own PackageManager, not the remote service, so it only finds
     * packages the host system knows. It is accepted only when the system intent names a
     * component. It is copied before setFlags so the system's returned object is left unchanged,
     * and the copy's flags are replaced with FLAG_ACTIVITY_NEW_TASK. Any exception gives null.
     */
    private Intent getLaunchIntent(String pkg) {
        try {
            Intent intent =
                    AndroidEnv.getContext().getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent != null && intent.getComponent() != null) {
                Intent copy =
                        new Intent(intent);
                copy.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return copy;
            }
        } catch (Exception e) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + pkg, e);
        }
        return null;
    }

    /**
     * Resolves a provider by authority string through the remote getProviderInfo overload that
     * takes an authority. It follows the same blocked gate, single reconnect retry after
     * DeadObjectException, and failure counting as resolveActivity.
     */
    public ProviderInfo resolveContentProvider(String authority, int flags, int userId) {
        if (failureTracker.isBlocked()) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
            return null;
        }
        try {
            IPackageManager service = getService();
            if (service != null) {
                ProviderInfo result = service.getProviderInfo(authority, flags, userId);
                failureTracker.reset();
                return result;
            }
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
        } catch (DeadObjectException e) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            failureTracker.recordFailure();
            connect();
            try {
                IPackageManager service = getService();
                if (service != null) {
                    ProviderInfo result =
                            service.getProviderInfo(authority, flags, userId);
                    failureTracker.reset();
                    return result;
                }
            } catch (Exception retryError) {
                ErrorReporter.error(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt(
                        "", ""), retryError);
                failureTracker.recordFailure();
            }
        } catch (RemoteException e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""),
                    e);
            failureTracker.recordFailure();
        } catch (Exception e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""),
                    e);
            failureTracker.recordFailure();
        }
        return null;
    }

    /**
     * No failure tracking and no retry. Only RemoteException is caught, so runtime exceptions from
     * the service call reach the caller.
     */
    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags, int userId) {
        try {
            IPackageManager service = getService();
            return service == null ? null : service.resolveIntent(intent, resolvedType, flags, userId);
        } catch (RemoteException e) {
            logError(e);
            return null;
        }
    }

    /**
     * A plain pass-through with no tracker use or retry. It gives null when no service is bound
     * and for every exception, logging the component with the error.
     */
    public ActivityInfo getReceiverInfo(ComponentName component, int flags, int userId) {
        try {
            IPackageManager service =
                    getService();
            if (service == null) {
                ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""));
                return null;
            }
            return service.getReceiverInfo(component, flags, userId);
        } catch (RemoteException e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + component, e);
            return null;
        } catch (Exception e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + component, e);
            return null;
        }
    }

    /**
     * Never returns null: a missing service, a null remote result and every failure map to the
     * immutable Collections.EMPTY_LIST, which callers must not modify. Only DeadObjectException
     * gets a reconnect and one retry; other RemoteExceptions fall into the generic catch and are
     * only counted. There is no isBlocked gate here.
     */
    public List<ResolveInfo> queryIntentServices(Intent intent, int flags, int userId) {
        try {
            IPackageManager service = getService();
            if (service == null) {
                return Collections.EMPTY_LIST;
            }
            List<ResolveInfo> result = service.queryIntentServices(intent, flags, userId);
            failureTracker.reset();
            return (result != null) ? result : Collections.EMPTY_LIST;
        } catch (DeadObjectException e) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), e);
            failureTracker.recordFailure();
            connect();
            try {
                IPackageManager service = getService();
                if (service != null) {
                    final List<ResolveInfo> services = service.queryIntentServices(intent, flags, userId);
                    failureTracker.reset();
                    return (services != null) ? services : Collections.EMPTY_LIST;
                }
            } catch (Exception retryError) {
                ErrorReporter.error(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        retryError);
                failureTracker.recordFailure();
            }
        } catch (Exception e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""),
                    e);
            failureTracker.recordFailure();
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Goes through getConnectedService, so one reconnect is tried before giving up. A missing
     * service or any exception yields a synthetic record from createFallbackApplicationInfo. A
     * null returned by the service itself is passed through unchanged.
     */
    public ApplicationInfo getApplicationInfo(String packageName, int flags, int userId) {
        try {
            final IPackageManager connectedService = this.getConnectedService();
            if (connectedService == null) {
                ErrorReporter.warn(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""));
                return this.createFallbackApplicationInfo(packageName, flags, userId);
            }
            return connectedService.getApplicationInfo(packageName, flags, userId);
        }
        catch (RemoteException e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName, e);
            return this.createFallbackApplicationInfo(packageName, flags, userId);
        }
        catch (Exception e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName, e);
            return this.createFallbackApplicationInfo(packageName, flags, userId);
        }
    }

    /**
     * Component-based counterpart of resolveContentProvider, with no tracker use or retry; null on
     * a missing service or on any exception.
     */
    public ProviderInfo getProviderInfo(ComponentName component, int flags, int userId) {
        try {
            IPackageManager service =
                    getService();
            if (service == null) {
                ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""));
                return null;
            }
            return service.getProviderInfo(component, flags, userId);
        } catch (RemoteException e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("",
                    "") + component, e);
            return null;
        } catch (Exception e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("",
                    "") + component, e);
            return null;
        }
    }

    /**
     * Same shape as getProviderInfo: a direct call with null for a missing service and for every
     * exception.
     */
    public ActivityInfo getActivityInfo(ComponentName component, int flags, int userId) {
        try {
            IPackageManager service =
                    getService();
            if (service == null) {
                ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""));
                return null;
            }
            return service.getActivityInfo(component, flags, userId);
        } catch (RemoteException e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("",
                    "") + component, e);
            return null;
        } catch (Exception e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("",
                    "") + component, e);
            return null;
        }
    }

    /**
     * Has two gates before any remote call: a blocked tracker, and a failure count of 2 or more.
     * Either one gives an empty list, so buildLaunchIntent's queries stop reaching the service
     * after repeated failures until something resets the tracker. On success the service's result
     * is returned as is, which may be null.
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, int flags, String resolvedType, int userId) {
        if (failureTracker.isBlocked()) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
            return Collections.EMPTY_LIST;
        }
        if (failureTracker.getFailureCount() >= 2) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
            return Collections.EMPTY_LIST;
        }
        try {
            IPackageManager service = getService();
            if (service != null) {
                List<ResolveInfo> result = service.queryIntentActivities(intent, flags, resolvedType, userId);
                failureTracker.reset();
                return result;
            }
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
            return Collections.EMPTY_LIST;
        } catch (DeadObjectException e) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            // The failure is recorded before the count is read, so this call's own dead-binder
            // error counts toward the limit of 3 that decides whether the reconnect attempt also
            // retries the query.
            failureTracker.recordFailure();
            connect();
            if (failureTracker.getFailureCount() < 3) {
                try {
                    IPackageManager service = getService();
                    if (service != null) {
                        List<ResolveInfo> result = service.queryIntentActivities(intent, flags, resolvedType, userId);
                        failureTracker.reset();
                        return result;
                    }
                } catch (Exception retryError) {
                    ErrorReporter.error(
                            StringDecryptor.decrypt("", ""),
                            StringDecryptor.decrypt("", ""),
                            retryError);
                    failureTracker.recordFailure();
                }
            } else {
                ErrorReporter.warn(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""));
            }
            return Collections.EMPTY_LIST;
        } catch (RemoteException e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""),
                    e);
            failureTracker.recordFailure();
            logError(e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Tries one reconnect through getConnectedService. The remote result goes through
     * PackageInfoUtils.fixUp and its return value is returned. A missing service, or any exception
     * from the call or from fixUp, produces a synthetic PackageInfo instead.
     */
    public PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        try {
            IPackageManager service = this.getConnectedService();
            if (service == null) {
                ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""));
                return this.createFallbackPackageInfo(packageName, flags, userId);
            }
            return PackageInfoUtils.fixUp(service.getPackageInfo(packageName,
                    flags,
                    userId));
        } catch (RemoteException e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName, e);
            return this.createFallbackPackageInfo(packageName, flags, userId);
        } catch (Exception e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName, e);
            return this.createFallbackPackageInfo(packageName, flags, userId);
        }
    }

    /**
     * Answers false at once when the binder is missing or dead, through rejectPackage, without
     * touching the service. A DeadObjectException during the call gets one reconnect and retry.
     * Every failure path, including a retry that finds no service, ends at the final false.
     */
    public boolean isPackageAvailable(String packageName, int userId) {
        if (isBinderDead()) {
            ErrorReporter.warn(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName
                            + StringDecryptor.decrypt("", ""));
            return rejectPackage(packageName);
        }
        try {
            IPackageManager service = getService();
            if (service != null) {
                boolean result = service.isPackageAvailable(packageName, userId);
                failureTracker.reset();
                return result;
            }
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
        } catch (DeadObjectException e) {
            ErrorReporter.warn(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            failureTracker.recordFailure();
            connect();
            try {
                IPackageManager service = getService();
                if (service != null) {
                    boolean result = service.isPackageAvailable(packageName, userId);
                    failureTracker.reset();
                    return result;
                }
            } catch (Exception retryError) {
                ErrorReporter.error(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        retryError);
                failureTracker.recordFailure();
            }
        } catch (RemoteException e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            failureTracker.recordFailure();
        } catch (Exception e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            failureTracker.recordFailure();
        }
        return false;
    }

    /**
     * Does nothing when no service is bound. Remote errors are reported only and are not counted
     * by the failure tracker.
     */
    public void setPackageSuspended(String packageName, int userId) {
        try {
            IPackageManager service = getService();
            if (service != null) {
                service.setPackageSuspended(packageName, userId);
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
    }

    /**
     * Accepts a path only if it lacks a fixed substring, exists, is readable and is at least 1024
     * bytes long. A 512-byte file is rejected as too small to be a real archive, while 1024 bytes
     * passes. Any exception, including the NullPointerException from a null path, gives false.
     */
    private boolean isValidApkFile(String apkPath) {
        try {
            if (apkPath.contains(StringDecryptor.decrypt("", ""))) {
                return false;
            }
            File apkFile =
                    new File(apkPath);
            if (!apkFile.exists()) {
                return false;
            }
            if (!apkFile.canRead()) {
                ErrorReporter.debug(StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", "") + apkPath);
                return false;
            }
            long length = apkFile.length();
            if (length < 1024L) {
                ErrorReporter.debug(StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", "") + apkPath
                                + StringDecryptor.decrypt("", "") + length + StringDecryptor.decrypt("", ""));
                return false;
            }
            return true;
        } catch (Exception e) {
            ErrorReporter.debug(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + apkPath
                            + StringDecryptor.decrypt("", "") + e.getMessage());
            return false;
        }
    }

    public ServiceInfo getServiceInfo(ComponentName component, int flags, int userId) {
        try {
            IPackageManager service =
                    getService();
            if (service == null) {
                ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""));
                return null;
            }
            return service.getServiceInfo(component, flags, userId);
        } catch (RemoteException e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("",
                    "") + component, e);
            return null;
        } catch (Exception e) {
            ErrorReporter.error(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("",
                    "") + component, e);
            return null;
        }
    }

    /**
     * No failure tracking. A DeadObjectException triggers one reconnect and retry, and anything
     * else from the retry gives an empty list. The service's result is returned unchanged on
     * success, so it can be null.
     */
    public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags, String resolvedType, int userId) {
        try {
            IPackageManager service = getService();
            if (service != null) {
                return service.queryBroadcastReceivers(intent, flags, resolvedType, userId);
            }
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
            return Collections.EMPTY_LIST;
        } catch (DeadObjectException e) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            connect();
            try {
                IPackageManager service = getService();
                if (service != null) {
                    return service.queryBroadcastReceivers(intent, flags, resolvedType, userId);
                }
            } catch (Exception retryError) {
                ErrorReporter.error(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""), retryError);
            }
            return Collections.EMPTY_LIST;
        } catch (RemoteException e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            logError(e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Does nothing when no service is bound; remote errors are reported but not counted.
     */
    public void clearApplicationData(String packageName, int userId) {
        try {
            IPackageManager service = getService();
            if (service != null) {
                service.clearApplicationData(packageName, userId);
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
    }

    /**
     * Logs the package and returns false in every case, so isPackageAvailable can report
     * unavailability in one expression.
     */
    private boolean rejectPackage(String packageName) {
        ErrorReporter.debug(
                StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "") + packageName
                        + StringDecryptor.decrypt("", ""));
        return false;
    }

    /**
     * Same pattern as queryBroadcastReceivers: no tracker use, one reconnect retry after
     * DeadObjectException, an immutable empty list on failure, and the raw remote result, possibly
     * null, on success.
     */
    public List<ProviderInfo> queryContentProviders(String authority, int flags, int uid, int userId) {
        try {
            IPackageManager service = getService();
            if (service != null) {
                return service.queryContentProviders(authority, flags, uid, userId);
            }
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
            return Collections.EMPTY_LIST;
        } catch (DeadObjectException e) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            connect();
            try {
                IPackageManager service = getService();
                if (service != null) {
                    return service.queryContentProviders(authority, flags, uid, userId);
                }
            } catch (Exception retryError) {
                ErrorReporter.error(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""), retryError);
            }
            return Collections.EMPTY_LIST;
        } catch (RemoteException e) {
            ErrorReporter.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""), e);
            logError(e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Scans a fixed base directory in two levels. First it keeps subdirectories whose names have a
     * fixed prefix and suffix, then inside each it keeps directories named packageName followed by
     * '-'. It checks a fixed file name inside each one with isValidApkFile. The '-' keeps "com.a"
     * from matching "com.ab-1", since the prefix becomes "com.a-". The first valid file wins, in
     * listFiles order, which is not sorted. Errors are logged and give null.
     */
    private String findApkPath(String packageName) {
        try {
            final File baseDir =
                    new File(StringDecryptor.decrypt("", ""));
            if (baseDir.exists() && baseDir.isDirectory()) {
                final File[] matchingDirs = baseDir.listFiles((dir, name) -> name.startsWith(StringDecryptor.decrypt("", "")) && name.endsWith(StringDecryptor.decrypt("", "")));
                // listFiles returns null when the directory cannot be read, so this check prevents
                // a NullPointerException in the loop below.
                if (matchingDirs == null) {
                    return null;
                }
                for (final File matchingDir : matchingDirs) {
                    if (matchingDir.isDirectory()) {
                        final File[] packageDirs = matchingDir.listFiles((dir, name) -> name.startsWith(packageName + '-'));
                        if (packageDirs == null) {
                            continue;
                        }
                        for (final File packageDir : packageDirs) {
                            if (packageDir.isDirectory()) {
                                final File apkFile = new File(packageDir,
                                        StringDecryptor.decrypt("", ""));
                                if (this.isValidApkFile(apkFile.getAbsolutePath())) {
                                    return apkFile.getAbsolutePath();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.debug(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName
                            + StringDecryptor.decrypt("", "") + e.getMessage());
        }
        return null;
    }

    /**
     * Each entry is passed to PackageInfoUtils.fixUp and its return value is discarded, so only
     * effects on the entry itself carry through. A missing service, a null list or a
     * RemoteException gives an immutable empty list.
     */
    public List<PackageInfo> getInstalledPackages(int flags, int userId) {
        try {
            IPackageManager service = getService();
            List<PackageInfo> list = service == null ? null : service.getInstalledPackages(flags, userId);
            if (list != null) {
                for (PackageInfo info : list) {
                    PackageInfoUtils.fixUp(info);
                }
            }
            return (list != null) ? list : Collections.emptyList();
        } catch (RemoteException e) {
            ErrorReporter.error(e);
            return Collections.emptyList();
        }
    }

    /**
     * The user id comes from AndroidEnv.getUserId, not from the caller. The result is an empty
     * array when no service is bound or on RemoteException, and otherwise the service's array as
     * returned.
     */
    public String[] getPackagesForUid(int uid) {
        try {
            IPackageManager service = getService();
            return service == null ? new String[0] : service.getPackageNames(AndroidEnv.getUserId(), uid);
        } catch (RemoteException e) {
            ErrorReporter.error(e);
            return new String[0];
        }
    }

    /**
     * The per-thread flag makes a nested call on the same thread return null at once instead of
     * running the search again. The flag is cleared in finally so an exception cannot leave the
     * thread locked out of later lookups. A nested call never sets the flag, so clearing it here
     * happens only in the outermost call.
     */
    private String locatePackageApk(String packageName) {
        if (resolving.get()) {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", ""));
            return null;
        }
        resolving.set(true);
        try {
            ErrorReporter.debug(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName);
            final String[] possiblePaths = {
                    StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName + StringDecryptor.decrypt("", "")
            };
            // Fixed candidate paths are tried in order before the directory scan, so a valid file
            // at an early candidate wins over any match the scan would find.
            for (final String path : possiblePaths) {
                if (this.isValidApkFile(path)) {
                    ErrorReporter.debug(StringDecryptor.decrypt("", ""),
                            StringDecryptor.decrypt("", "") + path);
                    return path;
                }
            }
            final String discoveredPath = this.findApkPath(packageName);
            if (discoveredPath != null) {
                ErrorReporter.debug(StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", "") + discoveredPath);
                return discoveredPath;
            }
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName
                            + StringDecryptor.decrypt("", ""));
            return null;
        } finally {
            resolving.set(false);
        }
    }

    /**
     * Before handing the archive to the service, it parses it with the host PackageManager. An
     * archive whose package name equals the host's own package is refused with a TagMessage
     * carrying a fixed value, and the service is never called. Parse errors, including a
     * NullPointerException from a null package name, are only logged and the install goes ahead.
     * Only RemoteException from the service is caught, giving null.
     */
    public TagMessage installPackage(String packagePath, InstallOption option, int userId) {
        try {
            if (packagePath != null && !packagePath.isEmpty()) {
                try {
                    final PackageInfo packageArchiveInfo =
                            AndroidEnv.getPackageManager().getPackageArchiveInfo(packagePath, 0);
                    if (packageArchiveInfo != null) {
                        final String packageName = packageArchiveInfo.packageName;
                        if (packageName.equals(AndroidEnv.getHostPackageName())) {
                            ErrorReporter.warn(
                                    StringDecryptor.decrypt("", ""),
                                    StringDecryptor.decrypt("", "") +
                                            packageName);
                            return new TagMessage()
                                    .setValue(
                                            StringDecryptor.decrypt("", ""));
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.warn(
                            StringDecryptor.decrypt("", ""),
                            StringDecryptor.decrypt("", "") + packagePath, e);
                }
            }
            IPackageManager service = getService();
            return service == null ? null : service.installPackage(packagePath, option, userId);
        } catch (RemoteException e) {
            logError(e);
            return null;
        }
    }

    /**
     * A pass-through with an immutable empty list for a missing service or a RemoteException. A
     * null from the service is returned unchanged.
     */
    public List<ApplicationInfo> getInstalledApplications(int flags, int userId) {
        try {
            IPackageManager service = getService();
            return service == null ? Collections.EMPTY_LIST : service.getInstalledApplications(flags, userId);
        } catch (RemoteException e) {
            ErrorReporter.error(e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Does nothing when no service is bound; remote errors are reported but not counted.
     */
    public void setApplicationHidden(String packageName, int userId) {
        try {
            IPackageManager service = getService();
            if (service != null) {
                service.setApplicationHidden(packageName, userId);
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
    }

    /**
     * Returns the service's CloneRecord list for the user. A missing service or a RemoteException
     * gives an immutable empty list.
     */
    public List<CloneRecord> getPackageSummaries(int userId) {
        try {
            IPackageManager service = getService();
            return service == null ? Collections.EMPTY_LIST : service.getPackageList(userId);
        } catch (RemoteException e) {
            ErrorReporter.error(e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Single place through which several methods send bare exceptions to ErrorReporter.
     */
    private void logError(Throwable t) {
        ErrorReporter.error(t);
    }

    private ApplicationInfo createFallbackApplicationInfo(String packageName, int flags, int userId) {
        ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "") + packageName);
        final ApplicationInfo appInfo =
                new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.uid = 0;
        final String apkPath =
                this.locatePackageApk(packageName);
        if (apkPath != null) {
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
        } else {
            ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + packageName
                            + StringDecryptor.decrypt("", ""));
            appInfo.sourceDir = null;
            appInfo.publicSourceDir = null;
        }
        appInfo.dataDir = StringDecryptor.decrypt("", "") + packageName;
        appInfo.nativeLibraryDir = StringDecryptor.decrypt("", "") + packageName;
        appInfo.metaData = new Bundle();
        appInfo.splitNames = new String[0];
        final int flags2 = 0x408000;
        appInfo.flags |= flags2;
        return appInfo;
    }

    private PackageInfo createFallbackPackageInfo(String packageName, int flags, int userId) {
        ErrorReporter.warn(StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "") + packageName);
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionCode = 1;
        packageInfo.versionName =
                StringDecryptor.decrypt("", "");
        packageInfo.applicationInfo =
                this.createFallbackApplicationInfo(packageName, flags, userId);
        packageInfo.firstInstallTime = System.currentTimeMillis();
        packageInfo.lastUpdateTime = System.currentTimeMillis();
        packageInfo.installLocation = 0;
        packageInfo.gids = new int[0];
        packageInfo.splitNames = new String[0];
        packageInfo.signatures = new Signature[0];
        return packageInfo;
    }

    static {
        // Runs once at class initialization. resolving is declared earlier, so it is already
        // initialized here. The set(false) only affects the initializing thread's value, which
        // withInitial already makes false.
        instance = new PackageManagerProxy();
        resolving.set(false);
    }
}
