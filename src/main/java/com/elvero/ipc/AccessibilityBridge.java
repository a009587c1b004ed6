package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;

@StubTarget("android.view.accessibility.IAccessibilityManager$Stub")
public interface AccessibilityBridge {
    @CheckAsInterfaceMarker
    Method _check_asInterface(IBinder binder);

    IInterface asInterface(IBinder binder);
}
