/*
 * Exposes a store adapter to the webview as one-shot calls. load puts the adapter in the billing
 * field. Each plugin method first passes ready, which rejects when that field is null or the
 * product id is missing, then hands the adapter call to onMain so it runs on the UI thread. The
 * adapter's callback becomes a resolve or a reject of the same PluginCall. handleOnDestroy
 * disposes the adapter and nulls the field, so calls that arrive later reject through ready.
 */
package ir.elderio.app.billing;

import androidx.activity.ComponentActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * The JS side of the seam. Each method is a one-shot delivery of a StoreBilling
 * answer. You do not subscribe to anything: ask, get one callback, done.
 */
@CapacitorPlugin(name = "Billing")
public class BillingPlugin extends Plugin {

    /** Null when no store is linked. Every call then rejects instead of crashing. */
    private StoreBilling billing;

    @Override
    public void load() {
        billing = BillingProvider.create(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        if (billing != null) {
            billing.dispose();
        }
        // Nulling the field after dispose makes later calls reject in ready instead of reaching a
        // disposed adapter.
        billing = null;
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject out = new JSObject();
        out.put("available", billing != null);
        // The store is "plain" whenever an adapter exists and empty otherwise; this method never
        // rejects, so the webview can probe it first.
        out.put("store", billing != null ? "plain" : "");
        call.resolve(out);
    }

    @PluginMethod
    public void products(PluginCall call) {
        String id = call.getString("product");
        if (!ready(call, id)) return;

        // The call is answered only from inside the callback, so the webview's promise settles
        // only once the adapter calls ok or fail.
        onMain(() -> billing.price(id, new StoreBilling.Answer<String>() {
            @Override
            public void ok(String price) {
                JSObject out = new JSObject();
                // A null price is passed on as an empty string, not as an error.
                out.put("price", price == null ? "" : price);
                call.resolve(out);
            }

            @Override
            public void fail(String message) {
                call.reject(message);
            }
        }));
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String id = call.getString("product");
        String payload = call.getString("payload");
        if (!ready(call, id)) return;
        // An empty payload is rejected the same as a null one, and only after ready has checked
        // the product.
        if (payload == null || payload.isEmpty()) {
            call.reject("payload is required");
            return;
        }
        if (getActivity() == null) {
            // The purchase sheet needs an activity, so refuse rather than strand the call.
            call.reject("no activity to start a purchase from");
            return;
        }
        // The activity is read once, after the null check, so the lambda keeps this non-null
        // reference even if getActivity changes before the main thread runs it.
        final ComponentActivity activity = getActivity();

        onMain(() -> billing.purchase(activity, id, payload, new StoreBilling.PurchaseAnswer() {
            @Override
            public void purchased(StoreBilling.Purchase p) {
                JSObject out = new JSObject();
                out.put("outcome", "purchased");
                out.put("purchase", purchaseOf(p));
                // Also announce it, retained until a listener consumes it.
                notifyListeners("purchase", out, true);
                call.resolve(out);
            }

            @Override
            public void cancelled() {
                JSObject out = new JSObject();
                out.put("outcome", "cancelled");
                // Cancellation resolves rather than rejects, so the webview tells it apart from a
                // failure by the outcome field.
                call.resolve(out);
            }

            @Override
            public void fail(String message) {
                call.reject(message);
            }
        }));
    }

    @PluginMethod
    public void owned(PluginCall call) {
        String id = call.getString("product");
        if (!ready(call, id)) return;

        onMain(() -> billing.owned(id, new StoreBilling.Answer<List<StoreBilling.Purchase>>() {
            @Override
            public void ok(List<StoreBilling.Purchase> xs) {
                JSArray items = new JSArray();
                // An empty list resolves with an empty purchases array.
                for (StoreBilling.Purchase p : xs) items.put(purchaseOf(p));
                JSObject out = new JSObject();
                out.put("purchases", items);
                call.resolve(out);
            }

            @Override
            public void fail(String message) {
                call.reject(message);
            }
        }));
    }

    // ---- helpers ----

    private boolean ready(PluginCall call, String id) {
        if (billing == null) {
            call.reject("billing is not available in this build");
            return false;
        }
        if (id == null || id.isEmpty()) {
            call.reject("product is required");
            return false;
        }
        return true;
    }

    private void onMain(Runnable r) {
        // Without an activity, the bridge's main-thread executor runs the work instead.
        if (getActivity() != null) getActivity().runOnUiThread(r);
        else getBridge().executeOnMainThread(r);
    }

    /**
     * The five fields are copied under the same key names; the Purchase constructor has already
     * turned nulls into empty strings.
     */
    private static JSObject purchaseOf(StoreBilling.Purchase p) {
        JSObject o = new JSObject();
        o.put("product", p.product);
        o.put("token", p.token);
        o.put("data", p.data);
        o.put("signature", p.signature);
        o.put("payload", p.payload);
        return o;
    }
}
