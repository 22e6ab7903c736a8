/*
 * Runs the app end to end on Robolectric with a WAV file as the microphone. It walks the file's
 * RIFF chunks for the format and the samples, stores the file's rate as the sample-rate setting,
 * and launches the activity and service through Meter. It then polls the service's reading
 * counter, printing one line per new reading, and finally draws the window's decor view into a
 * PNG. The run lasts the file's length plus 600 ms, and at least three seconds.
 */
package com.selvodex.noisemeter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The start: runs the app on its host, Robolectric, with the microphone fed from a 16-bit mono
 * WAV file (-Dwav=file), prints each reading and writes the main screen to target/screen.png.
 * mvn -B -ntp test -Dtest=NoiseMeterStart -Dwav=tone.wav
 */
@RunWith(RobolectricTestRunner.class)
public class NoiseMeterStart {
    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav", "");
        if (wav.isEmpty()) throw new IllegalArgumentException("name a 16-bit mono WAV file with -Dwav=<file>");
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(wav).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0, bits = 0, channels = 0;
        short[] samples = null;
        // Chunks begin after the 12-byte RIFF header. Each chunk has a 4-byte ASCII id and a
        // 4-byte little-endian length, and the loop stops once fewer than 8 header bytes remain.
        for (int p = 12; p + 8 <= b.limit(); ) {
            String id = new String(b.array(), p, 4, "US-ASCII");
            int len = b.getInt(p + 4);
            if (id.equals("fmt ")) {
                // Offsets are counted from the chunk id. The format fields begin at +8, so
                // channels sit at +10, the rate at +12 and bits per sample at +22.
                channels = b.getShort(p + 10);
                rate = b.getInt(p + 12);
                bits = b.getShort(p + 22);
            } else if (id.equals("data")) {
                // A data length longer than the bytes that remain is cut down to them, so a
                // truncated file still yields its samples. An odd byte count drops its last byte.
                len = Math.min(len, b.limit() - p - 8);
                samples = new short[len / 2];
                for (int i = 0; i < samples.length; i++) samples[i] = b.getShort(p + 8 + 2 * i);
            }
            // Chunks are padded to an even size, so an odd length skips one byte more: a length of
            // 9 advances p by 8+9+1=18.
            p += 8 + len + (len & 1);
        }
        // Checking after the loop lets fmt and data come in either order.
        if (samples == null || bits != 16 || channels != 1) throw new IllegalArgumentException(wav + " is not a 16-bit mono WAV file");

        Meter.reset();
        Meter.grant();
        // The sample rate is a user setting: choose the file's own.
        PreferenceManager.getDefaultSharedPreferences(Meter.app()).edit().putString("PREF_SAMPLE", String.valueOf(rate)).commit();
        Meter.feed(samples, rate);
        NoiseMeterActivity activity = Meter.launch();
        System.out.println("input " + wav + ": " + rate + " Hz, " + samples.length + " samples; sample rate in use " + S.gSampleRate);

        // For 44100 samples at 44100 Hz this is 1000+600=1600 ms, so the 3000 ms floor applies. A
        // 10-second file runs 10600 ms.
        long end = System.currentTimeMillis() + Math.max(3000, 1000L * samples.length / rate + 600);
        int seen = NoiseMeterService.gBarBuffNum;
        while (System.currentTimeMillis() < end) {
            Meter.run(25);
            // The loop wakes every 25 ms, but it prints only when gBarBuffNum has moved, which
            // gives one line per reading.
            if (NoiseMeterService.gBarBuffNum != seen) {
                seen = NoiseMeterService.gBarBuffNum;
                System.out.printf("dB %.1f  peak %.1f  avr %.1f  %s %.1f%n", NoiseMeterService.gDB, NoiseMeterService.gPeakDB,
                        NoiseMeterService.gAvrDB, S.GetLeqStr(), NoiseMeterService.gLAeq);
            }
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The path is relative to the working directory.
        File out = new File("target/screen.png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            f.write(png.toByteArray());
        }
        System.out.println("screen written to " + out.getAbsolutePath());
        Meter.stop();
    }
}
