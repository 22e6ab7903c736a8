/*
 * Draws NoiseMeterView into bitmaps and taps its header and buttons, checking what each tap
 * changes in screen type, number type, bar-graph, spectrum and gauge settings. start feeds a 1000
 * Hz sine of amplitude 1000 at 44100 Hz and waits for readings so the graphs have data. Buttons
 * are found through the view's private gButtonsBmpRect, which holds the layout of the last draw,
 * so each press follows a draw in the size that matters.
 */
package com.selvodex.noisemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    NoiseMeterView view;
    SharedPreferences sp;

    @Before
    public void setUp() {
        sp = Meter.fresh();
        sp.edit().putString("PREF_UPDATE_RATE", "-1").commit();
    }

    @After
    public void tearDown() {
        Meter.stop();
    }

    void start() {
        Meter.feed(Meter.sine(1000, 1000, 44100), 44100);
        view = Meter.launch().findViewById(R.id.noiseMeterView);
        // This waits up to 4 s for three new readings. It does not fail if fewer arrive.
        Meter.readings(3, 4000);
    }

    static Bitmap draw(View v, int w, int h) {
        // Exact measure specs and an explicit layout give the view a fixed size with no window:
        // 480x800 for portrait, 800x480 for landscape.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    Bitmap draw() {
        return draw(view, 480, 800);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class and does not search its
        // superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void touch(View v, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point make a tap, delivered
        // straight to onTouchEvent.
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the centre of the view's button k, as drawn last. */
    void press(int k) throws Exception {
        Rect r = ((Rect[]) field(view, "gButtonsBmpRect"))[k];
        assertTrue("button " + k + " is drawn", r.width() > 0);
        touch(view, r.centerX(), r.centerY());
    }

    @Test
    public void headerCyclesScreensAndValuesAndEveryScreenDraws() {
        start();
        // The pairs give portrait 480x800 and landscape 800x480. Screen 1 is also drawn with each
        // of its three spectrum types.
        int[] sizes = {480, 800, 800, 480};
        for (int t = 0; t < 4; t++) {
            assertEquals(t, S.gScreenType);
            for (int s = 0; s < 2; s++) {
                for (int sp = 0; sp < (t == 1 ? 3 : 1); sp++) {
                    S.gSpType = sp;
                    draw(view, sizes[2 * s], sizes[2 * s + 1]);
                }
            }
            // Each tap on the left half moves the screen type on by one, so four taps go
            // 0→1→2→3→0.
            touch(view, 10, 5); // left half of the header
        }
        assertEquals(0, S.gScreenType);
        touch(view, 470, 5); // right half
        assertEquals(1, S.gNumberType);
        // One tap on the right half gives number type 1, and five more, six in all, bring it back
        // to 0.
        for (int i = 0; i < 5; i++) touch(view, 470, 5);
        assertEquals(0, S.gNumberType);
    }

    @Test
    public void barGraphButtons() throws Exception {
        start();
        draw();
        press(0);
        assertFalse(NoiseMeterService.gMeasureRun);
        draw();
        press(0);
        assertTrue(NoiseMeterService.gMeasureRun);
        int color = S.gBarColor;
        press(1);
        // The bar colour cycles through 7 values.
        assertEquals((color + 1) % 7, S.gBarColor);
        press(6);
        assertEquals(1, S.gBarType);

        // A bar count of 500 fakes a long history for the older button to scroll into. The eight
        // draws come before gZoomX is checked.
        NoiseMeterService.gBarBuffNum = 500;
        press(2); // older
        for (int i = 0; i < 8; i++) draw();
        assertTrue((Integer) field(view, "gZoomX") > 0);
        press(4); // back to live
        assertEquals(0, field(view, "gZoomX"));
        press(5); // clear: the history starts again (a reading may land right after)
        assertTrue(NoiseMeterService.gBarBuffNum < 3);
        // A tap away from the buttons only starts a drag.
        touch(view, 240, 400);
        assertTrue(NoiseMeterService.gMeasureRun);
    }

    @Test
    public void spectrumAndFrequencyGraphButtons() throws Exception {
        // The screen type is set both in S and in the stored setting, so it holds whichever one
        // the launch reads.
        S.gScreenType = 1;
        sp.edit().putInt("PREF_SCREEN_TYPE", 1).commit();
        start();
        draw();
        press(6);
        assertEquals(1, S.gSpType);
        draw();
        press(6);
        assertEquals(2, S.gSpType);
        draw();
        press(2); // the frequency graph's own type button
        assertEquals(0, S.gSpType);
        draw();
        press(1);
        // Button 1 zooms in (gZoomZ 1→2) and button 2 zooms out again. Button 1 is pressed once
        // more below, so the shift runs at zoom 2.
        assertEquals(2, field(view, "gZoomZ"));
        press(2);
        assertEquals(1, field(view, "gZoomZ"));
        press(4);
        assertEquals(1, S.gSpColor);

        press(1); // zoom in, then shift the linear window up and back down
        // In landscape the spectrum's buttons stand in a column with room for shift and scroll.
        draw(view, 800, 480);
        press(0);
        for (int i = 0; i < 8; i++) draw(view, 800, 480);
        // At zoom 2, shifting up moves gZoomL to a quarter of SPENDHZ, within 1, and shifting down
        // returns it to 0.
        assertEquals(NoiseMeterService.SPENDHZ / 4, (int) (Integer) field(view, "gZoomL"), 1);
        press(3);
        for (int i = 0; i < 8; i++) draw(view, 800, 480);
        assertEquals(0, field(view, "gZoomL"));
        // Setting the column count to SPGRAPHSIZE fakes a full spectrum history for the older
        // button.
        NoiseMeterService.gSpBuffNum = NoiseMeterService.SPGRAPHSIZE;
        press(8); // older
        for (int i = 0; i < 8; i++) draw(view, 800, 480);
        assertTrue((Integer) field(view, "gZoomX") > 0);
        press(10); // back to live
        assertEquals(0, field(view, "gZoomX"));
        press(11); // clear: the history starts again (a column may land right after)
        assertTrue(NoiseMeterService.gSpBuffNum < 5);

        press(7);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) d.findViewById(R.id.spset_autohide)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short run lets the dialog's posted work finish before the stored setting is read.
        Meter.run(25);
        assertTrue(sp.getBoolean("PREF_SP_AUTOHIDE", false));

        Meter.readings(2, 3000); // new spectrum columns since the clear
        S.gSpType = 2;
        draw();
        // Lab capture goes to state 1 on the tap and to 2 after the next draw, when it has found
        // the peak near the 1000 Hz tone fed in, within 30 Hz.
        press(3); // lab capture of the peak
        assertEquals(1, view.gLabState);
        draw();
        assertEquals(2, view.gLabState);
        assertEquals(1000, view.gLabFindHz, 30);
        press(4); // clear
        assertEquals(0, view.gLabState);
    }

    @Test
    public void gaugeBackgroundDialogStoresColoursAndLevels() throws Exception {
        sp.edit().putInt("PREF_SCREEN_TYPE", 2).commit();
        start();
        Bitmap quiet = draw();
        press(0);
        assertFalse(NoiseMeterService.gMeasureRun);
        press(0);
        press(1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.background_color_h)).setSelection(1);
        ((android.widget.SeekBar) d.findViewById(R.id.background_hidb)).setProgress(40);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Meter.run(25);
        assertEquals(1, sp.getInt("PREF_BACKGROUND_COH", 0));
        // Slider progress 40 is stored as a high level of 50 dB.
        assertEquals(50, sp.getInt("PREF_BACKGROUND_HIDB", 0));
        // 56 dB is now above the high level: the background turns red at the bottom.
        int bottom = draw().getPixel(240, 790);
        // Red means the red channel is above 0x80 and the blue channel below 0x40 at pixel (240,
        // 790).
        assertTrue(Integer.toHexString(bottom), ((bottom >> 16) & 0xff) > 0x80 && (bottom & 0xff) < 0x40);
        assertNotEquals(quiet.getPixel(240, 790), bottom);
    }
}
