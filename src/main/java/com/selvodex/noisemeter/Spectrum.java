/*
 * Loads the native "filter" library at class load and exposes its FFT setup, spectrum and
 * calculation calls.
 */
package com.selvodex.noisemeter;

public class Spectrum
{
    static
    {
        System.loadLibrary("filter");
    }
    public static native void FftInit(int nSamples, float[] window);
    public static native void FftGet(short[] in, double[] out, float limit);
    public static native void FftCalc(short[] out, int nBytes);
}
