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

    static String error(JSONObject answer) {
        assertFalse(answer.optBoolean("success"));
        return answer.optJSONObject("error").optString("message");
    }

    @Test
    public void theStandInStoreAnswersUnpaid() {
        Page page = Page.launch();
        JSONObject available = page.call("Billing", "available", "{}").optJSONObject("data");
        assertTrue(available.optBoolean("available"));
        assertEquals("plain", available.optString("store"));
        assertEquals("", page.call("Billing", "products", "{\"product\":\"pro\"}").optJSONObject("data").optString("price"));
        assertEquals(0, page.call("Billing", "owned", "{\"product\":\"pro\"}").optJSONObject("data")
                .optJSONArray("purchases").length());
        assertEquals("cancelled", page.call("Billing", "purchase", "{\"product\":\"pro\",\"payload\":\"p1\"}")
                .optJSONObject("data").optString("outcome"));
        assertEquals("payload is required",
                error(page.call("Billing", "purchase", "{\"product\":\"pro\",\"payload\":\"\"}")));
        assertEquals("product is required", error(page.call("Billing", "owned", "{}")));
    }

    @Test
    public void aPaidSheetResolvesPurchasedAndAnnouncesIt() {
        StandInStore.offer("pro-paid", "۵۰٬۰۰۰ تومان");
        StandInStore.pay("pro-paid");
        Page page = Page.launch();
        assertEquals("۵۰٬۰۰۰ تومان", page.call("Billing", "products", "{\"product\":\"pro-paid\"}")
                .optJSONObject("data").optString("price"));
        String events = page.listen("Billing", "purchase");
        JSONObject data = page.call("Billing", "purchase", "{\"product\":\"pro-paid\",\"payload\":\"order-7\"}")
                .optJSONObject("data");
        assertEquals("purchased", data.optString("outcome"));
        JSONObject purchase = data.optJSONObject("purchase");
        assertEquals("pro-paid", purchase.optString("product"));
        assertEquals("order-7", purchase.optString("payload"));
        assertFalse(purchase.optString("token").isEmpty());
        List<JSONObject> announced = Page.answers(events);
        assertEquals(1, announced.size());
        assertEquals(purchase.toString(), announced.get(0).optJSONObject("data").optJSONObject("purchase").toString());
        assertEquals(purchase.toString(), page.call("Billing", "owned", "{\"product\":\"pro-paid\"}")
                .optJSONObject("data").optJSONArray("purchases").optJSONObject(0).toString());
    }
}
