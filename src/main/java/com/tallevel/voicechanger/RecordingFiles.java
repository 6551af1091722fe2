/*
 * Keeps static paths to the app's scratch audio and image files, plus helpers for copying and
 * deleting files. initPaths creates a tmp folder under the app's external files directory and
 * fills the path fields. cleanUpAsync should run before initPaths: if that folder does not exist
 * yet and an older folder on shared storage does, a background task creates the new folder and
 * copies record.wav into it. It then deletes everything in the old folder except saved voice MP3s,
 * and removes the old folder once it is empty.
 */
package com.tallevel.voicechanger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.telegram.messenger.BuildVars;
import org.telegram.ui.DirectoryUtils;

public class RecordingFiles {
    /**
     * Every path field stays null until initPaths has run, so callers must call it first.
     */
    public static String tmpDir = null;
    public static String recordWavPath = null;
    public static String importTmpPath = null;
    public static String tmpWavPath = null;
    public static String record2WavPath = null;
    public static String voiceWavPath = null;
    public static String voiceMp3Path = null;

    public static String frameTmpPath = null;
    public static String frameJpgPath = null;

    /**
     * String.matches needs the whole name to match, so "voice-changer-1.mp3" is kept but
     * "voice.mp3" is not.
     */
    public static String voiceFileRegex = "voice-changer-.*\\.mp3";

    public static String remixedFileName = "voice_changer_r.mp3";
    public static String normalizedFileName = "voice_changer_n.mp3";

    /**
     * This and voiceChangerTmpDir are the older locations that cleanUpAsync migrates from, checked
     * in this order.
     */
    public static String appPackageDir = new File(Environment.getExternalStorageDirectory(), "mobogram.multigram.telegram.vidogram.messenger.mobogramplus.beta").getAbsolutePath();

    public static String voiceChangerTmpDir = new File(new File(Environment.getExternalStorageDirectory(), "VoiceChangerWE"), "tmp").getAbsolutePath();


    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz", "name." gives "" and "name"
     * gives "".
     */
    public static String getExtension(String name) {

        if (name.lastIndexOf(".") == -1) return "";

        return name.substring(name.lastIndexOf(".") + 1, name.length());
    }

    public static void initPaths(Context context) {
        File folder = new File(context.getExternalFilesDir(null), "tmp");
        tmpDir = folder.getAbsolutePath();
        // mkdirs returns false when the folder already exists, and that result is ignored, so
        // repeated calls are harmless.
        folder.mkdirs();
        Log.d("DIR", tmpDir);
        try {
            File recordFile = new File(tmpDir, "record.wav");

            // Files are created empty only when missing, so an existing recording keeps its
            // content.
            if (!recordFile.exists()) {
                recordFile.createNewFile();
            }
            recordWavPath = recordFile.getAbsolutePath();

            File importFile = new File(tmpDir, "import.tmp");

            if (!importFile.exists()) {
                importFile.createNewFile();
            }
            importTmpPath = importFile.getAbsolutePath();

            File tmpFile = new File(tmpDir, "tmp.wav");
            if (!tmpFile.exists()) {
                tmpFile.createNewFile();
            }
            tmpWavPath = tmpFile.getAbsolutePath();

            File record2File = new File(tmpDir, "record2.wav");
            if (!record2File.exists()) {
                record2File.createNewFile();
            }
            record2WavPath = record2File.getAbsolutePath();

            File voiceWavFile = new File(tmpDir, "voice.wav");
            if (!voiceWavFile.exists()) {
                voiceWavFile.createNewFile();
            }
            voiceWavPath = voiceWavFile.getAbsolutePath();

            File voiceMp3File = new File(tmpDir, "voice.mp3");
            if (!voiceMp3File.exists()) {
                voiceMp3File.createNewFile();
            }
            voiceMp3Path = voiceMp3File.getAbsolutePath();

            // The frame files only get paths here and are not created on disk.
            File frameJPG = new File(tmpDir, "frame.jpg");

            frameJpgPath = frameJPG.getAbsolutePath();

            File frameTmp = new File(tmpDir, "frame.tmp");

            frameTmpPath = frameTmp.getAbsolutePath();
        } catch (IOException e) {
            // If a file cannot be created, the path fields after it keep their earlier values,
            // which are null on the first run.
            Log.e("eeee", e.toString());
        }
    }

