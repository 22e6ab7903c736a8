package com.selvodex.noisemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    static final int RATE = 44100;
    static final double MEAN_ABS = 2 * Math.sqrt(2) / Math.PI;

    @Before
    public void setUp() {
        Meter.fresh().edit().putString("PREF_UPDATE_RATE", "-1").commit();
    }

    @After
    public void tearDown() {
        Meter.stop();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Meter.app());
    }

    /** Launches the app on the given input and returns the dB after a few readings. */
    static float level(short[] input) {
        Meter.feed(input, RATE);
        Meter.launch();
        Meter.readings(4, 6000);
        float db = NoiseMeterService.gDB;
        Meter.stop();
        return db;
    }

    @Test
    public void soundLevelFollowsTheMicrophone() {
        prefs().edit().putString("PREF_UPDATE_RATE", "0").commit();
        Meter.feed(Meter.sine(1000, 1000, RATE), RATE);
        Meter.launch();
        Meter.readings(1, 4000);
        int before = NoiseMeterService.gBarBuffNum;
        float progress = 0;
        for (int t = 0; t < 200 && NoiseMeterService.gBarBuffNum == before; t++) {
            Meter.run(25);
            float p = NoiseMeterService.gProgress;
            if (p < 1f) progress = Math.max(progress, p);
        }
        assertTrue("progress rises between readings: " + progress, progress > 0.2f);
        Meter.readings(1, 2000);

        assertEquals(56.1, NoiseMeterService.gDB, 0.2);
        assertTrue(NoiseMeterService.gPeakDB >= NoiseMeterService.gDB);
        assertEquals(56.1, NoiseMeterService.gAvrDB, 0.5);
        assertEquals(56.1, NoiseMeterService.gLAeq, 0.5);
        assertTrue(NoiseMeterService.gHighDB >= NoiseMeterService.gLowDB);
        assertEquals(56.1, NoiseMeterService.gLowDB, 0.5);
        Meter.stop();

        setUp();
        prefs().edit().putInt("I_PREF_GAIN", 20).commit();
        assertEquals(76.1, level(Meter.sine(1000, 1000, RATE)), 0.5);
        setUp();
        assertEquals(0.0, level(new short[RATE]), 0.0);
    }

    @Test
    public void avrLeqMaxAndMinFollowTheReadings() {
        // Half a second of 1000 then half a second of 100: readings of 56 and 36 dB.
        short[] loud = Meter.sine(1000, 1000, RATE), quiet = Meter.sine(1000, 100, RATE);
        short[] input = new short[RATE];
        for (int i = 0; i < RATE; i++) input[i] = i < RATE / 2 ? loud[i] : quiet[i];
        Meter.feed(input, RATE);
        Meter.launch();
        Meter.readings(16, 8000);
        assertEquals(56.1, NoiseMeterService.gHighDB, 1.0);
        assertEquals(36.1, NoiseMeterService.gLowDB, 1.0);
        assertTrue(NoiseMeterService.gAvrDB > 40 && NoiseMeterService.gAvrDB < 54);
        // Leq averages energy, so the loud half dominates: near 56 - 3 dB.
        assertTrue("Leq " + NoiseMeterService.gLAeq, NoiseMeterService.gLAeq > NoiseMeterService.gAvrDB + 3);
    }

    @Test
    public void filtersAndWeightings() {
        // Weightings follow their standard curves (IEC 61672 A, ITU-R 468) relative to the flat level.
        float flat100 = level(Meter.sine(100, 1000, RATE));
        setUp();
        prefs().edit().putString("PREF_FILTER", "4").commit();
        assertEquals(flat100 - 19.1, level(Meter.sine(100, 1000, RATE)), 0.5);
        setUp();
        prefs().edit().putString("PREF_FILTER", "4").commit();
        assertEquals(56.1, level(Meter.sine(1000, 1000, RATE)), 0.2);
        setUp();
        prefs().edit().putString("PREF_FILTER", "7").commit();
        assertEquals(56.1 + 8.1, level(Meter.sine(10000, 1000, RATE)), 0.5);

        setUp();
        prefs().edit().putString("PREF_FILTER", "1").putInt("I_PREF_FILTER_W", 1000).commit();
        assertTrue(level(Meter.sine(5000, 1000, RATE)) < 56.1 - 6);

        setUp();
        prefs().edit().putString("PREF_FILTER", "8").putString("PREF_FILTER_FUNC", "0.1").commit();
        assertEquals(36.1, level(Meter.sine(1000, 1000, RATE)), 1.0);
    }

    @Test
    public void spectrumRingGetsAColumnPerWindowPeakingAtTheTone() {
        Meter.feed(Meter.sine(3000, 1000, RATE), RATE);
        Meter.launch();
        Meter.readings(2, 4000);
        assertTrue(NoiseMeterService.gSpBuffNum > 0);
        short[] column = NoiseMeterService.gSpBuff[(NoiseMeterService.gSpBuffIdx - 1) & (NoiseMeterService.SPGRAPHSIZE - 1)];
        int best = 0;
        for (int k = 1; k < column.length; k++) if (column[k] > column[best]) best = k;
        double binHz = (double) NoiseMeterService.SPENDHZ / NoiseMeterService.SPECTRUMSIZE;
        assertEquals(3000.0, best * binHz, binHz);
    }

    @Test
    public void libraryFillsTheWindowAcrossChunksAndClampsLevels() {
        short[] tone = Meter.sine(1000, 1000, RATE);
        float[] flat = new float[16];
        java.util.Arrays.fill(flat, 1f);
        short[] out = new short[8];
        double[] fa = new double[2];

        // Two chunks of 8 fill a 16-point window; more is not taken. The level is the RMS of the
        // window after a Hann window scaled by sqrt(8/3), times 2*sqrt(2)/pi (mean |x| of a sine).
        Spectrum.FftInit(8, flat);
        Spectrum.FftCalc(java.util.Arrays.copyOfRange(tone, 0, 8), 8);
        Spectrum.FftCalc(java.util.Arrays.copyOfRange(tone, 8, 40), 32);
        Spectrum.FftGet(out, fa, 1f);
        double rms = 0;
        for (int i = 0; i < 16; i++) {
            double x = tone[i] * Math.sqrt(8 / 3.0) * 0.5 * (1 - Math.cos(2 * Math.PI * i / 16));
            rms += x * x;
        }
        assertEquals(Math.sqrt(rms / 16) * MEAN_ABS, fa[0], 1e-6);
        assertEquals(fa[0], fa[1], 0);

        // The window was emptied: an empty window reads 0 and adds nothing to the sum.
        Spectrum.FftGet(out, fa, 1f);
        assertEquals(Math.sqrt(rms / 16) * MEAN_ABS, fa[0], 1e-6);
        assertEquals(0, out[0]);

        // Full scale with a big gain clamps at 0x20F; the level ignores the gain and the window
        // keeps it.
        short[] full = new short[16];
        java.util.Arrays.fill(full, Short.MAX_VALUE);
        Spectrum.FftInit(8, flat);
        Spectrum.FftCalc(full, 16);
        fa[0] = fa[1] = 0;
        Spectrum.FftGet(out, fa, 1000f);
        assertEquals(0x20F, out[0]);
        assertEquals(Short.MAX_VALUE * MEAN_ABS, fa[0], 1e-6);

        // Entry i and its mirror 15-i weigh bin i+1 and bin 15-i: halving entries 2 and 13 halves
        // bins 3 and 13. A sine on bin 3 leaks half its amplitude into bins 2 and 4 through the
        // window, so bins 2 and 3 read alike and the level's RMS is half the amplitude's.
        short[] bin3 = Meter.sine(3, 1000, 16);
        float[] w = flat.clone();
        w[2] = w[13] = 0.5f;
        Spectrum.FftInit(8, w);
        Spectrum.FftCalc(bin3, 16);
        fa[0] = fa[1] = 0;
        Spectrum.FftGet(out, fa, 1f);
        assertEquals((int) (80 * Math.log10(1000 * Math.sqrt(8 / 3.0) / 4)), out[3], 1);
        assertEquals(out[3], out[2], 1);
        assertEquals(500 * MEAN_ABS, fa[0], 1);
    }
}
