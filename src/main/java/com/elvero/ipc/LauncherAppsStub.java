/*
 * Empty mirror type bound to the hidden launcher apps stub class.
 */
package com.elvero.ipc;

@HiddenClass("android.content.pm.ILauncherApps$Stub")
public interface LauncherAppsStub {
}
