/*
 * Runs GooglePlayBillingMgr against the stub billing client under Robolectric and checks what it
 * sends to Unity. Each test first resets the manager's static state. It then calls Initialize,
 * through register or initialize, and then a purchase or a restore. The stub UnityPlayer logs each
 * message to the game under the tag Unity, and the tests read those lines back through ShadowLog.
 * The manager's own diagnostics are read under the tag GooglePlayBilling.
 */
package com.obdevex.GooglePlayBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingMgrTest {
    private Activity activity;

    /**
     * The manager holds its object name, product list, client and details in static fields. Each
     * is reset here so one test's setup does not carry into the next. With the name empty, a
     * purchase made before Initialize goes to an object named "", which gives
     * ".OnSDKPurchaseFailed: ".
     */
    @Before
    public void setUp() {
        GooglePlayBillingMgr.mUnityObjectName = "";
        GooglePlayBillingMgr.mProductIdAndTypeList.clear();
        GooglePlayBillingMgr.mBillingClient = null;
        GooglePlayBillingMgr.mProductDetailsList = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Declares three products with flags true, false, true. The stub catalogue prices only
     * coins_100 and remove_ads, so gems gets no product details.
     */
    private void register() {
        GooglePlayBillingMgr.Initialize(activity, "IAPManager",
                new String[] {"coins_100", "remove_ads", "gems"}, new boolean[] {true, false, true});
    }

    /**
     * Drops the price reports that Initialize logs, so later assertions see only messages from the
     * call under test.
     */
    private void initialize() {
        register();
        ShadowLog.clear();
    }

    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GooglePlayBilling")) {
            if (item.msg.contains(message)) return true;
        }
        return false;
    }

    /**
     * Sets the stub client's private paid flag so launchBillingFlow buys instead of cancelling.
     * Call it after Initialize: with no client, Field.set on a null target throws
     * NullPointerException.
     */
    private static void pay() throws Exception {
        Field paid = BillingClient.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.set(GooglePlayBillingMgr.mBillingClient, true);
    }

    @Test
    public void initializeReportsEachCatalogueProductOnce() {
        register();
        List<String> messages = sent();
        // Sorted so the assertion checks which reports arrive, not their order.
        Collections.sort(messages);
        assertEquals(Arrays.asList("IAPManager.OnSDKQueryStoreResultProductInfo: coins_100|$0.99",
                "IAPManager.OnSDKQueryStoreResultProductInfo: remove_ads|$2.99"), messages);
    }

    @Test
    public void initializeWithArraysOfDifferentLengthsSetsNothingUp() {
        GooglePlayBillingMgr.Initialize(activity, "IAPManager", new String[] {"coins_100", "remove_ads"}, new boolean[] {true});
        assertEquals(Collections.emptyList(), sent());
        assertNull(GooglePlayBillingMgr.mBillingClient);
    }

    @Test
    public void unpaidPurchaseFails() {
        initialize();
        GooglePlayBillingMgr.LaunchBillingFlow("coins_100");
        // The unpaid stub answers USER_CANCELED, which reaches Unity as a failure with an empty
        // message.
        assertEquals(Collections.singletonList("IAPManager.OnSDKPurchaseFailed: "), sent());
    }

    @Test
    public void purchaseBeforeInitializeOrOfUnqueriedProductFails() {
        GooglePlayBillingMgr.LaunchBillingFlow("coins_100");
        assertEquals(Collections.singletonList(".OnSDKPurchaseFailed: "), sent());
        initialize();
        // gems was declared, but the catalogue had no price for it, so it has no product details.
        GooglePlayBillingMgr.LaunchBillingFlow("gems");
        assertEquals(Collections.singletonList("IAPManager.OnSDKPurchaseFailed: "), sent());
        assertTrue(logged("didn't find product:gems"));
    }

    @Test
    public void paidConsumableIsConsumedAndNotRestored() throws Exception {
        initialize();
        pay();
        GooglePlayBillingMgr.LaunchBillingFlow("coins_100");
        assertEquals(Collections.singletonList("IAPManager.OnSDKPurchaseSuccess: coins_100"), sent());
        assertTrue(logged("onConsumeResponse: consume success"));
        ShadowLog.clear();
        // Consuming removed the purchase from the stub's owned list, so the restore finds nothing.
        GooglePlayBillingMgr.RestoreNoneConsumablePurchases();
        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void paidNonConsumableIsAcknowledgedAndRestored() throws Exception {
        initialize();
        pay();
        GooglePlayBillingMgr.LaunchBillingFlow("remove_ads");
        assertEquals(Collections.singletonList("IAPManager.OnSDKPurchaseSuccess: remove_ads"), sent());
        assertTrue(logged("onAcknowledgePurchaseResponse: consume success"));
        ShadowLog.clear();
        // Acknowledging leaves the purchase owned, so the restore reports it as a success again.
        GooglePlayBillingMgr.RestoreNoneConsumablePurchases();
        assertEquals(Collections.singletonList("IAPManager.OnSDKPurchaseSuccess: remove_ads"), sent());
    }

    @Test
    public void unpaidRestoreSendsNothing() {
        initialize();
        GooglePlayBillingMgr.RestoreNoneConsumablePurchases();
        assertEquals(Collections.emptyList(), sent());
    }
}
