package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

@FrameworkTarget("android.app.IApplicationThread")
public interface ApplicationThreadBridge {
    @CallbackAnnotation
    void scheduleServiceArgs();

    @FrameworkTarget("android.app.IApplicationThread$Stub")
    interface Stub {
        @AsInterfaceOwnerMarker
        IInterface asInterface(IBinder binder);
    }
}
