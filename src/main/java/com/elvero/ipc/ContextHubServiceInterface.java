/*
 * Declares, under annotations naming the context hub service and its Stub, an asInterface method
 * that takes a binder.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

@RefClass("android.hardware.location.IContextHubService")
public interface ContextHubServiceInterface {

    @RefClass("android.hardware.location.IContextHubService$Stub")
    interface Stub {
        @ReflectiveCall
        IInterface asInterface(IBinder binder);
    }
}
