package com.elvero.ipc;

import android.app.Application;
import android.os.Process;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
  @Test
  public void scratch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("PID=" + Process.myPid() + " uid=" + Process.myUid() + " proc=" + Application.getProcessName());
    System.out.println("CALLER " + android.os.Binder.getCallingPid() + " " + CallerVerifier.currentCaller().state);
    AndroidEnv env = AndroidEnv.getInstance(); env.attach(app, app::getPackageName); env.start();
    AndroidEnv.getPackageService().ensureConnected();
    System.out.println("SVC " + AndroidEnv.getPackageService().getConnectedService());
    try {
      ClassLoader l = new dalvik.system.PathClassLoader(InstallJobsTest.apk("testapp.apk").getPath(), null, getClass().getClassLoader());
      System.out.println("LOADER " + l + " " + l.loadClass("com.elvero.ipc.SessionJobsTest"));
      l.loadClass("com.elvero.testapp.SyncService");
    } catch (Throwable t) {
      t.printStackTrace(System.out);
    }
  }
}
