/*
 * Native part of Spectrum.java ("filter"): a 2n-point FFT over a window of 16-bit samples, with
 * a per-bin amplitude weight.
 *   FftInit(n, w)          prepares a 2n-point FFT (2n a power of two) and empties the window;
 *                          w holds the 2n bin weights, mirrored: entry i and entry 2n-1-i hold
 *                          the weight at (i+1) bin steps, so bin k takes w[k-1] for 1 <= k <= n,
 *                          w[k] for n < k < 2n, and bin 0 takes w[0].
 *   FftCalc(s, count)      appends the first count samples of s to the window, never past 2n.
 *   FftGet(out, fa, gain)  applies a Hann window scaled by sqrt(8/3), which keeps the RMS level,
 *                          transforms the window (zero past what was filled) and empties it.
 *                          out[k], k < n: 80*log10(|X[k]| * weight(k) * gain * 2 / 2n), in quarter
 *                          dB, clamped to 0..0x20F. The level, the weighted window's RMS times
 *                          2*sqrt(2)/pi (the mean absolute sample of a sine of that RMS, the scale
 *                          of FilterGraph's unweighted reference), in sample units and without
 *                          gain, is added to fa[0] and raises fa[1] to it.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAX_LEVEL 0x20F

static int gSize;         /* 2n */
static int gFill;         /* samples in the window */
static float *gWeight;    /* 2n weights */
static double *gRe, *gIm; /* window, then its transform */

static void transform(double *re, double *im, int size)
{
    int i, j, k, len;

    for (i = 1, j = 0; i < size; i++) {
        int bit = size >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (len = 2; len <= size; len <<= 1) {
        double ang = -2.0 * M_PI / len;
        double wr = cos(ang), wi = sin(ang);
        for (i = 0; i < size; i += len) {
            double cr = 1.0, ci = 0.0;
            for (k = 0; k < len / 2; k++) {
                int a = i + k, b = i + k + len / 2;
                double xr = re[b] * cr - im[b] * ci;
                double xi = re[b] * ci + im[b] * cr;
                double t;
                re[b] = re[a] - xr; im[b] = im[a] - xi;
                re[a] += xr; im[a] += xi;
                t = cr * wr - ci * wi;
                ci = cr * wi + ci * wr;
                cr = t;
            }
        }
    }
}

JNIEXPORT void JNICALL Java_com_selvodex_noisemeter_Spectrum_FftInit(JNIEnv *env, jclass cls,
        jint n, jfloatArray window)
{
    int i, len;

    gSize = 2 * n;
    gFill = 0;
    gWeight = realloc(gWeight, gSize * sizeof(float));
    gRe = realloc(gRe, gSize * sizeof(double));
    gIm = realloc(gIm, gSize * sizeof(double));
    len = window ? (*env)->GetArrayLength(env, window) : 0;
    if (len > gSize)
        len = gSize;
    if (len > 0)
        (*env)->GetFloatArrayRegion(env, window, 0, len, gWeight);
    for (i = len; i < gSize; i++)
        gWeight[i] = 1.0f;
}

JNIEXPORT void JNICALL Java_com_selvodex_noisemeter_Spectrum_FftCalc(JNIEnv *env, jclass cls,
        jshortArray in, jint count)
{
    int i, len = (*env)->GetArrayLength(env, in);
    jshort *s;

    if (count > len)
        count = len;
    if (count > gSize - gFill)
        count = gSize - gFill;
    if (count <= 0)
        return;
    s = (*env)->GetShortArrayElements(env, in, NULL);
    for (i = 0; i < count; i++)
        gRe[gFill + i] = s[i];
    (*env)->ReleaseShortArrayElements(env, in, s, JNI_ABORT);
    gFill += count;
}

JNIEXPORT void JNICALL Java_com_selvodex_noisemeter_Spectrum_FftGet(JNIEnv *env, jclass cls,
        jshortArray out, jdoubleArray fa, jfloat gain)
{
    int k, n = gSize / 2, len = (*env)->GetArrayLength(env, out);
    double energy = 0.0, level, acc[2];
    jshort *o;

    if (gSize <= 0)
        return;
    for (k = gFill; k < gSize; k++)
        gRe[k] = 0.0;
    for (k = 0; k < gSize; k++)
        gRe[k] *= sqrt(8.0 / 3.0) * 0.5 * (1.0 - cos(2.0 * M_PI * k / gSize));
    memset(gIm, 0, gSize * sizeof(double));
    transform(gRe, gIm, gSize);
    gFill = 0;

    if (len > n)
        len = n;
    o = (*env)->GetShortArrayElements(env, out, NULL);
    for (k = 0; k < gSize; k++) {
        double mag = sqrt(gRe[k] * gRe[k] + gIm[k] * gIm[k]) * gWeight[k == 0 ? 0 : k <= n ? k - 1 : k];
        energy += mag * mag;
        if (k < len) {
            double v = mag * gain * 2.0 / gSize;
            v = v > 1.0 ? 80.0 * log10(v) : 0.0;
            o[k] = (jshort)(v < MAX_LEVEL ? v : MAX_LEVEL);
        }
    }
    (*env)->ReleaseShortArrayElements(env, out, o, 0);

    level = sqrt(energy) / gSize * 2.0 * M_SQRT2 / M_PI;
    (*env)->GetDoubleArrayRegion(env, fa, 0, 2, acc);
    acc[0] += level;
    if (acc[1] < level)
        acc[1] = level;
    (*env)->SetDoubleArrayRegion(env, fa, 0, 2, acc);
}
