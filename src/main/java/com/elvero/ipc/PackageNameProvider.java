/*
 * Supplies the host package name through a single method.
 */
package com.elvero.ipc;

/** Gives the host app's package name to the environment. */
public interface PackageNameProvider {
  String getPackageName();
}