    /**
     * Copies in 4096-byte chunks until read reports no more data, overwriting dest. Any exception
     * makes it return false instead of throwing.
     */
    public static boolean copyFile(Context context, File source, File dest) {

        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    // Flushing and closing happen before returning true, so the destination is
                    // complete once the caller sees success.
                    out.flush();
                    out.close();
                    in.close();

                    return true;
                } catch (Exception ex) {
                    try {
                        in.close();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    out.close();
                    return false;
                }
            } catch (Exception e) {
                in.close();
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * A missing path, a plain file and a folder whose listing fails all count as empty.
     */
    public static boolean isEmptyDir(File dir) {
        if (!dir.exists() || !dir.isDirectory()) return true;
        File[] files = dir.listFiles();
        return files == null || files.length == 0;
    }

    /**
     * Migration runs only when storage permission is granted, the tmp directory does not exist yet
     * (so before initPaths makes it), and one of the older directories exists. The first match in
     * list order wins.
     */
    public static void cleanUpAsync(final Context context) {
        File srcDir = null;
        File mainDir = null;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mainDir = new File(context.getExternalFilesDir(null), "tmp");
            // Migration is skipped once the new folder exists, so it runs at most until initPaths
            // has created it.
            if (!mainDir.exists()) {
                // Look for an old temp directory to migrate from
                File[] alternativeMainDirs = new File[]{
                        new File(voiceChangerTmpDir),
                        new File(appPackageDir)
                };
                for (File f : alternativeMainDirs) {
                    if (f.exists() && f.isDirectory()) {
                        srcDir = f;
                        break;
                    }
                }
            }
        }

        // With nothing to migrate, no background task is started.
        if (srcDir == null) {
            return;
        }

        (new AsyncTask<File, Void, Void>() {
            @Override
            protected Void doInBackground(File... params) {
                return cleanUpFiles(params);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Void result) {
                onCleanUpResult(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }


            private Void cleanUpFiles(File... params) {

                // The order matches execute(mainDir, srcDir): the new directory first, then the old
                // source directory.
                File mainDir = params[0];
                File srcDir = params[1];

                // mkdirs runs first so the folder exists before it is passed to
                // DirectoryUtils.prepareDirectory.
                mainDir.mkdirs();

                DirectoryUtils.prepareDirectory(mainDir, true);

                // The previous recording is copied to the file that initPaths names recordWavPath.
                File srcRecordFile = new File(srcDir, "record.wav");
                File dstRecordFile = new File(mainDir, "record.wav");
                if (srcRecordFile.exists() && srcRecordFile.isFile()) {
                    // A record.wav already in the new folder is overwritten by the old one.
                    copyFile(context, srcRecordFile, dstRecordFile);
                }

                // Delete everything except the saved voice files
                File[] _files = srcDir.listFiles();
                if (_files != null) {
                    for (File f : _files) {
                        // Only regular files with a matching name survive, and a folder is deleted
                        // even if its name matches.
                        if (!(f.isFile() && f.getName().matches(voiceFileRegex))) {
                            deleteRecursively(f);
                        }
                    }
                }
                // Saved voice MP3s keep the old folder in place, because it is removed only when
                // nothing is left.
                if (isEmptyDir(srcDir)) {
                    deleteRecursively(srcDir);
                }

                // Debug builds wait three seconds on the background thread before finishing.
                if (BuildVars.DEBUG_VERSION) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            // The post-execute chain only hands the empty result to AsyncTask's own onPostExecute,
            // so no UI is updated.
            protected void onCleanUpResult(Void result) {
                finishCleanUp(result);
            }

            protected void finishCleanUp(Void result) {
                super.onPostExecute(result);
            }
        }).execute(mainDir, srcDir);
    }

    /**
     * Children are deleted before their parent, because File.delete does not remove a folder that
     * still has content. Failed deletes are ignored.
     */
    public static void deleteRecursively(File target) {
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            for (File f : files) {
                deleteRecursively(f);
            }
        }
        target.delete();
    }
}
