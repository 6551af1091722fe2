package com.tallevel.voicechanger;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the helpers on a WAV that the user names, with Robolectric standing in for the
 * phone: mvn -q test -Dtest=VoiceChangerExample -Dwav=in.wav -Dmp3=out.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChangerExample {
    @Test
    public void encodeARecording() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordingFiles.initPaths(context);
        // Without -Dwav the path is empty.
        File wav = new File(System.getProperty("wav", ""));
        if (!RecordingFiles.copyFile(context, wav, new File(RecordingFiles.recordWavPath))) {
            System.out.println("Could not copy " + wav.getAbsolutePath());
            return;
        }

        // The sample rate is in the fmt chunk; the data chunk's size gives the 16-bit sample count.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(new File(RecordingFiles.recordWavPath).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Offset 24 holds the rate only when the fmt chunk comes first, at byte 12.
        int sampleRate = header.getInt(24);
        int chunk = 12;
        // Without a data chunk, the reads run past the end and throw IndexOutOfBoundsException.
        while (header.getInt(chunk) != 0x61746164) { // "data"
            int size = header.getInt(chunk + 4);
            // Chunks are padded to an even length. A 5-byte chunk at 12 puts the next one at 12 +
            // 8 + 5 + 1 = 26.
            chunk += 8 + size + (size & 1);
        }
        // Two bytes per sample across all channels: 44100 data bytes give 22050.
        int samples = header.getInt(chunk + 4) / 2;

        int bytes = LameMp3Encoder.getInstance().encode(RecordingFiles.recordWavPath, samples,
                RecordingFiles.voiceMp3Path, sampleRate);
        File mp3 = new File(System.getProperty("mp3", "out.mp3"));
        RecordingFiles.copyFile(context, new File(RecordingFiles.voiceMp3Path), mp3);
        System.out.println("MP3 written to " + mp3.getAbsolutePath() + ": " + bytes + " bytes");
    }
}
