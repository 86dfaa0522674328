/*
 * Stand-in for the maker's in-app billing library (v3) and the store behind it. It answers
 * unpaid: nothing is purchased and a purchase request ends in a billing error. Only a test's own
 * call to markPurchasedForTest marks a product bought.
 */
package tiny.lib.billing.v3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BillingProcessor {
    /** The error a purchase gets when the store cannot complete it. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final BillingProcessor instance = new BillingProcessor();
    private final List<BillingHandler> observers = new ArrayList<>();
    private final Set<String> purchased = new HashSet<>();

    public static BillingProcessor get() {
        return instance;
    }

    public synchronized void registerObserver(BillingHandler handler) {
        if (handler != null) observers.add(handler);
    }

    public synchronized void unregisterObserver(BillingHandler handler) {
        observers.remove(handler);
    }

    public boolean checkBillingSupported() {
        return true;
    }

    public synchronized boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    public void purchase(String productId) {
        for (BillingHandler h : snapshot()) {
            h.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        }
    }

    /** For tests only: records a purchase of the product and tells the observers. */
    public void markPurchasedForTest(String productId) {
        synchronized (this) {
            purchased.add(productId);
        }
        for (BillingHandler h : snapshot()) {
            h.onProductPurchased(productId, new TransactionDetails(productId));
        }
    }

    /** For tests only: forgets the purchases tests recorded (the store's state outlives a test). */
    public synchronized void clearPurchasesForTest() {
        purchased.clear();
    }

    private synchronized List<BillingHandler> snapshot() {
        return new ArrayList<>(observers);
    }
}
