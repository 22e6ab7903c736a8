/*
 * Drives the Preferences screen as a user would, through list and seek-bar dialogs. It checks what
 * lands in the default shared preferences, how summaries and enabled states follow each choice,
 * and that the main view shows the new settings after a resume. Further tests cover the formula
 * calculator and user-defined filter, the weighting graph, orientation, the about dialog and its
 * links, and the language switch. Each test starts from Meter.fresh and ends with Meter.stop,
 * because the app's static state carries over between tests.
 */
package com.selvodex.noisemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    Preferences prefs;
    SharedPreferences sp;

    @Before
    public void setUp() {
        // Meter.fresh also returns the same default preferences the screens write to, so the
        // asserts read exactly what a dialog stored.
        sp = Meter.fresh();
    }

    @After
    public void tearDown() {
        Meter.stop();
    }

    void open() {
        // setup runs the whole lifecycle up to a visible activity, so the preference screen exists
        // before find is called.
        prefs = Robolectric.buildActivity(Preferences.class).setup().get();
    }

    Preference find(String key) {
        return prefs.findPreference(key);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a value in a list preference's dialog, as a user does. */
    void choose(String key, String value) {
        ListPreference p = (ListPreference) find(key);
        p.performClick(prefs.getPreferenceScreen());
        AlertDialog d = (AlertDialog) p.getDialog();
        // findIndexOfValue maps the stored value, such as "60", to its row in the dialog's list.
        shadowOf(d).clickOnItem(p.findIndexOfValue(value));
        // The preference posts the dismissal to the dialog's view; do it here as the view would.
        d.dismiss();
        // Idling the main looper runs the work posted by the click and the dismissal, including
        // the listeners that update summaries and enabled states, before the test checks them.
        idle();
    }

    /** Moves a seek bar preference's slider to index i and presses OK. */
    void slide(String key, int i) {
        SeekBarPreference p = (SeekBarPreference) find(key);
        p.performClick(prefs.getPreferenceScreen());
        AlertDialog d = (AlertDialog) p.getDialog();
        // The slider is found by walking the dialog's view tree depth first, and the first SeekBar
        // met is taken.
        SeekBar bar = findSeekBar(d.getWindow().getDecorView());
        bar.setProgress(i);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static SeekBar findSeekBar(View v) {
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SeekBar s = findSeekBar(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void settingsShowTheirValuesAndReachTheMeter() {
        // With an empty sample array the fed microphone delivers zeros at 44100 Hz, so the service
        // runs without any signal.
        Meter.feed(new short[0], 44100);
        NoiseMeterActivity a = Meter.launch();
        shadowOf(a).clickMenuItem(Menu.FIRST + 1);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        // The activity is paused here and resumed at the end, so that onResume reads the changed
        // settings, which gExpMsg then reports.
        a.onPause();
        open();

        assertEquals("Current : 44100sample/sec(Hz)", find("PREF_SAMPLE").getSummary().toString());
        // The choices offered must be S.gSampleRateList. Reset sets that list to null, so it is
        // filled during the launch.
        assertEquals(java.util.Arrays.asList(S.gSampleRateList),
                java.util.Arrays.asList(((ListPreference) find("PREF_SAMPLE")).getEntryValues()));
        assertTrue(find("PREF_AVR_TIME").getSummary().toString().endsWith("Current : 5 min"));
        assertEquals("Current : 0dB", find("I_PREF_GAIN").getSummary().toString());
        assertEquals("Current : N/A", find("PREF_EVENT_RINGTONE").getSummary().toString());
        assertEquals("Current : Microphone", find("PREF_INPUT_TYPE").getSummary().toString());

        // The gain slider steps one dB per index from -40: index 60 gives 60-40=20 dB, and index 0
        // gives -40, as a later test shows.
        slide("I_PREF_GAIN", 60);
        assertEquals(20, sp.getInt("I_PREF_GAIN", 0));
        assertEquals("Current : 20dB", find("I_PREF_GAIN").getSummary().toString());
        choose("PREF_AVR_TIME", "60");
        assertEquals("60", sp.getString("PREF_AVR_TIME", ""));
        assertTrue(find("PREF_AVR_TIME").getSummary().toString().endsWith("Current : 1 min"));
        choose("PREF_FILTER", "2");
        assertEquals("2", sp.getString("PREF_FILTER", ""));
        prefs.finish();

        a.onResume();
        NoiseMeterView view = a.findViewById(R.id.noiseMeterView);
        // The message joins rate, gain, averaging time and filter: 44100 Hz, +20 dB, "60" shown as
        // 1 min, and filter "2" shown as a high pass at 1000 Hz.
        assertEquals("44100Hz +20dB, 1 min, High pass (1000Hz)", view.gExpMsg);
    }

    @Test
    public void inputEventAndFilterTypesEnableTheirSettings() {
        // Settings are loaded into S directly, and no activity or service is launched in this
        // test.
        S.GetPreference(Meter.app());
        open();
        PreferenceGroup events = (PreferenceGroup) find("PREF_EVENT_MENU");
        assertNotNull(events.findPreference("PREF_EVENT_LEVEL"));
        assertNull(events.findPreference("PREF_LIGHT_EVENT_LEVEL"));
        // Input type 1 swaps the sound event level for the light event level and disables the
        // audio-only settings. Type 0 puts them back.
        choose("PREF_INPUT_TYPE", "1");
        assertNull(events.findPreference("PREF_EVENT_LEVEL"));
        assertNotNull(events.findPreference("PREF_LIGHT_EVENT_LEVEL"));
        assertFalse(find("PREF_AUDIO_SOURCE").isEnabled());
        assertFalse(find("I_PREF_GAIN").isEnabled());
        assertFalse(find("PREF_FILTER_MENU").isEnabled());
        choose("PREF_INPUT_TYPE", "0");
        assertNotNull(events.findPreference("PREF_EVENT_LEVEL"));
        assertTrue(find("PREF_SAMPLE").isEnabled());

        assertFalse(find("PREF_EVENT_TIME").isEnabled());
        // The event time and ringtone are enabled only for some event types, type 3 among them.
        // Filter width needs type 1, and Q needs type 3.
        choose("PREF_EVENT_TYPE", "3");
        assertTrue(find("PREF_EVENT_TIME").isEnabled());
        assertTrue(find("PREF_EVENT_RINGTONE").isEnabled());

        assertFalse(find("I_PREF_FILTER_W").isEnabled());
        choose("PREF_FILTER", "1");
        assertTrue(find("I_PREF_FILTER_W").isEnabled());
        assertFalse(find("I_PREF_FILTER_Q").isEnabled());
        choose("PREF_FILTER", "3");
        assertTrue(find("I_PREF_FILTER_Q").isEnabled());
    }

    @Test
    public void seekBarsUseLinearAndDecadeScales() {
        S.GetPreference(Meter.app());
        open();
        slide("I_PREF_GAIN", 0);
        assertEquals(-40, sp.getInt("I_PREF_GAIN", 0));
        choose("PREF_FILTER", "1");
        // 40..90 by 10, 100..900 by 100, 1000..9000 by 1000, then 10000.
        slide("I_PREF_FILTER_W", 6);
        assertEquals(100, sp.getInt("I_PREF_FILTER_W", 0));
        slide("I_PREF_FILTER_W", 99);
        assertEquals(10000, sp.getInt("I_PREF_FILTER_W", 0));
    }

    static FilterGraph graphOf(AlertDialog d) {
        // The graph is the first child of the dialog's custom view.
        ViewGroup layout = (ViewGroup) shadowOf(d).getView();
        return (FilterGraph) layout.getChildAt(0);
    }

    @Test
    public void weightingShowsItsGraphAndTheUserFormulaEditorChecksTheFormula() throws Exception {
        S.GetPreference(Meter.app());
        open();
        choose("PREF_FILTER", "4");
        FilterGraph graph = graphOf(ShadowAlertDialog.getLatestAlertDialog());
        // graphValid reaches 2 asynchronously, so the loop polls every 50 ms, up to 100 times (5
        // s), before it reads the points.
        for (int t = 0; t < 100 && graph.graphValid != 2; t++) Thread.sleep(50);
        assertEquals(2, graph.graphValid);
        float at100 = 0, at1000 = 0;
        for (int i = 0; i < graph.GRAPHNUM; i++) {
            if (graph.graphX[i] == 100) at100 = graph.graphY[i];
            if (graph.graphX[i] == 1000) at1000 = graph.graphY[i];
        }
        // Filter 4 must act as A weighting: well below -12 dB at 100 Hz and within 0.3 dB of 0 at
        // 1000 Hz.
        assertTrue("A weighting at 100 Hz: " + at100, at100 < -12);
        assertEquals(0, at1000, 0.3);

        choose("PREF_FILTER", "8");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        EditText func = (EditText) ((ViewGroup) shadowOf(editor).getView()).getChildAt(0);
        assertEquals("(12200^2*f^2)/((f^2+20^2)*(f^2+12200^2))", func.getText().toString());
        func.setText("f*(");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A formula that does not parse brings up a "Parsing error" message, yet the text is still
        // stored in PREF_FILTER_FUNC.
        assertEquals("Parsing error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("f*(", sp.getString("PREF_FILTER_FUNC", ""));

        prefs.UserDefineFilter();
        editor = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button puts back the default formula and opens the editor again. The valid
        // formula "0.5" then leads to the graph dialog.
        editor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("(12200^2*f^2)/((f^2+20^2)*(f^2+12200^2))", sp.getString("PREF_FILTER_FUNC", ""));
        editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(editor).getView()).getChildAt(0)).setText("0.5");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(graphOf(ShadowAlertDialog.getLatestAlertDialog()) != null);
    }

    @Test
    public void calcParsesFormulasAndRefusesBadOnes() {
        Calc c = new Calc();
        assertEquals(7.0, c.calc("2*f+1", 3), 1e-9);
        // Calc returns 1.7e-308 for input it cannot parse, such as two numbers with no operator or
        // an unclosed bracket. The delta of 0 demands that exact value.
        assertEquals(1.7e-308, c.calc("2 3", 3), 0);
        assertEquals(1.7e-308, c.calc("f*(", 3), 0);
        // log is base 10 here: the expected value is log10(2.22) squared.
        assertEquals(Math.pow(Math.log10(2.22), 2), c.calc("log(2.22)^2", 3), 1e-9);
        DigitalFilter df = new DigitalFilter();
        assertFalse(df.UDSet("f*("));
        assertTrue(df.UDSet("f/1000"));
        // The formula f/1000 is 1 at 1000 Hz, yet UD gives 1.175 there, so UD changes the
        // formula's value instead of returning it unchanged.
        assertEquals(1.175, df.UD(1000), 0.001);
    }

    @Test
    public void languageOrientationAboutAndLinks() {
        S.GetPreference(Meter.app());
        open();
        // Orientation "2" asks for sensor landscape.
        choose("PREF_SCREEN_ORIENTATION", "2");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, prefs.getRequestedOrientation());

        find("PREF_ABOUT").performClick(prefs.getPreferenceScreen());
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(about).getTitle().toString().startsWith("Noise Meter"));
        // The about dialog's negative button, like the PREF_AD item below, opens an ACTION_VIEW
        // intent.
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(prefs).getNextStartedActivity().getAction());

        find("PREF_AD").performClick(prefs.getPreferenceScreen());
        assertEquals(Intent.ACTION_VIEW, shadowOf(prefs).getNextStartedActivity().getAction());

        Intent own = prefs.getIntent();
        // Choosing a language stores it in S.gLanguage, finishes this screen, and restarts it with
        // its own intent so that it reappears in that language.
        choose("PREF_LANGUAGE", "en");
        assertTrue(prefs.isFinishing());
        assertEquals("en", S.gLanguage);
        assertEquals(own, shadowOf(prefs).getNextStartedActivity());
    }
}
