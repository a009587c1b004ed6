package com.elvero.ipc;

import android.os.RemoteException;

/** Keeps one session per (package, user) with its guest processes. */
public final class SessionManager {

  private static final SessionManager INSTANCE = new SessionManager();

  private SessionManager() {
  }

  public static SessionManager getInstance() {
    return INSTANCE;
  }

  public boolean launch(final String packageName, final int userId) {
    throw new UnsupportedOperationException("SessionManager.launch: issue 6");
  }

  public SessionInfo getSession(final String packageName, final int userId) throws RemoteException {
    throw new UnsupportedOperationException("SessionManager.getSession: issue 6");
  }

  public void stopSession(final String packageName, final int userId) {
    throw new UnsupportedOperationException("SessionManager.stopSession: issue 6");
  }
}
