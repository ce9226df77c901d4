/*
 * Checks the Billing plugin against the store class the tests configure. With nothing offered, the
 * store reports "plain", an empty price, no purchases and a cancelled purchase. Once a product is
 * offered and paid before launch, purchase resolves as purchased with the payload echoed back.
 * That purchase is also announced once to purchase listeners and listed by owned.
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.elderio.app.billing.StandInStore;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void theStandInStoreAnswersUnpaid() {
        Page page = Page.launch();
        JSONObject available = page.ok("Billing", "available", "{}");
        assertTrue(available.optBoolean("available"));
        assertEquals("plain", available.optString("store"));
        // A product that was never offered answers with an empty price rather than a rejection.
        assertEquals("", page.ok("Billing", "products", "{\"product\":\"pro\"}").optString("price"));
        assertEquals(0, page.ok("Billing", "owned", "{\"product\":\"pro\"}").optJSONArray("purchases").length());
        assertEquals("cancelled", page.ok("Billing", "purchase", "{\"product\":\"pro\",\"payload\":\"p1\"}").optString("outcome"));
        // An empty payload is rejected as missing, and owned without a product is rejected the
        // same way.
        assertEquals("payload is required", page.no("Billing", "purchase", "{\"product\":\"pro\",\"payload\":\"\"}"));
        assertEquals("product is required", page.no("Billing", "owned", "{}"));
    }

    @Test
    public void aPaidSheetResolvesPurchasedAndAnnouncesIt() {
        // offer and pay are called before launch, so the page starts with the product already
        // priced and paid.
        StandInStore.offer("pro-paid", "۵۰٬۰۰۰ تومان");
        StandInStore.pay("pro-paid");
        Page page = Page.launch();
        assertEquals("۵۰٬۰۰۰ تومان", page.ok("Billing", "products", "{\"product\":\"pro-paid\"}").optString("price"));
        // The listener is registered before the purchase so the announcement it triggers is
        // captured under this id.
        String events = page.listen("Billing", "purchase");
        JSONObject data = page.ok("Billing", "purchase", "{\"product\":\"pro-paid\",\"payload\":\"order-7\"}");
        assertEquals("purchased", data.optString("outcome"));
        JSONObject purchase = data.optJSONObject("purchase");
        assertEquals("pro-paid", purchase.optString("product"));
        assertEquals("order-7", purchase.optString("payload"));
        // Only the token's presence is checked; its form is left to the store.
        assertFalse(purchase.optString("token").isEmpty());
        List<JSONObject> announced = Page.answers(events);
        assertEquals(1, announced.size());
        // The announced purchase must match the resolved one exactly, compared as JSON text.
        assertEquals(purchase.toString(), Page.data(announced.get(0)).optJSONObject("purchase").toString());
        assertEquals(purchase.toString(), page.ok("Billing", "owned", "{\"product\":\"pro-paid\"}")
                .optJSONArray("purchases").optJSONObject(0).toString());
    }
}
