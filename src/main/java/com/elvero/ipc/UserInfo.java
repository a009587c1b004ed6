/*
 * Immutable holder for a single virtual user id; nothing else is stored.
 */
package com.elvero.ipc;

/** A virtual user of the clone space. */
public final class UserInfo {

  public final int userId;

  public UserInfo(final int userId) {
    this.userId = userId;
  }
}
