package com.elvero.ipc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class H9ProbeTest {
    @Test
    public void probe() {
        System.out.println("PROBE pid=" + android.os.Process.myPid() + " uid=" + android.os.Process.myUid()
            + " cpid=" + android.os.Binder.getCallingPid() + " cuid=" + android.os.Binder.getCallingUid()
            + " proc=" + android.app.Application.getProcessName());
        AndroidEnv.getInstance().attach(RuntimeEnvironment.getApplication(), null);
        System.out.println("PROBE host=" + AndroidEnv.getHostPackageName() + " server=" + AndroidEnv.getInstance().isServerProcess()
            + " caller=" + CallerVerifier.currentCaller().state
            + " am=" + RuntimeEnvironment.getApplication().getSystemService(""));
    }
}
