/*
 * Mirror of IntentSender whose single accessor returns the mTarget interface.
 */
package com.elvero.ipc;

import android.os.IInterface;

@ReflectClass("android.content.IntentSender")
public interface IntentSenderMirror {
    @ArrayGetter
    IInterface mTarget();
}
