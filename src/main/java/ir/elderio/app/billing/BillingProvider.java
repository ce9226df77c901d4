package ir.elderio.app.billing;

import android.content.Context;

/**
 * Picks the store adapter for this build. This one has none: it returns null and
 * the plugin reports billing as unavailable.
 */
public final class BillingProvider {

    private BillingProvider() {}

    /**
     * Null is the signal for "no store"; the plugin checks for it on every call.
     */
    public static StoreBilling create(Context context) {
        return null;
    }
}
