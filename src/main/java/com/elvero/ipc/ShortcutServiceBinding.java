package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Type-safe binding to {@code android.content.pm.IShortcutService} for IPC
 */
@FrameworkClass("android.content.pm.IShortcutService")
public interface ShortcutServiceBinding {

    @FrameworkClass("android.content.pm.IShortcutService$Stub")
    interface ShortcutServiceStubFactory {
        /**
         * Wraps {@code IShortcutService.Stub.asInterface(IBinder)}
         */
        @ReflectiveCall
        IInterface asInterface(IBinder binder);
    }
}
