/*
 * Tests RecordingFiles' static paths and file helpers on Robolectric's application. The path
 * fields are static and shared between tests, so tests that simulate a first start reset them and
 * remove the tmp folder. cleanUpAsync works in the background, so those tests queue a marker on
 * AsyncTask's serial executor and assert only after it runs. The remaining tests exercise
 * copyFile, deleteRecursively, isEmptyDir and getExtension on files in the cache directory.
 */
package com.tallevel.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingFilesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * This is where initPaths is expected to put tmpDir.
     */
    private final File tmp = new File(context.getExternalFilesDir(null), "tmp");

    private static void write(File f, String text) throws Exception {
        // Parents are created so that nested names such as sub/frame.jpg can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** As at an app's first start after an update: no paths set, no tmp folder, and the old one filled. */
    private File oldFolderAndNoTmp() throws Exception {
        RecordingFiles.tmpDir = null;
        RecordingFiles.recordWavPath = null;
        RecordingFiles.deleteRecursively(tmp);
        // The old folder gets four entries (record.wav, the voice MP3, notes.txt and the sub
        // directory), which the no-permission test counts.
        File old = new File(RecordingFiles.voiceChangerTmpDir);
        write(new File(old, "record.wav"), "old recording");
        write(new File(old, "voice-changer-1.mp3"), "saved voice");
        write(new File(old, "notes.txt"), "x");
        write(new File(old, "sub/frame.jpg"), "x");
        return old;
    }

    /** The default executor runs AsyncTasks one at a time: this waits for those started. */
    private static void awaitBackground() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Tasks on the serial executor run in submission order, so the latch opens only after
        // background work queued earlier has finished. The 10-second bound fails the test instead
        // of hanging it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void initPathsCreatesTheAudioFilesAndKeepsExistingOnes() throws Exception {
        // A file that already exists must survive initPaths unchanged.
        write(new File(tmp, "voice.wav"), "kept");

        RecordingFiles.initPaths(context);

        assertEquals(tmp.getAbsolutePath(), RecordingFiles.tmpDir);
        for (String path : new String[]{RecordingFiles.recordWavPath, RecordingFiles.importTmpPath,
                RecordingFiles.tmpWavPath, RecordingFiles.record2WavPath, RecordingFiles.voiceWavPath,
                RecordingFiles.voiceMp3Path}) {
            // Passing the path as the message names the missing file when the assertion fails.
            assertTrue(path, new File(path).isFile());
        }
        assertEquals("kept", read(RecordingFiles.voiceWavPath));
        // The frame paths are only set and are not created as files.
        assertFalse(new File(RecordingFiles.frameJpgPath).exists());
        assertFalse(new File(RecordingFiles.frameTmpPath).exists());
    }

    @Test
    public void cleanUpAsyncMigratesTheOldFolderKeepingOnlyVoiceFiles() throws Exception {
        // Without this grant the migration does nothing, as the next test shows.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File old = oldFolderAndNoTmp();

        RecordingFiles.cleanUpAsync(context);
        RecordingFiles.initPaths(context);
        awaitBackground();

        assertTrue(new File(tmp, ".nomedia").isFile());
        assertEquals("old recording", read(RecordingFiles.recordWavPath));
        // record.wav was moved into tmp and keeps its content. notes.txt and sub were removed, and
        // only the voice MP3 stays in the old folder.
        assertArrayEquals(new String[]{"voice-changer-1.mp3"}, old.list());

        // Without a voice file to keep, the old folder goes too.
        new File(old, "voice-changer-1.mp3").delete();
        write(new File(old, "record.wav"), "x");
        // Removing tmp makes the next cleanUpAsync treat this as a first start again.
        RecordingFiles.deleteRecursively(tmp);
        RecordingFiles.cleanUpAsync(context);
        awaitBackground();
        assertFalse(old.exists());
    }

    @Test
    public void cleanUpAsyncMovesNothingWithoutThePermission() throws Exception {
        shadowOf(context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File old = oldFolderAndNoTmp();

        RecordingFiles.cleanUpAsync(context);
        awaitBackground();

        // With the permission denied, no tmp folder is made and all four old entries remain.
        assertFalse(tmp.exists());
        assertEquals(4, old.list().length);
    }

    private static int openFiles() {
        // This counts the process's open descriptors through /proc, so the check depends on a
        // Linux-style proc filesystem.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void copyFileCopiesOrFailsAndClosesItsFiles() throws Exception {
        File source = new File(context.getCacheDir(), "a.wav");
        File dest = new File(context.getCacheDir(), "b.wav");
        write(source, "some audio");
        int open = openFiles();

        assertTrue(RecordingFiles.copyFile(context, source, dest));
        assertEquals("some audio", read(dest.getPath()));
        assertFalse(RecordingFiles.copyFile(context, new File(context.getCacheDir(), "missing"), dest));
        // The destination's parent is a regular file, so the copy cannot create it and must return
        // false.
        assertFalse(RecordingFiles.copyFile(context, source, new File(dest, "in a file")));
        // The check uses <= so that descriptors closed meanwhile by other code do not fail the
        // test.
        assertTrue("files left open", openFiles() <= open);
    }

    @Test
    public void deleteRecursivelyEmptiesAndRemovesATree() throws Exception {
        File dir = new File(context.getCacheDir(), "tree");
        // A directory that does not exist counts as empty.
        assertTrue(RecordingFiles.isEmptyDir(dir));
        write(new File(dir, "sub/deeper/file.txt"), "x");
        assertFalse(RecordingFiles.isEmptyDir(dir));

        RecordingFiles.deleteRecursively(dir);

        assertFalse(dir.exists());
        dir.mkdirs();
        assertTrue(RecordingFiles.isEmptyDir(dir));
    }

    @Test
    public void getExtensionTakesWhatFollowsTheLastDot() {
        assertEquals("", RecordingFiles.getExtension("record"));
        assertEquals("mp3", RecordingFiles.getExtension("a.b.mp3"));
        // A trailing dot yields an empty extension, the same as a name with no dot.
        assertEquals("", RecordingFiles.getExtension("record."));
    }
}
