/*
 * Names the framework's IUsageStatsManager interface and nests a wrapper for its Stub's
 * asInterface, marked for reflective calls.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

@FrameworkClass("android.app.usage.IUsageStatsManager")
public interface UsageStatsManagerBinding {

    @FrameworkClass("android.app.usage.IUsageStatsManager$Stub")
    interface UsageStatsManagerStubFactory {
        /**
         * Wraps {@code IUsageStatsManager.Stub.asInterface(IBinder)}
         */
        @ReflectiveCall
        IInterface asInterface(IBinder binder);
    }
}
