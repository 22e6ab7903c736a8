/*
 * Robolectric tests for text logging: starting and stopping a log from the third options menu
 * item, continuing an existing file, automatic logging at launch, the LogList file browser and the
 * LogView table and summary. Files sit in a NoiseMeter folder on external storage that write()
 * fills directly, and setUp clears LogList's static mWorkPath so no path set by an earlier test
 * remains. Logs are US-ASCII with CRLF lines: a tab-separated header, one row per logged reading,
 * then an "End" line and an empty line as trailer.
 */
package com.selvodex.noisemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    /**
     * The log folder every test writes to and reads from.
     */
    File dir;

    @Before
    public void setUp() throws Exception {
        Meter.reset();
        Meter.grant();
        dir = new File(Environment.getExternalStorageDirectory(), "NoiseMeter");
        // mWorkPath is private and static, so it is reached by reflection; set(null, ...) works
        // only on a static field.
        java.lang.reflect.Field f = LogList.class.getDeclaredField("mWorkPath");
        f.setAccessible(true);
        f.set(null, "");
    }

    @After
    public void tearDown() {
        Meter.stop();
    }

    static String read(File f) throws Exception {
        // Decoded as US-ASCII, the same charset write() uses.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
    }

    void write(String name, String text) throws Exception {
        // The folder may not exist yet in a fresh test environment.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void menuLogsReadingsToATextFileAndStopWritesTheTrailer() throws Exception {
        Meter.feed(Meter.sine(1000, 1000, 44100), 44100);
        PreferenceManager.getDefaultSharedPreferences(Meter.app()).edit().putString("PREF_UPDATE_RATE", "-1").commit();
        NoiseMeterActivity a = Meter.launch();
        Meter.readings(1, 3000);

        // Menu.FIRST + 2 opens the start dialog while not logging and stops the log while logging,
        // as its later uses show.
        shadowOf(a).clickMenuItem(Menu.FIRST + 2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = d.findViewById(R.id.filename);
        // The proposed name is "log" followed by ten digits.
        assertTrue(name.getText().toString().matches("log\\d{10}"));
        // An empty name is refused with log_empty_name_error and nothing starts.
        name.setText("");
        ok(d);
        assertEquals(a.getString(R.string.log_empty_name_error), ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(Menu.FIRST + 2);
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.filename)).setText("noise");
        ok(d);
        assertEquals(a.getString(R.string.log_start), ShadowToast.getTextOfLatestToast());
        Menu menu = shadowOf(a).getOptionsMenu();
        // While logging, menu item 2 reads log_stop.
        a.onPrepareOptionsMenu(menu);
        assertEquals(a.getString(R.string.log_stop), menu.getItem(2).getTitle().toString());

        Meter.readings(3, 3000);
        shadowOf(a).clickMenuItem(Menu.FIRST + 2);
        String log = read(new File(dir, "noise.txt"));
        assertTrue(log.startsWith("Time\tdB\tpeak dB\tLeq\r\n"));
        // At least one row has a "yyyy/MM/dd HH:mm:ss" time, the dB of the 56 dB tone as 55.x or
        // 56.x, then peak and Leq with one decimal each.
        assertTrue(log, log.matches("(?s).*\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\t5[56]\\.\\d\t\\d+\\.\\d\t\\d+\\.\\d\r\n.*"));
        assertTrue(log.endsWith("End\r\n\r\n"));

        // Events only: the choice is stored, and no reading is logged without an event.
        shadowOf(a).clickMenuItem(Menu.FIRST + 2);
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.filename)).setText("events");
        ((CheckBox) d.findViewById(R.id.logtype)).setChecked(true);
        ok(d);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("PREF_LOG_TYPE", false));
        Meter.readings(3, 3000);
        // An event (56 dB at or below the default 60) writes one line.
        S.gEventType = 2;
        NoiseMeterService.EventClear();
        // Four readings cover the event time, so one event and one logged row occur.
        Meter.readings(4, 3000);
        // Stopping through the service writes the trailer, and the regex then demands exactly one
        // row between header and trailer.
        NoiseMeterService.StopLogging();
        String events = read(new File(dir, "events.txt"));
        assertTrue(events, events.matches("Time\tdB\tpeak dB\tLeq\r\n[^\r\n]+\t5[56]\\.\\d\t[^\r\n]+\r\nEnd\r\n\r\n"));
    }

    @Test
    public void continuingALogReplacesItsTrailerAndAutoLoggingStartsOne() throws Exception {
        S.GetPreference(Meter.app());
        write("old.txt", "Time\tdB\tpeak dB\tLeq\r\nrow\r\nEnd\r\n\r\n");
        // The name is given without ".txt"; for an existing file the result is log_cont, the old
        // trailer is dropped and a new header written, so "row" stays and the stop adds the
        // trailer after the second header.
        assertEquals(R.string.log_cont, NoiseMeterService.StartLogging("old"));
        NoiseMeterService.StopLogging();
        assertEquals("Time\tdB\tpeak dB\tLeq\r\nrow\r\nTime\tdB\tpeak dB\tLeq\r\nEnd\r\n\r\n", read(new File(dir, "old.txt")));
        // Without the trailer, writing goes on at the end.
        write("cut.txt", "Time\tdB\r\nrow1\r\n");
        NoiseMeterService.StartLogging("cut");
        NoiseMeterService.StopLogging();
        assertEquals("Time\tdB\r\nrow1\r\nTime\tdB\tpeak dB\tLeq\r\nEnd\r\n\r\n", read(new File(dir, "cut.txt")));

        // With PREF_AUTO_LOGGING on, launching alone starts a log named "log", ten digits and
        // ".txt".
        PreferenceManager.getDefaultSharedPreferences(Meter.app()).edit().putBoolean("PREF_AUTO_LOGGING", true).commit();
        Meter.feed(new short[0], 44100);
        Meter.launch();
        assertTrue(NoiseMeterService.gIsLogging);
        assertTrue(NoiseMeterService.gLogName.matches("log\\d{10}\\.txt"));
    }

    @Test
    public void logListListsSortsAndActsOnEachFile() throws Exception {
        // The 21-character header plus 349 x make b.txt 370 bytes, listed as "10line"; the
        // five-byte a.txt shows "0line".
        write("b.txt", "Time\tdB\tpeak dB\tLeq\r\n" + "x".repeat(370 - 21));
        write("a.txt", "short");
        write("c.txt", "Time\tdB\r\n" + "y".repeat(80));
        // other.csv is left out of the count of three, while a.txt is listed although it has no
        // header.
        write("other.csv", "not a log");
        // Ages: b is oldest, c in between, a newest.
        new File(dir, "a.txt").setLastModified(3000_000L);
        new File(dir, "b.txt").setLastModified(1000_000L);
        new File(dir, "c.txt").setLastModified(2000_000L);

        LogList list = Robolectric.buildActivity(LogList.class).setup().get();
        ListView lv = list.findViewById(R.id.filelist);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("a.txt", name(lv, 0));
        android.view.View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("10line", ((TextView) row.findViewById(R.id.fl_size)).getText().toString());
        assertEquals("0line", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.fl_size)).getText().toString());

        // Date sorts oldest first, so b leads; a second click reverses and the stored
        // PREF_SORT_OPTION becomes 0x81.
        shadowOf(list).clickMenuItem(2); // date
        assertEquals("b.txt", name(lv, 0));
        shadowOf(list).clickMenuItem(2); // date again: reversed
        assertEquals("a.txt", name(lv, 0));
        assertEquals(0x81, PreferenceManager.getDefaultSharedPreferences(list).getInt("PREF_SORT_OPTION", 0));
        // Size, still reversed, puts the largest file b first; name reversed then puts c first.
        shadowOf(list).clickMenuItem(3); // size keeps the direction
        assertEquals("b.txt", name(lv, 0));
        shadowOf(list).clickMenuItem(1); // name, still reversed
        assertEquals("c.txt", name(lv, 0));

        // view
        shadowOf(lv).performItemClick(0);
        // The file's action list is 0 view, 1 continue, 2 rename, 3 delete, 4 send, per the clicks
        // in this test; view opens LogView with the path in "fn".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(LogView.class.getName(), view.getComponent().getClassName());
        assertEquals(new File(dir, "c.txt").getPath(), view.getStringExtra("fn"));

        // send
        shadowOf(lv).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sending shares a content URI from the app's provider authority rather than a file path.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.selvodex.noisemeter.provider", uri.getAuthority());

        // rename: an existing name is refused, a new one is taken
        shadowOf(lv).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's custom view has the EditText as its first child.
        EditText field = (EditText) ((android.view.ViewGroup) shadowOf(rename).getView()).getChildAt(0);
        // "b" would become b.txt, which exists, so c.txt keeps its name.
        field.setText("b");
        ok(rename);
        assertTrue(new File(dir, "c.txt").isFile());
        shadowOf(lv).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        rename = ShadowAlertDialog.getLatestAlertDialog();
        field = (EditText) ((android.view.ViewGroup) shadowOf(rename).getView()).getChildAt(0);
        field.setText("z");
        ok(rename);
        assertTrue(new File(dir, "z.txt").isFile());
        // Under reversed name order z.txt comes first.
        assertEquals("z.txt", name(lv, 0));

        // delete, after the confirmation
        shadowOf(lv).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Delete acts only after the confirmation's positive button, leaving two files.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(dir, "z.txt").exists());
        assertEquals(2, lv.getAdapter().getCount());

        // continue: back to the meter, which continues that log
        shadowOf(lv).performItemClick(0);
        // After the delete, reversed name order puts b.txt first; continue finishes the list and
        // leaves "b", without extension, in gLogCont.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(list.isFinishing());
        assertEquals("b", NoiseMeterActivity.gLogCont);
        Meter.feed(new short[0], 44100);
        Meter.launch();
        // The next launch consumes gLogCont and logs into b.txt.
        assertNull(NoiseMeterActivity.gLogCont);
        assertEquals("b.txt", NoiseMeterService.gLogName);
    }

    static void ok(AlertDialog d) {
        // Idling after the click runs work the dialog posted to the main looper.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String name(ListView lv, int i) {
        // Builds a fresh row view for index i and reads its name field.
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.fl_name)).getText().toString();
    }

    static LogView view(File f) {
        // LogView takes the file path from the "fn" extra, as LogList sends it.
        Intent i = new Intent(Meter.app(), LogView.class).putExtra("fn", f.getPath());
        return Robolectric.buildActivity(LogView.class, i).setup().get();
    }

    @Test
    public void logViewShowsRowsSummaryAndSortsByColumn() throws Exception {
        // Of four data lines, "bad" and the row with "x" as dB are dropped, leaving two rows;
        // legend3 shows the header's fourth column "LAeq".
        write("v.txt", "Time\tdB\tpeak dB\tLAeq\r\n"
                + "2026/01/01 10:00:00\t50.0\t55.0\t52.0\r\n"
                + "bad\r\n"
                + "2026/01/01 10:00:01\tx\t1\t1\r\n"
                + "2026/01/01 10:00:02\t60.0\t70.0\t58.0\r\n"
                + "End\r\n\r\n");
        LogView v = view(new File(dir, "v.txt"));
        ListView lv = v.findViewById(R.id.FileView);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("LAeq", ((TextView) v.findViewById(R.id.legend3)).getText().toString());
        assertEquals("dB", ((TextView) v.findViewById(R.id.legend1)).getText().toString());

        shadowOf(v).clickMenuItem(1);
        String summary = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(summary, summary.contains("v.txt (2)"));
        // dB rows 50 and 60 give average 55 and standard deviation sqrt((25 + 25) / 2) = 5; LAeq
        // rows 52 and 58 give 55 and 3.
        assertTrue(summary, summary.contains("dB\n    Min=50.0\n    Max=60.0\n    Avr=55.0\n    StdDev=5.0"));
        assertTrue(summary, summary.contains("LAeq\n    Min=52.0\n    Max=58.0\n    Avr=55.0\n    StdDev=3.0"));
        assertTrue(summary, summary.contains("from 2026/01/01 10:00:00\n     to 2026/01/01 10:00:02"));

        // Menu item 3 sorts by dB, descending on the first click.
        shadowOf(v).clickMenuItem(3); // dB, descending first
        assertEquals("60.0", cell(lv, 0, R.id.lv_db));
        shadowOf(v).clickMenuItem(3); // again: ascending
        assertEquals("50.0", cell(lv, 0, R.id.lv_db));

        // Peaks closer than a hundredth still sort by value.
        write("p.txt", "2026/01/01 10:00:00\t1.0\t55.200\r\n"
                + "2026/01/01 10:00:01\t2.0\t55.205\r\n"
                + "2026/01/01 10:00:02\t3.0\t55.210\r\n");
        v = view(new File(dir, "p.txt"));
        lv = v.findViewById(R.id.FileView);
        // Menu item 4 sorts by peak; 55.210 is highest, so its row with dB 3.0 leads even without
        // a header line.
        shadowOf(v).clickMenuItem(4); // peak dB, descending
        assertEquals("3.0", cell(lv, 0, R.id.lv_db));

        write("empty.txt", "");
        v = view(new File(dir, "empty.txt"));
        // An empty file opens, and its summary says log_nodata.
        shadowOf(v).clickMenuItem(1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(v.getString(R.string.log_nodata)));

        // A file that does not exist shows the log_nofile toast.
        view(new File(dir, "missing.txt"));
        assertEquals(Meter.app().getString(R.string.log_nofile), ShadowToast.getTextOfLatestToast());
    }

    static String cell(ListView lv, int row, int id) {
        // Builds a fresh view for the given row and reads one of its text fields.
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }
}
