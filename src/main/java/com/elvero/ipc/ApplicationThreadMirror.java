/*
 * Empty mirror type that its annotation binds to the hidden application thread interface.
 */
package com.elvero.ipc;

@HiddenClass("android.app.IApplicationThread")
public interface ApplicationThreadMirror {
}
