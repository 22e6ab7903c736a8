/*
 * Checks the main activity's first start under Robolectric: its three main views exist, it asks
 * for storage and then microphone permission, shows the about dialog, and starts
 * NoiseMeterService; a second launch must show no about dialog. setUp resets the app's static
 * state through Meter, and tearDown stops whatever is running, so tests in the shared sandbox do
 * not see each other's state.
 */
package com.selvodex.noisemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoiseMeterActivityTest {
    @Before
    public void setUp() {
        Meter.reset();
    }

    @After
    public void tearDown() {
        Meter.stop();
    }

    @Test
    public void startAsksPermissionsShowsAboutOnceAndStartsTheService() {
        ActivityController<NoiseMeterActivity> c = Robolectric.buildActivity(NoiseMeterActivity.class).setup();
        NoiseMeterActivity a = c.get();
        assertNotNull(a.findViewById(R.id.noiseMeterView));
        assertNotNull(a.findViewById(R.id.progress_bar));
        assertNotNull(a.findViewById(R.id.text_center));

        ShadowActivity sa = shadowOf(a);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, sa.getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric never answers a permission request, so the test grants storage on the shadow
        // application and delivers the result itself with empty arrays; the next permission the
        // activity asks for must then be RECORD_AUDIO.
        shadowOf(Meter.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(200, new String[0], new int[0]);
        assertEquals(Manifest.permission.RECORD_AUDIO, sa.getLastRequestedPermission().requestedPermissions[0]);

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(about);
        assertTrue(shadowOf(about).getTitle().toString().startsWith(a.getString(R.string.app_name)));

        Intent service = shadowOf(Meter.app()).getNextStartedService();
        assertEquals(NoiseMeterService.class.getName(), service.getComponent().getClassName());

        c.pause().stop().destroy();
        // Without this reset, the first launch's about dialog would still be the latest one, and
        // the null check on the second launch would fail for the wrong reason.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(NoiseMeterActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
