/*
 * Empty interface whose annotation names the class android.app.IActivityTaskManager.
 */
package com.elvero.ipc;

@BindClass("android.app.IActivityTaskManager")
public interface ActivityTaskManagerInterface {
}
