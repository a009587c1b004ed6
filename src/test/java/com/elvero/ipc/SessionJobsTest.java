/*
 * Drives a clone's life through AndroidEnv and the ElveRo SDK. Launching starts the stub
 * ElveRoCommandActivity, and building that activity under Robolectric plays the guest side: it
 * binds the clone and calls the GuestReadyCallback. Pids are set through ShadowProcess, because
 * the slot, CallerVerifier's registration and the kill on stop all hang on the pid, while the host
 * keeps PID. Later tests stop a bound clone and read its exit report, reuse a freed slot, check
 * registration rules and run a scheduled job in the clone's service. bindClone is also used by
 * NotificationServiceTest.
 */
package com.elvero.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.elvero.sdk.CloneId;
import com.elvero.sdk.CloneProcess;
import com.elvero.sdk.ElveRo;
import com.elvero.sdk.ElveRoCommandActivity;
import com.elvero.testapp.SyncService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

/** Launch a clone, the guest side, its processes, stop it, and its jobs (AndroidEnv as ElveRoManager calls it). */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

  private static final String PKG = InstallJobsTest.PKG;
  /**
   * The host's pid, which bindClone restores; a guest built without setting a pid binds under it
   * too.
   */
  private static final int PID = 4321;

  private final Application app = RuntimeEnvironment.getApplication();
  private AndroidEnv env;
  /** What the GuestReadyCallback received: context, package, process name, user. */
  private Object[] ready;

  @Before
  public void setUp() throws Exception {
    ElveRo.initialize(app);
    env = InstallJobsTest.startEnv(app);
    install(0);
    // The callback stores its four arguments in ready, and launchAndBind reads the process name
    // from it.
    ElveRo.setGuestReadyCallback((context, packageName, processName, userId) ->
        ready = new Object[] {context, packageName, processName, userId});
  }

  @After
  public void tearDown() {
    // Users 0 to 2 cover every user a test installs for.
    for (int userId = 0; userId < 3; userId++) {
      AndroidEnv.getSessionManager().stopSession(PKG, userId);
    }
  }

  private void install(final int userId) throws Exception {
    assertTrue(env.installApk(InstallJobsTest.apk("testapp.apk"), userId).isDefault);
  }

  private Intent launch(final int userId) {
    // launchApp only starts the stub activity; the shadow hands back that intent for the guest
    // side to use.
    assertTrue(env.launchApp(PKG, userId));
    return shadowOf(app).getNextStartedActivity();
  }

  /** Android (Robolectric) starts the stub activity; returns the clone's process name. */
  private String launchAndBind(final int userId) {
    // Clearing ready first makes a guest that never binds fail at ready[2], instead of passing on
    // an earlier launch's value.
    ready = null;
    Robolectric.buildActivity(ElveRoCommandActivity.class, launch(userId)).setup();
    return (String) ready[2];
  }

  /**
   * Installs the APK for user 0, launches its clone and binds it in a process of its own (pid), as
   * Android starts the stub there; this (host) process keeps PID.
   */
  static void bindClone(final Application app, final String apk, final String packageName, final int pid)
      throws Exception {
    assertTrue(AndroidEnv.getInstance().installApk(InstallJobsTest.apk(apk), 0).isDefault);
    assertTrue(AndroidEnv.getInstance().launchApp(packageName, 0));
    // The pid is set before the activity is built so the guest binds under it, then reset so later
    // host calls keep PID.
    ShadowProcess.setPid(pid);
    Robolectric.buildActivity(ElveRoCommandActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    ShadowProcess.setPid(PID);
  }

  @Test
  public void launchStartsTheStubActivityWithTheCommandAndRefusesAnUninstalledPackage() {
    // An uninstalled package is refused before any activity starts.
    assertFalse(env.launchApp("com.elvero.absent", 0));
    assertNull(shadowOf(app).getNextStartedActivity());

    final Intent started = launch(0);
    assertEquals(new ComponentName(app, ElveRoCommandActivity.class), started.getComponent());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // The command carries the package, then the user id as a string.
    final String[] command = started.getStringArrayExtra(ElveRoCommandActivity.EXTRA_COMMAND_ID);
    assertEquals(PKG, command[0]);
    assertEquals("0", command[1]);
  }

  @Test
  public void theStartedStubBindsTheCloneInItsSlotAndTellsTheCallback() {
    final String processName = launchAndBind(0);

    assertEquals(PKG, ready[1]);
    assertEquals(0, ready[3]);
    // The clone's process name derives from the host's package, while its Context reports the
    // clone's package and its virtual data dir.
    assertTrue(processName.startsWith(app.getPackageName()));
    final Context guest = (Context) ready[0];
    assertEquals(PKG, guest.getPackageName());
    assertEquals(VirtualDirs.dataDir(PKG, 0).getAbsolutePath(), guest.getDataDir().getPath());
    assertEquals(PKG, AndroidEnv.getAppPackageName());
    // No pid was set, so the guest registered under the host's PID.
    assertTrue(CallerVerifier.isRegisteredPid(PID));
  }

  @Test
  public void runningProcessesListTheBoundClone() {
    launch(0);
    assertTrue(ElveRo.getRunningCloneProcesses().isEmpty()); // no process before the guest binds

    final String processName = launchAndBind(0);
    final ShadowActivityManager system = shadowOf(app.getSystemService(ActivityManager.class));
    system.setProcesses(List.of()); // a pid the system does not list is not running
    assertTrue(ElveRo.getRunningCloneProcesses().isEmpty());

    // Once the system lists the pid under the clone's process name, its package, pid, importance
    // and uid are copied into the CloneProcess.
    final ActivityManager.RunningAppProcessInfo guest =
        new ActivityManager.RunningAppProcessInfo(processName, PID, new String[] {PKG});
    guest.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    guest.uid = 10077;
    system.setProcesses(List.of(guest));
    final List<CloneProcess> processes = ElveRo.getRunningCloneProcesses();
    assertEquals(1, processes.size());
    assertEquals(PKG, processes.get(0).getPackageName());
    assertEquals(processName, processes.get(0).getProcessName());
    assertEquals(PID, processes.get(0).getPid());
    assertEquals(guest.importance, processes.get(0).getImportance());
    assertEquals(10077, processes.get(0).getUid());
  }

  @Test
  public void stopEndsTheProcessAndWritesAnExitReport() throws Exception {
    final String processName = launchAndBind(0);
    // The system's record of the clone process's exit, from its activity manager as the code names it.
    final ActivityManager system = app.getSystemService(ActivityManager.class);
    // The exit record is keyed by the clone's process name and pid; the report written on stop
    // must carry its description.
    shadowOf(system).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(processName).setPid(PID).setReason(ApplicationExitInfo.REASON_PERMISSION_CHANGE)
        .setDescription("exit recorded by the system").setTimestamp(System.currentTimeMillis()).build());
    shadowOf(app).setSystemService(StringDecryptor.decrypt("", ""), system);
    // Stopping kills the pid, drops its CallerVerifier registration and starts the exit report off
    // the test thread.
    ElveRo.stopClone(new CloneId(PKG, 0));

    assertTrue(ElveRo.getRunningCloneProcesses().isEmpty());
    assertTrue(ShadowProcess.wasKilled(PID));
    assertFalse(CallerVerifier.isRegisteredPid(PID));
    File report = null;
    // Polls up to 200 times at 100 ms each, about 20 s, for a log file whose name holds both the
    // package and the pid; a missing dir counts as having no files.
    for (int wait = 0; report == null && wait < 200; wait++) { // written by the reporter's thread
      final File[] files = DiagnosticLog.getLogDir().listFiles();
      for (final File file : files == null ? new File[0] : files) {
        if (file.getName().contains(PKG) && file.getName().contains(Integer.toString(PID))) {
          report = file;
        }
      }
      Thread.sleep(100);
    }
    assertTrue("exit report in " + DiagnosticLog.getLogDir(), report != null);
    assertTrue(new String(Files.readAllBytes(report.toPath())).contains("exit recorded by the system"));
  }

  @Test
  public void twoClonesGetTwoSlotsAndAStoppedClonesSlotIsReused() throws Exception {
    install(1);
    install(2);
    final String first = launchAndBind(0);
    // Each launch gets its own pid, as a separate process would; two running clones get different
    // slots and so different process names.
    ShadowProcess.setPid(PID + 1); // the second clone's own process
    final String second = launchAndBind(1);
    assertNotEquals(first, second);

    // Stopping user 0's clone frees its slot, so user 2's clone lands in it and gets the first
    // process name again.
    ElveRo.stopClone(PKG, 0);
    ShadowProcess.setPid(PID + 2);
    assertEquals(first, launchAndBind(2));
  }

  @Test
  public void aGuestIsRegisteredOnlyForItsOwnProcess() {
    // A running record for slot 3 under PID; registration must match both the pid and that slot's
    // process name.
    final AppRecord record = new AppRecord();
    record.appInfo = app.getApplicationInfo();
    record.slot = 3;
    record.processName = PackageInfos.processNameForSlot(3);
    record.pid = PID;
    record.uid = android.os.Process.myUid();
    record.startTime = 1;
    record.state = AppRecord.STATE_RUNNING;
    final Binder binder = new Binder();
    record.callback = () -> binder;

    // A wrong pid is refused, and so is the right pid with slot 4's name; only the exact pair
    // registers.
    assertFalse(CallerVerifier.registerCaller(record,
        new CallerVerifier.ProcessInfo(PID + 7, record.processName, 0)));
    assertFalse(CallerVerifier.registerCaller(record,
        new CallerVerifier.ProcessInfo(PID, PackageInfos.processNameForSlot(4), 0)));
    assertTrue(CallerVerifier.registerCaller(record,
        new CallerVerifier.ProcessInfo(PID, record.processName, 0)));
    // Unregistering keeps this record out of the shared registry for later tests.
    CallerVerifier.unregisterCaller(record);
  }

  @Test
  public void jobServiceManagerRunsTheClonesScheduledJobInItsJobService() {
    launchAndBind(0);
    // Scheduling for user 0 succeeds for SyncService, which the test APK declares, and fails for a
    // component the APK lacks.
    assertTrue(AndroidEnv.getJobManager().schedule(0,
        new JobInfo.Builder(7, new ComponentName(PKG, PKG + ".SyncService")).setMinimumLatency(1).build()));
    assertFalse(AndroidEnv.getJobManager().schedule(0,
        new JobInfo.Builder(8, new ComponentName(PKG, PKG + ".Absent")).setMinimumLatency(1).build()));

    // Job id 7 is the job scheduled above; SyncService.started holding this same object shows that
    // the job reached the clone's service.
    final JobParameters params =
        new JobParameters(null, null, 7, null, null, null, 0, false, false, false, null, null, null);
    assertTrue(JobServiceManager.getInstance().startJob(params));
    assertSame(params, SyncService.started);
  }
}
