/*
 * Empty interface whose annotation names the class android.app.IApplicationThread$Stub.
 */
package com.elvero.ipc;

@BindClass("android.app.IApplicationThread$Stub")
public interface ApplicationThreadStub {
}
