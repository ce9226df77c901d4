package ir.elderio.app.billing;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A stand-in for the store app behind {@link StoreBilling}; no billing service is built here.
 * It holds a catalogue and purchases that only a test's own call fills. By default it holds
 * none and answers unpaid: no price, nothing owned, and every purchase sheet ends cancelled.
 */
public final class StandInStore implements StoreBilling {

    private static final Map<String, String> prices = new HashMap<>();
    private static final Set<String> paying = new HashSet<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();

    /** For a test's own call: lists the product at a price. */
    public static synchronized void offer(String product, String price) {
        prices.put(product, price);
    }

    /** For a test's own call: the product's purchase sheets are paid from now on. */
    public static synchronized void pay(String product) {
        paying.add(product);
    }

    @Override
    public void price(String product, Answer<String> answer) {
        String price;
        synchronized (StandInStore.class) {
            price = prices.get(product);
        }
        answer.ok(price);
    }

    @Override
    public void purchase(ComponentActivity activity, String product, String payload, PurchaseAnswer answer) {
        Purchase purchase;
        synchronized (StandInStore.class) {
            if (!paying.contains(product)) {
                purchase = null;
            } else {
                purchase = new Purchase(product, UUID.randomUUID().toString(),
                        "{\"productId\":\"" + product + "\"}", null, payload);
                owned.computeIfAbsent(product, p -> new ArrayList<>()).add(purchase);
            }
        }
        if (purchase == null) {
            answer.cancelled();
        } else {
            answer.purchased(purchase);
        }
    }

    @Override
    public void owned(String product, Answer<List<Purchase>> answer) {
        List<Purchase> list;
        synchronized (StandInStore.class) {
            list = new ArrayList<>(owned.getOrDefault(product, new ArrayList<>()));
        }
        answer.ok(list);
    }

    @Override
    public void dispose() {}
}
