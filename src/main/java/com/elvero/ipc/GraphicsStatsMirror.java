/*
 * Mirror of the graphics stats binder interface, whose nested Stub mirror exposes asInterface to
 * wrap an IBinder.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

@ReflectClass("android.view.IGraphicsStats")
public interface GraphicsStatsMirror {
    @ReflectClass("android.view.IGraphicsStats$Stub")
    interface Stub {
        @AsInterfaceOwnerMarker
        IInterface asInterface(IBinder o);
    }
}
