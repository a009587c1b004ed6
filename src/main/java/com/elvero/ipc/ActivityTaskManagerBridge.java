package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

@FrameworkTarget("android.app.IActivityTaskManager")
public interface ActivityTaskManagerBridge {
    @FrameworkTarget("android.app.IActivityTaskManager$Stub")
    interface Stub {
        @AsInterfaceOwnerMarker
        IInterface asInterface(IBinder binder);
    }
}
