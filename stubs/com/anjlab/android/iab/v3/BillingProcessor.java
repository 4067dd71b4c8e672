// Stand-in for the in-app billing library, which no registry serves. No store is reachable
// here, so every purchase answers unpaid; only a test's own call to setPurchased marks a
// product as bought.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface IBillingHandler {
        void onProductPurchased(String productId);

        void onBillingError(int errorCode, Throwable error);
    }

    private static final Set<String> sPurchased = new HashSet<>();

    private final IBillingHandler mHandler;

    public BillingProcessor(Context context, IBillingHandler handler) {
        mHandler = handler;
    }

    public boolean isPurchased(String productId) {
        return sPurchased.contains(productId);
    }

    public boolean purchase(Activity activity, String productId) {
        if (isPurchased(productId)) {
            mHandler.onProductPurchased(productId);
        } else {
            mHandler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        }
        return true;
    }

    /** For tests only: what the store would answer after a payment. */
    public static void setPurchased(String productId, boolean purchased) {
        if (purchased) {
            sPurchased.add(productId);
        } else {
            sPurchased.remove(productId);
        }
    }
}
