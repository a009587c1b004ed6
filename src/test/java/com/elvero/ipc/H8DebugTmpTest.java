package com.elvero.ipc;

import android.app.Application;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H8DebugTmpTest {
  @Test
  public void debug() {
    Application app = RuntimeEnvironment.getApplication();
    AndroidEnv.getInstance().attach(app, null);
    AndroidEnv.getInstance().start();
    System.out.println("host=" + AndroidEnv.getHostPackageName() + " proc=" + AndroidEnv.currentProcessName());
    String key = CommandProviderBase.serviceKey(IAccountManager.NAME, IAccountManager.class);
    System.out.println("key=" + key + " found=" + CommandProviderBase.findService(key));
    try {
      Bundle b = app.getContentResolver().call(CommandProviderBase.authority(AndroidEnv.getHostPackageName()),
          CommandProviderBase.METHOD_GET_SERVICE, key, null);
      System.out.println("reply=" + b + " binder=" + (b == null ? null : b.getBinder(CommandProviderBase.KEY_BINDER)));
    } catch (Throwable t) { t.printStackTrace(System.out); }
  }
}
