/*
 * Mirror of the Wi-Fi manager binder interface, whose nested Stub mirror exposes asInterface to
 * wrap an IBinder.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

@ReflectClass("android.net.wifi.IWifiManager")
public interface WifiManagerMirror {

    @ReflectClass("android.net.wifi.IWifiManager$Stub")
    interface Stub {
        @AsInterfaceOwnerMarker
        IInterface asInterface(IBinder o);
    }
}
