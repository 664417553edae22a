/*
 * Drives GooglePlayBillingMgr from system properties and prints its log to standard output. It
 * builds the id and flag arrays, initializes, restores, and then buys the named product.
 */
package com.obdevex.GooglePlayBilling;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start here: does the game's part under Robolectric.
// mvn -q test -Dtest=UnityHostExample -Dproducts=coins_100:true,remove_ads:false -Dbuy=remove_ads
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] products = System.getProperty("products", "").split(",");
        String[] ids = new String[products.length];
        boolean[] flags = new boolean[products.length];
        for (int i = 0; i < products.length; i++) {
            String[] product = products[i].split(":");
            ids[i] = product[0];
            // A missing or unparsable flag gives false, so "gems" and "gems:yes" both get false.
            // An unset products property splits into one empty id.
            flags[i] = product.length > 1 && Boolean.parseBoolean(product[1]);
        }
        GooglePlayBillingMgr.Initialize(activity, "IAPManager", ids, flags);
        GooglePlayBillingMgr.RestoreNoneConsumablePurchases();
        GooglePlayBillingMgr.LaunchBillingFlow(System.getProperty("buy"));
    }
}
