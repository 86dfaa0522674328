/* Stand-in for the maker's in-app billing library (v3): an observer of billing events. */
package tiny.lib.billing.v3;

import android.app.Activity;

public class BillingHandler {
    private final Activity buyPageBaseActivity;

    public BillingHandler(Activity activity) {
        buyPageBaseActivity = activity;
    }

    public Activity getBuyPageBaseActivity() {
        return buyPageBaseActivity;
    }

    public void onPurchaseHistoryRestored() {
    }

    public void onProductPurchased(String productId, TransactionDetails details) {
    }

    public void onBillingError(int errorCode, Throwable error) {
    }
}
