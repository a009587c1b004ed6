/*
 * An empty interface whose annotation names the IMediaRouterService binder interface.
 */
package com.elvero.ipc;

@FrameworkInterface("android.media.IMediaRouterService")
public interface MediaRouterServiceBinding {
}
