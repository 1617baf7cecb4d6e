/*
 * Starts the store purchase of the premium product through a BillingProcessor that the activity
 * owns. PREMIUM_PRODUCT_ID is the id StatsActivityTest reports back through onProductPurchased.
 */
package pellerix.commoncore8th.helpers;

import android.app.Activity;

import com.anjlab.android.iab.v3.BillingProcessor;

public class Purchases {
    public static final String PREMIUM_PRODUCT_ID = "premium";

    private final Activity activity;
    private final BillingProcessor bp;

    public Purchases(Activity activity, BillingProcessor bp) {
        this.activity = activity;
        this.bp = bp;
    }

    // The store answers through the activity's BillingProcessor.IBillingHandler
    public void purchasePremiumProcess() {
        bp.purchase(activity, PREMIUM_PRODUCT_ID);
    }
}
