/*
 * An empty interface whose annotation names ActivityThread$AppBindData.
 */
package com.elvero.ipc;

@FrameworkInterface("android.app.ActivityThread$AppBindData")
public interface ActivityThreadAppBindData {
}
