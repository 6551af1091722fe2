/*
 * Tests the encoder singleton on synthetic WAV files written into a temporary folder. They check
 * that the returned byte count equals the MP3 file's size and that the first frame header matches.
 * They also check that a shorter sample count gives fewer bytes and that a missing source returns
 * -1. Finally, cancelEncoding from another thread makes the running encode return -1, and the next
 * call still works.
 */
package com.tallevel.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LameMp3EncoderTest {
    private static final int RATE = 22050;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One shared instance serves every test, so the cancel test's final encode shows that a cancel
     * does not carry over to later calls.
     */
    private final LameMp3Encoder encoder = LameMp3Encoder.getInstance();

    /** Writes a mono 16-bit WAV at RATE holding a 440 Hz tone. */
    private File wav(String name, int samples) throws Exception {
        // 44 bytes is the RIFF header with a single 16-byte fmt chunk, and each mono 16-bit sample
        // takes 2 bytes: 22050 samples give 44144 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, which is 36 header bytes plus the
        // data. The fmt fields are PCM (1), one channel, RATE, byte rate 2 * RATE, block align 2
        // and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE)
                .putInt(2 * RATE).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 stays well inside the short range, so the cast never wraps.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        return Files.write(folder.newFile(name).toPath(), b.array()).toFile();
    }

    private int encode(File wav, int samples, File mp3) {
        // The sample count goes in separately from the file, so each caller passes the count it
        // wrote.
        return encoder.encode(wav.getPath(), samples, mp3.getPath(), RATE);
    }

    @Test
    public void encodeWritesAMonoMp3AtTheWavsRate() throws Exception {
        File wav = wav("tone.wav", RATE);
        File mp3 = new File(folder.getRoot(), "tone.mp3");

        int bytes = encode(wav, RATE, mp3);

        byte[] data = Files.readAllBytes(mp3.toPath());
        assertTrue(bytes > 0);
        assertEquals(bytes, data.length);
        assertEquals(0xFF, data[0] & 0xFF);
        assertEquals(0xF2, data[1] & 0xFE);      // frame sync, MPEG-2, layer III
        assertEquals(0, (data[2] >> 2) & 3);     // 22050 Hz in MPEG-2
        assertEquals(3, (data[3] >> 6) & 3);     // mono

        // A quarter second must encode to fewer bytes than a full second, which shows that the
        // count argument limits the input.
        assertTrue(encode(wav, RATE / 4, new File(folder.getRoot(), "part.mp3")) < bytes);
    }

    @Test
    public void encodeOfAMissingSourceReturnsMinusOne() {
        assertEquals(-1, encode(new File(folder.getRoot(), "missing.wav"), 100, new File(folder.getRoot(), "x.mp3")));
    }

    @Test
    public void cancelEncodingStopsARunningEncode() throws Exception {
        File shortWav = wav("short.wav", RATE);
        int whole = encode(shortWav, RATE, folder.newFile("a.mp3"));
        File longWav = wav("long.wav", RATE * 120);
        File mp3 = new File(folder.getRoot(), "long.mp3");
        // The array lets the lambda hand back its result, and join makes the write visible to this
        // thread.
        int[] result = new int[1];
        Thread worker = new Thread(() -> result[0] = encode(longWav, RATE * 120, mp3));

        worker.start();
        // 120 seconds of audio keep the encode running long enough to be cancelled once output
        // appears. The isAlive check ends the wait if the worker finishes or fails first.
        while (mp3.length() == 0 && worker.isAlive()) {
            Thread.sleep(1);
        }
        encoder.cancelEncoding();
        worker.join();

        assertEquals(-1, result[0]);
        // Re-encoding the short file must give the same size as before the cancel.
        assertEquals(whole, encode(shortWav, RATE, folder.newFile("b.mp3")));
    }
}
