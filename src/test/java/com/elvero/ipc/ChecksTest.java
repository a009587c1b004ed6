/*
 * Robolectric tests of several runtime checks: RuntimeConfig's module lookup, size check and
 * heap-based buffer size, ZipArchiveScanner on real, empty and broken archives, the one-way states
 * of ActivityRecordToken, and CallerVerifier. The CallerVerifier tests set the calling uid and pid
 * through Robolectric's binder shadow, so the same process can appear as itself, as an unknown
 * caller or as a registered guest. record and token build the inputs that registerCaller and
 * registerBinder check.
 */
package com.elvero.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;

import com.elvero.ipc.CallerPolicy.Status;
import com.elvero.ipc.CallerVerifier.CallerIdentity;
import com.elvero.ipc.CallerVerifier.IdentityScope;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static final String PKG = "com.example.app";

    @Before
    public void setUp() {
        // A real process has a pid; Robolectric's is 0 until set.
        ShadowProcess.setPid(4321);
        AndroidEnv.getInstance().attach(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * Fills every field the binder registry checks: package, slot, a non-zero start time, a
     * slot-based process name and uid 10123. The last test breaks one field at a time.
     */
    private static AppRecord record(int slot) {
        AppRecord record = new AppRecord();
        record.appInfo = new ApplicationInfo();
        record.appInfo.packageName = PKG;
        record.slot = slot;
        record.startTime = 1000L;
        record.processName = PKG + ":p" + slot;
        record.appUid = 10123;
        return record;
    }

    /**
     * Writes one byte per named entry; with no names, the file is a valid zip that has no entries.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = temp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(1);
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Each call builds a new token, so two tokens with equal content are still different objects,
     * which one binder check relies on.
     */
    private static ActivityRecordToken token() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.example.app";
        info.name = "com.example.app.Main";
        return ActivityRecordToken.create(new Intent(), info, null, 0);
    }

    @Test
    public void runtimeConfigFindsModulesAndChecksSizes() throws Exception {
        // Lookup is by exact name: the default module comes back as the same instance, and a name
        // with a suffix gives null.
        assertSame(RuntimeConfig.DEFAULT_MODULE,
                RuntimeConfig.findModuleByName(RuntimeConfig.DEFAULT_MODULE.getName()));
        assertNull(RuntimeConfig.findModuleByName(RuntimeConfig.DEFAULT_MODULE.getName() + "-other"));

        File file = temp.newFile();
        long minSize = RuntimeConfig.DEFAULT_MODULE.getMinSize();
        // Exactly minSize bytes is valid and one byte fewer is not; a missing file and null are
        // reported invalid rather than throwing.
        Files.write(file.toPath(), new byte[(int) minSize]);
        assertTrue(RuntimeConfig.isSizeValid(file, RuntimeConfig.DEFAULT_MODULE));
        Files.write(file.toPath(), new byte[(int) minSize - 1]);
        assertFalse(RuntimeConfig.isSizeValid(file, RuntimeConfig.DEFAULT_MODULE));
        assertFalse(RuntimeConfig.isSizeValid(new File(temp.getRoot(), "missing"), RuntimeConfig.DEFAULT_MODULE));
        assertFalse(RuntimeConfig.isSizeValid(null, RuntimeConfig.DEFAULT_MODULE));
    }

    @Test
    public void runtimeConfigPicksBufferSizeFromHeap() {
        long max = Runtime.getRuntime().maxMemory();
        // More than 512 MiB of maximum heap picks the large size and more than 256 MiB the medium
        // one, so a 384 MiB heap expects MEDIUM_BUFFER_SIZE.
        int expected = max > 512L << 20 ? RuntimeConfig.LARGE_BUFFER_SIZE
                : max > 256L << 20 ? RuntimeConfig.MEDIUM_BUFFER_SIZE : RuntimeConfig.SMALL_BUFFER_SIZE;
        assertEquals(expected, RuntimeConfig.pickBufferSize());
    }

    @Test
    public void zipArchiveScannerChecksMarkerAndRequiredEntry() throws Exception {
        // The marker and the required entry are hidden names; every entry name carries them here.
        File withMarker = zip("with.zip", "classes.dex", "lib/x86/libapp.so");
        assertTrue(new ZipArchiveScanner(withMarker).hasRequiredEntry());
        assertTrue(ZipArchiveScanner.checkArchive(withMarker));

        File withoutMarker = zip("without.zip");
        assertFalse(new ZipArchiveScanner(withoutMarker).hasRequiredEntry());
        // checkArchive stays true even without the required entry or for bytes that are not a zip,
        // while hasRequiredEntry is false for both.
        assertTrue(ZipArchiveScanner.checkArchive(withoutMarker));

        File notAZip = temp.newFile("broken.zip");
        Files.write(notAZip.toPath(), new byte[]{1, 2, 3});
        assertFalse(new ZipArchiveScanner(notAZip).hasRequiredEntry());
        assertTrue(ZipArchiveScanner.checkArchive(notAZip));
    }

    @Test
    public void activityRecordTokenStartsAtMostOnce() {
        ActivityRecordToken token = token();
        assertTrue(token.canStart());
        // After a successful tryStart, canStart, a second tryStart and tryMarkStopping all return
        // false.
        assertTrue(token.tryStart());
        assertFalse(token.canStart());
        assertFalse(token.tryStart());
        assertFalse(token.tryMarkStopping());
    }

    @Test
    public void activityRecordTokenStoppingOrFinishedCannotStart() {
        ActivityRecordToken stopping = token();
        assertTrue(stopping.tryMarkStopping());
        assertFalse(stopping.canStart());
        assertFalse(stopping.tryStart());
        // A stopping token cannot start but can still finish, and markFinished returns true only
        // the first time.
        assertTrue(stopping.markFinished());

        ActivityRecordToken finished = token();
        assertTrue(finished.markFinished());
        assertFalse(finished.canStart());
        assertFalse(finished.tryStart());
        assertFalse(finished.markFinished());
    }

    @Test
    public void callerVerifierChecksTheCaller() {
        // Under Robolectric the caller is this process, which is also the server process.
        assertEquals(Status.SELF, CallerVerifier.checkPermission("perm").state);
        assertEquals(Status.SELF, CallerVerifier.checkUid(10123).state);
        // SELF passes any uid or package, yet a null permission and an empty or null package name
        // still throw SecurityException.
        assertEquals(Status.SELF, CallerVerifier.checkPackageName(PKG, 10123).state);
        assertThrows(SecurityException.class, () -> CallerVerifier.checkPermission(null));
        assertThrows(SecurityException.class, () -> CallerVerifier.checkPackageName("", 10123));
        assertThrows(SecurityException.class, () -> CallerVerifier.checkPackageName(null, 10123));

        // A calling uid one above this process makes the caller UNKNOWN, and every check then
        // throws instead of returning.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertEquals(Status.UNKNOWN, CallerVerifier.currentCaller().state);
        assertThrows(SecurityException.class, () -> CallerVerifier.checkPermission("perm"));
        assertThrows(SecurityException.class, () -> CallerVerifier.checkUid(10123));
        assertThrows(SecurityException.class, () -> CallerVerifier.checkPackageName(PKG, 10123));
    }

    @Test
    public void aRegisteredGuestThatFailsTheRecheckIsNoLongerVerified() {
        AppRecord record = record(3);
        record.processName = PackageInfos.processNameForSlot(3);
        record.pid = 5001;
        record.uid = Process.myUid();
        record.state = AppRecord.STATE_RUNNING;
        Binder binder = new Binder();
        record.callback = () -> binder;
        // Registers pid 5001 under the process name for slot 3 and with start time 0.
        assertTrue(CallerVerifier.registerCaller(record,
            new CallerVerifier.ProcessInfo(5001, record.processName, 0L))); // no start time
        ShadowBinder.setCallingPid(5001);
        assertEquals(Status.VERIFIED, CallerVerifier.currentCaller().state);

        // The system now lists pid 5001 under another process name (its activity manager, as the
        // code names it), and the recheck is due.
        ActivityManager system = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(system).setProcesses(
            List.of(new RunningAppProcessInfo("com.other", 5001, new String[] {"com.other"})));
        // Installs the shadowed manager under the name from StringDecoder, so the verifier's
        // process lookup sees the changed list.
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(StringDecoder.decode("", ""), system);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // With the name now different, the three-second step is enough to make the recheck run,
        // and the caller falls to UNKNOWN.
        assertEquals(Status.UNKNOWN, CallerVerifier.currentCaller().state);
        // Registration is static state, so it is removed here to keep it out of other tests.
        CallerVerifier.unregisterCaller(record);
    }

    @Test
    public void callerVerifierIdentityScopes() {
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        // A self scope reports SELF and passes uid checks, but checkPermission still throws; once
        // closed, the outer UNKNOWN caller is back.
        try (IdentityScope self = CallerVerifier.enterSelfScope()) {
            assertEquals(Status.SELF, CallerVerifier.currentCaller().state);
            assertEquals(Status.SELF, CallerVerifier.checkUid(10123).state);
            assertThrows(SecurityException.class, () -> CallerVerifier.checkPermission("perm"));
        }
        assertEquals(Status.UNKNOWN, CallerVerifier.currentCaller().state);
        assertThrows(SecurityException.class, () -> CallerVerifier.enterCallerScope(PKG, 10123));

        // The system's own package and uid may enter a scope for any caller; closing restores the outer one.
        try (IdentityScope system = CallerVerifier.enterCallerScope(StringDecoder.decode("", ""), Process.SYSTEM_UID)) {
            // Scopes nest: closing the inner self scope returns to the system scope, which reports
            // UNKNOWN here and still refuses checkUid.
            try (IdentityScope self = CallerVerifier.enterSelfScope()) {
                assertEquals(Status.SELF, CallerVerifier.currentCaller().state);
            }
            assertEquals(Status.UNKNOWN, CallerVerifier.currentCaller().state);
            assertThrows(SecurityException.class, () -> CallerVerifier.checkUid(10123));
        }
    }

    @Test
    public void callerVerifierKnowsRegisteredBinders() {
        AppRecord record = record(3);
        ActivityRecordToken token = token();
        // Acceptance needs the identity's slot, package, process name, uid, the returned id and
        // the very same token object to agree; each line below changes one of them and fails.
        long id = CallerVerifier.registerBinder(record, token);
        CallerIdentity guest = CallerIdentity.forPackage(4321, Process.myUid(), 3, record.processName, 0L);
        assertTrue(CallerVerifier.isRegisteredBinder(guest, PKG, record.processName, 10123, id, token));

        CallerIdentity otherSlot = CallerIdentity.forPackage(4321, Process.myUid(), 4, record.processName, 0L);
        assertFalse(CallerVerifier.isRegisteredBinder(otherSlot, PKG, record.processName, 10123, id, token));
        assertFalse(CallerVerifier.isRegisteredBinder(CallerVerifier.currentCaller(), PKG, record.processName, 10123, id, token));
        assertFalse(CallerVerifier.isRegisteredBinder(guest, PKG + ".other", record.processName, 10123, id, token));
        assertFalse(CallerVerifier.isRegisteredBinder(guest, PKG, record.processName, 10124, id, token));
        assertFalse(CallerVerifier.isRegisteredBinder(guest, PKG, record.processName, 10123, id, token()));

        IBinder plain = new Binder();
        long plainId = CallerVerifier.registerBinder(record, plain);
        // A plain Binder registers but is never accepted, and a token is refused once it has
        // started.
        assertFalse(CallerVerifier.isRegisteredBinder(guest, PKG, record.processName, 10123, plainId, plain));

        ActivityRecordToken started = token();
        long startedId = CallerVerifier.registerBinder(record, started);
        assertTrue(started.tryStart());
        assertFalse(CallerVerifier.isRegisteredBinder(guest, PKG, record.processName, 10123, startedId, started));

        CallerVerifier.unregisterBinder(token);
        // After unregisterBinder, the old id and token are refused.
        assertFalse(CallerVerifier.isRegisteredBinder(guest, PKG, record.processName, 10123, id, token));
    }

    @Test
    public void callerVerifierRejectsInvalidBinderRecords() {
        AppRecord noStart = record(3);
        noStart.startTime = 0L;
        AppRecord noPackage = record(3);
        noPackage.appInfo = null;
        // Null, slots -1 and 50, start time 0 and missing appInfo each throw
        // IllegalArgumentException, and so does a null binder.
        for (AppRecord bad : new AppRecord[]{null, record(-1), record(50), noStart, noPackage}) {
            assertThrows(IllegalArgumentException.class, () -> CallerVerifier.registerBinder(bad, token()));
        }
        assertThrows(IllegalArgumentException.class, () -> CallerVerifier.registerBinder(record(3), null));
    }
}
