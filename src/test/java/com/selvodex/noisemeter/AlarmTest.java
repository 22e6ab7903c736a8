/*
 * Robolectric tests that drive the meter activity and its service through committed preferences,
 * fed audio and light sensor events, then check what comes out: levels, the event counter,
 * vibration, the banner, the notification icon, the action bar and window flags. Each test starts
 * from the preferences returned by Meter.fresh with PREF_UPDATE_RATE set to "-1", and tearDown
 * calls Meter.stop after it. Time moves only through Meter.run, Meter.readings and the main
 * looper, so every check follows an explicit wait.
 */
package com.selvodex.noisemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

/** Light mode, event alarm, background measuring and full screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Each test commits its own edits to these preferences before Meter.launch.
     */
    SharedPreferences sp;

    @Before
    public void setUp() {
        sp = Meter.fresh();
        // Every test here inherits this update rate unless it overwrites the key.
        sp.edit().putString("PREF_UPDATE_RATE", "-1").commit();
    }

    @After
    public void tearDown() {
        Meter.stop();
    }

    /**
     * ShadowVibrator.getMilliseconds on this gives the length of the last vibration, which is how
     * the alarm's vibration is checked.
     */
    static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) Meter.app().getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void lightModeReadsLuxFromTheSensorAndSkipsTheSpectrum() {
        // The light sensor is added to the shadow SensorManager before launch so that a listener
        // can register on it.
        SensorManager sm = (SensorManager) Meter.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(light);
        // PREF_INPUT_TYPE "1" is the light input, as the "Light sensor" message and lux icon
        // checked below show; PREF_BACKGROUND gives the foreground notification read at the end.
        sp.edit().putString("PREF_INPUT_TYPE", "1").putBoolean("PREF_BACKGROUND", true).commit();
        // Empty audio, so the level can come only from the sensor events.
        Meter.feed(new short[0], 44100);
        NoiseMeterActivity a = Meter.launch();
        // Polls up to 100 steps of 25 ms for a listener to appear; events sent before one
        // registers would reach nobody.
        for (int t = 0; t < 100 && shadowOf(sm).getListeners().isEmpty(); t++) Meter.run(25);
        // Forty events of 320 lux, one per 25 ms step, give the service a steady value to settle
        // on.
        for (int t = 0; t < 40; t++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {320f}).build());
            Meter.run(25);
        }
        // In light mode gDB carries the lux value, so 320 is expected within 0.5.
        assertEquals(320f, NoiseMeterService.gDB, 0.5f);
        NoiseMeterView view = a.findViewById(R.id.noiseMeterView);
        assertEquals("Light sensor", view.gExpMsg);
        // A draw first lays out the view; a touch at (10, 5) then switches to screen type 2, and
        // the second draw renders that screen in light mode.
        ScreensTest.draw(view, 480, 800);
        ScreensTest.touch(view, 10, 5);
        assertEquals(2, S.gScreenType);
        ScreensTest.draw(view, 480, 800);
        Notification n = shadowOf(Meter.service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.icon_lux, n.getSmallIcon().getResId());
    }

    @Test
    public void eventAlarmCountsVibratesRepeatsAndTheBannerClears() {
        short[] input = Meter.sine(1000, 1000, 44100); // 56 dB
        // Type "1" counts when the level is above PREF_EVENT_LEVEL, so the 56 dB tone against 50
        // fires after the 2 s PREF_EVENT_TIME; PREF_EVENT_REPEAT "1" makes the alarm sound again
        // while it stays loud.
        sp.edit().putString("PREF_EVENT_TYPE", "1").putInt("PREF_EVENT_LEVEL", 50).putInt("PREF_EVENT_TIME", 2)
                .putString("PREF_EVENT_REPEAT", "1").commit();
        Meter.feed(input, 44100);
        NoiseMeterActivity a = Meter.launch();
        TextView banner = a.findViewById(R.id.text_center);
        // The banner is already shown before any event.
        assertTrue(banner.isShown());
        // Polls up to 200 steps of 25 ms for the first event, then runs 150 ms more, one tick of
        // the activity's timer, so the banner shows the count.
        for (int t = 0; t < 200 && NoiseMeterService.gEventCnt == 0; t++) Meter.run(25);
        Meter.run(150);
        assertEquals(1, NoiseMeterService.gEventCnt);
        // 100 ms is the length of one alarm vibration.
        assertEquals(100, vibrator().getMilliseconds());
        assertEquals("Event alarm (1)", banner.getText().toString());
        // hbox2 is the alarm style of the banner; hbox1, checked at the end, is the ready style.
        assertEquals(R.drawable.hbox2, shadowOf(banner.getBackground()).getCreatedFromResId());

        // Still loud: no new event, but the alarm sounds again after PREF_EVENT_REPEAT seconds.
        ShadowVibrator.reset();
        Meter.readings(10, 3000);
        assertEquals(1, NoiseMeterService.gEventCnt);
        // The reset above cleared the first vibration, so this 100 ms comes from the repeat during
        // the ten loud readings.
        assertEquals(100, vibrator().getMilliseconds());

        // Quiet again, a tap on the banner clears the count and it shows ready.
        java.util.Arrays.fill(input, (short) 0);
        // Meter.feed was given this array, so zeroing it in place silences the input; three
        // readings let the quiet register before the tap.
        Meter.readings(3, 3000);
        banner.performClick();
        // The click clears the count at once; the banner's text and style follow on the timer.
        assertEquals(0, NoiseMeterService.gEventCnt);
        Meter.run(300); // two ticks of the activity's timer: the count, then the ready style
        assertEquals("Ready", banner.getText().toString());
        assertEquals(R.drawable.hbox1, shadowOf(banner.getBackground()).getCreatedFromResId());
    }

    @Test
    public void eventConditionsOnAndOffCounting() {
        short[] loud = Meter.sine(1000, 2000, 44100), quiet = Meter.sine(1000, 1000, 44100); // 62 and 56 dB
        // The clone is fed, so arraycopy can switch it between loud and quiet without altering
        // either source array.
        short[] input = quiet.clone();
        // Type "2" at level 60 fires on the quiet 56 dB tone, giving the count of 1 asserted
        // below.
        sp.edit().putString("PREF_EVENT_TYPE", "2").putInt("PREF_EVENT_LEVEL", 60).putInt("PREF_EVENT_TIME", 2).commit();
        Meter.feed(input, 44100);
        Meter.launch();
        Meter.readings(4, 3000);
        assertEquals("dB at or below", 1, NoiseMeterService.gEventCnt);

        // type, loud input, events expected
        int[][] cases = {{1, 0, 0}, {1, 1, 1}, {3, 1, 1}, {3, 0, 0}, {4, 0, 1}, {4, 1, 0}, {2, 1, 0}};
        for (int[] c : cases) {
            System.arraycopy(c[1] == 1 ? loud : quiet, 0, input, 0, input.length);
            // Two readings of the case's input run before the type is set and the count cleared,
            // so readings left from the previous case are not counted under the new type.
            Meter.readings(2, 3000);
            S.gEventType = c[0];
            NoiseMeterService.EventClear();
            // Four readings of 3 s timeout each cover the 2 s event time.
            Meter.readings(4, 3000);
            assertEquals("type " + c[0] + (c[1] == 1 ? " loud" : " quiet"), c[2], NoiseMeterService.gEventCnt);
        }

        // A miss or two do not make the alarm ready again; a run of misses as long as the event
        // time does. (Samples in flight can add one reading to each run.)
        S.gEventType = 1;
        // With type 1 and level 60, only the loud 62 dB input can count, now after 4 s.
        S.gEventTime = 4;
        NoiseMeterService.EventClear();
        Meter.readings(6, 3000);
        assertEquals(1, NoiseMeterService.gEventCnt);
        System.arraycopy(quiet, 0, input, 0, input.length);
        // One quiet reading, shorter than the 4 s event time.
        Meter.readings(1, 3000);
        System.arraycopy(loud, 0, input, 0, input.length);
        Meter.readings(6, 3000);
        assertEquals("a short miss is not enough", 1, NoiseMeterService.gEventCnt);
        System.arraycopy(quiet, 0, input, 0, input.length);
        Meter.readings(6, 3000);
        assertTrue(NoiseMeterService.IsEventReady());
        System.arraycopy(loud, 0, input, 0, input.length);
        // Seven loud readings: four for the event time plus room for samples in flight, giving the
        // second event.
        Meter.readings(7, 3000);
        assertEquals(2, NoiseMeterService.gEventCnt);
    }

    @Test
    public void backgroundMeasuringKeepsTheServiceAndBackNeedsTwoPresses() {
        sp.edit().putBoolean("PREF_BACKGROUND", true).commit();
        Meter.feed(Meter.sine(1000, 1000, 44100), 44100);
        NoiseMeterActivity a = Meter.launch();
        // Ten readings within 4 s let the notification icon follow the 56 dB tone.
        Meter.readings(10, 4000);
        Notification n = shadowOf(Meter.service.get()).getLastForegroundNotification();
        // Level icons are taken as consecutive resources from icon0, so the offset is the level
        // shown; a tone measured near 56 dB may land on 55 or 56.
        int icon = n.getSmallIcon().getResId() - R.drawable.icon0;
        assertTrue("icon " + icon, icon == 55 || icon == 56);

        Meter.activity.pause();
        // With background measuring on, pausing the activity stops no service, and gBarBuffNum
        // keeps growing over the next readings.
        assertNull(shadowOf(Meter.app()).getNextStoppedService());
        int readings = NoiseMeterService.gBarBuffNum;
        Meter.readings(2, 3000);
        assertTrue(NoiseMeterService.gBarBuffNum > readings);
        Meter.activity.resume();

        // The first Back only shows the msg_back toast; only a second press finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.msg_back), ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void fullScreenHidesTheBarKeepScreenOnAndBattery() {
        // PREF_BATTERY "2" makes the view draw a battery gauge, checked by the red pixel count
        // below.
        sp.edit().putBoolean("PREF_FULL_SCREEN", true).putBoolean("PREF_KEEP_SCREEN", true).putString("PREF_BATTERY", "2").commit();
        Meter.feed(Meter.sine(1000, 1000, 44100), 44100);
        NoiseMeterActivity a = Meter.launch();
        // Keep screen on is applied to the window at launch.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(a.getActionBar().isShowing());
        // After 3.2 s of idle the action bar is hidden; a touch on the view brings it back within
        // 0.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        assertFalse(a.getActionBar().isShowing());
        NoiseMeterView view = a.findViewById(R.id.noiseMeterView);
        ScreensTest.touch(view, 240, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.getActionBar().isShowing());

        Meter.readings(2, 3000);
        // A sticky broadcast of level 20 on scale 100 while discharging, that is 20 percent.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100)
                .putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING);
        Meter.app().sendStickyBroadcast(battery);
        Bitmap b = ScreensTest.draw(view, 480, 800);
        int red = 0;
        // Counts pure red pixels in the 40 by 20 box at the top right of a 480-wide frame; more
        // than 20 means the battery body was drawn red at that charge.
        for (int x = 440; x < 480; x++) for (int y = 0; y < 20; y++) if (b.getPixel(x, y) == 0xffff0000) red++;
        assertTrue("red battery body: " + red, red > 20);

        Meter.activity.pause();
        // Pausing clears the keep-screen-on flag again.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
