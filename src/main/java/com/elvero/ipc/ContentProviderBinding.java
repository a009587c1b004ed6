/*
 * An empty interface whose annotation names the IContentProvider binder interface.
 */
package com.elvero.ipc;

@FrameworkInterface("android.content.IContentProvider")
public interface ContentProviderBinding {
}
