package com.elvero.ipc;

import android.app.Activity;
import android.os.Bundle;

/**
 * The guest side: started by Android in a clone's process slot, binds the clone there and tells
 * the {@link GuestReadyListener}.
 */
public class CommandActivityBase extends Activity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    throw new UnsupportedOperationException("CommandActivityBase.onCreate: issue 6");
  }
}
