package ir.elderio.app.billing;

import androidx.activity.ComponentActivity;

import java.util.List;

/**
 * The only thing the rest of the app knows about money.
 *
 * Callbacks and plain string values only, no vendor types anywhere in the signatures.
 *
 * Every method is a one-shot answer to a question the webview asked. There is no
 * subscription and no listener; a second call is a second, independent query.
 *
 *  - `product` is the catalogue id.
 *  - `payload` is opaque to us and comes back unread.
 */
public interface StoreBilling {

    /** A purchase as reported by the store; null fields become empty strings. */
    final class Purchase {
        /**
         * After construction no field is ever null. A missing value from the store becomes "".
         */
        public final String product;
        public final String token;
        public final String data;
        public final String signature;
        public final String payload;

        public Purchase(String product, String token, String data, String signature, String payload) {
            this.product = product == null ? "" : product;
            this.token = token == null ? "" : token;
            this.data = data == null ? "" : data;
            this.signature = signature == null ? "" : signature;
            this.payload = payload == null ? "" : payload;
        }
    }

    /**
     * Call exactly one of ok or fail, once per query; each of them settles the webview's pending
     * call.
     */
    interface Answer<T> {
        void ok(T result);
        /**
         * @param message the reason, passed to the webview as the rejection message.
         */
        void fail(String message);
    }

    /**
     * Call exactly one of these, once. A user cancel should go to cancelled, which the plugin
     * resolves, not to fail, which it rejects.
     */
    interface PurchaseAnswer {
        void purchased(Purchase purchase);
        void cancelled();
        /** Same contract as Answer.fail. */
        void fail(String message);
    }

    /** The product's localised price; may be null. */
    void price(String product, Answer<String> answer);

    /**
     * Open the store's sheet for this product and carry the result back.
     *
     * @param payload an opaque value the store attaches to the order.
     */
    void purchase(ComponentActivity activity, String product, String payload, PurchaseAnswer answer);

    /** The purchases this store is holding for the product. */
    void owned(String product, Answer<List<Purchase>> answer);

    /** End the connection; called when the plugin is destroyed. */
    void dispose();
}
