/*
 * Mirror of the telecom service interface, whose nested Stub mirror exposes asInterface to wrap an
 * IBinder as that interface.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

@ReflectClass("com.android.internal.telecom.ITelecomService")
public interface TelecomServiceMirror {

    @ReflectClass("com.android.internal.telecom.ITelecomService$Stub")
    interface Stub {
        @AsInterfaceOwnerMarker
        IInterface asInterface(IBinder o);
    }
}
