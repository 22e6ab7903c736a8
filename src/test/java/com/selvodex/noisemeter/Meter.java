package com.selvodex.noisemeter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;

/**
 * Plays the host's part for tests and the start: launches the activity as Android would, starts
 * the service it asks for, and feeds the microphone in real time. Static app state outlives a
 * test in the shared sandbox, so reset() puts it back to a fresh process.
 */
final class Meter {
    static ActivityController<NoiseMeterActivity> activity;
    static ServiceController<NoiseMeterService> service;

    private Meter() {
    }

    static void reset() {
        NoiseMeterService.gMeasureState = 0;
        NoiseMeterService.StopLogging();
        NoiseMeterService.mFirst = true;
        NoiseMeterService.mPreInputType = -1;
        NoiseMeterService.gMeasureRun = true;
        S.GpIsValid = false;
        S.gSampleRateList = null;
        ShadowAudioRecord.clearSource();
    }

    /** A fresh process with its permissions granted; returns the app's preferences. */
    static SharedPreferences fresh() {
        reset();
        grant();
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** Launches the activity and starts the service it asked for. */
    static NoiseMeterActivity launch() {
        activity = Robolectric.buildActivity(NoiseMeterActivity.class).setup();
        startService();
        return activity.get();
    }

    static NoiseMeterService startService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        service = Robolectric.buildService(NoiseMeterService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** Feeds the samples, repeated, as a microphone at the given rate delivers them. */
    static void feed(final short[] samples, final int rate) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos;
            long start = -1;
            long sent;

            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                if (start < 0) start = System.nanoTime();
                for (int i = 0; i < size; i++) {
                    data[off + i] = samples.length == 0 ? 0 : samples[pos];
                    pos = samples.length == 0 ? 0 : (pos + 1) % samples.length;
                }
                sent += size;
                long due = start + sent * 1_000_000_000L / rate - System.nanoTime();
                if (due > 0) {
                    try { Thread.sleep(due / 1_000_000, (int) (due % 1_000_000)); } catch (InterruptedException e) { }
                }
                return size;
            }
        });
    }

    static short[] sine(double hz, double amplitude, int rate) {
        short[] s = new short[rate];
        for (int i = 0; i < rate; i++) s[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / rate));
        return s;
    }

    /** Runs the main looper and the real threads for ms milliseconds. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try { Thread.sleep(25); } catch (InterruptedException e) { }
        }
    }

    /** Runs until the service has taken n more readings, or ms have passed. */
    static void readings(int n, long ms) {
        int target = NoiseMeterService.gBarBuffNum + n;
        for (long t = 0; t < ms && NoiseMeterService.gBarBuffNum < target; t += 25) run(25);
    }

    static void stop() {
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
        activity = null;
        service = null;
        reset();
        // Lets the measuring threads see the stop and end before the next test.
        run(200);
    }
}
