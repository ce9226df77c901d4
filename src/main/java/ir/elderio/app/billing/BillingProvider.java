package ir.elderio.app.billing;

import android.content.Context;

/**
 * Picks the store adapter for this build: the stand-in store, which answers unpaid.
 */
public final class BillingProvider {

    private BillingProvider() {}

    /**
     * Null would be the signal for "no store"; the plugin checks for it on every call.
     */
    public static StoreBilling create(Context context) {
        return new StandInStore();
    }
}
