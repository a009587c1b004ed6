/*
 * Mirror of the persistent data block service interface, whose nested Stub mirror exposes
 * asInterface to turn an IBinder into that service interface.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

@ReflectClass("android.service.persistentdata.IPersistentDataBlockService")
public interface PersistentDataBlockMirror {
    @ReflectClass("android.service.persistentdata.IPersistentDataBlockService$Stub")
    interface Stub {
        @AsInterfaceOwnerMarker
        IInterface asInterface(IBinder o);
    }
}
