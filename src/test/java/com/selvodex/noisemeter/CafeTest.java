/*
 * Robolectric tests for the purchase dialog opened from the first options menu item and for the
 * activity's purchase helpers SkuToId, AcknowledgePurchase and onPurchasesUpdated. Each test
 * resets and grants through Meter, launches the activity on an empty input and stops it
 * afterwards. Purchases are built from JSON by purchase() and handed to onPurchasesUpdated
 * directly, and their effect is read from the stored PREF_CAFE count and the star icon on each
 * dialog button. Opening the dialog pauses measuring, and closing it leaves measuring as it was
 * before.
 */
package com.selvodex.noisemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CafeTest {
    NoiseMeterActivity activity;

    @Before
    public void setUp() {
        Meter.reset();
        Meter.grant();
        Meter.feed(new short[0], 44100);
        activity = Meter.launch();
    }

    @After
    public void tearDown() {
        Meter.stop();
    }

    /** A purchase as the store would hand it over; only tests make one. */
    static Purchase purchase(String sku, int state, boolean acknowledged) throws Exception {
        // Builds a purchase from its JSON form with an empty signature; the token is "t-" followed
        // by the sku.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"acknowledged\":" + acknowledged
                + ",\"purchaseToken\":\"t-" + sku + "\"}", "");
    }

    static int star(Button b) {
        // Index 2 is the right-hand compound drawable; its offset from icon_star0 is the star
        // count, so nm_item1 and then nm_item4 both raise bt[0] from 0 to 1 to 2.
        Drawable d = b.getCompoundDrawables()[2];
        return shadowOf(d).getCreatedFromResId() - R.drawable.icon_star0;
    }

    AlertDialog openCafe() {
        // Menu.FIRST opens the dialog; idling the main looper lets it show before it is fetched.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cafeDialogBuysNothingOnTheStandInAndCountsWhatATestHandsIn() throws Exception {
        AlertDialog cafe = openCafe();
        // Measuring is paused while the dialog is open and runs again after its negative button,
        // as checked at the end.
        assertFalse(NoiseMeterService.gMeasureRun);
        Button[] bt = new Button[3];
        for (int i = 0; i < 3; i++) {
            // The three buttons have consecutive ids from cafe_bt1.
            bt[i] = cafe.findViewById(R.id.cafe_bt1 + i);
            assertEquals(0, star(bt[i]));
        }

        // The stand-in answers unpaid: the flow launches and nothing is bought.
        bt[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, S.gCafe);

        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("nm_item1", Purchase.PurchaseState.PURCHASED, false)));
        // One purchased item raises the count to 1 and stores it in PREF_CAFE at once.
        assertEquals(1, S.gCafe);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("PREF_CAFE", 0));
        assertEquals(1, star(bt[0]));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(activity.getString(R.string.dialog_cafe_msg3)));

        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("nm_item4", Purchase.PurchaseState.PURCHASED, false)));
        assertEquals(2, star(bt[0]));
        // With bt[0] at two stars, a click shows dialog_cafe_msg5.
        bt[0].performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(activity.getString(R.string.dialog_cafe_msg5)));

        cafe.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NoiseMeterService.gMeasureRun);
    }

    @Test
    public void cafeLeavesAPausedMeterPaused() {
        // Measuring paused before the dialog opens must stay paused after cancel.
        NoiseMeterService.SetMeasureRun(false);
        openCafe().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NoiseMeterService.gMeasureRun);
    }

    @Test
    public void skuToIdMapsItemsOneToSixAndRefusesTheRest() {
        // The sku number is one-based and the result zero-based: nm_item1 gives 0, nm_item6 gives
        // 5; numbers outside 1 to 6, a non-digit, another prefix or null give -1.
        assertEquals(0, activity.SkuToId("nm_item1"));
        assertEquals(5, activity.SkuToId("nm_item6"));
        assertEquals(-1, activity.SkuToId("nm_item0"));
        assertEquals(-1, activity.SkuToId("nm_item7"));
        assertEquals(-1, activity.SkuToId("nm_itemx"));
        assertEquals(-1, activity.SkuToId("other1"));
        assertEquals(-1, activity.SkuToId(null));
    }

    @Test
    public void acknowledgeRefusesPendingAndAcknowledgedPurchases() throws Exception {
        openCafe();
        // Results: -1 for a pending purchase, -2 for one already acknowledged, 0 when an
        // acknowledgement is started.
        assertEquals(-1, activity.AcknowledgePurchase(purchase("nm_item2", Purchase.PurchaseState.PENDING, false)));
        assertEquals(-2, activity.AcknowledgePurchase(purchase("nm_item2", Purchase.PurchaseState.PURCHASED, true)));
        assertEquals(0, activity.AcknowledgePurchase(purchase("nm_item2", Purchase.PurchaseState.PURCHASED, false)));
        // A pending purchase handed in unlocks nothing.
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("nm_item2", Purchase.PurchaseState.PENDING, false)));
        assertEquals(0, S.gCafe);
    }
}
