package com.elvero.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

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

    private static ActivityRecordToken token() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.example.app";
        info.name = "com.example.app.Main";
        return ActivityRecordToken.create(new Intent(), info, null, 0);
    }

    @Test
    public void runtimeConfigFindsModulesAndChecksSizes() throws Exception {
        assertSame(RuntimeConfig.DEFAULT_MODULE,
                RuntimeConfig.findModuleByName(RuntimeConfig.DEFAULT_MODULE.getName()));
        assertNull(RuntimeConfig.findModuleByName(RuntimeConfig.DEFAULT_MODULE.getName() + "-other"));

        File file = temp.newFile();
        long minSize = RuntimeConfig.DEFAULT_MODULE.getMinSize();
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
        assertTrue(stopping.markFinished());

        ActivityRecordToken finished = token();
        assertTrue(finished.markFinished());
        assertFalse(finished.canStart());
        assertFalse(finished.tryStart());
        assertFalse(finished.markFinished());
    }
}
