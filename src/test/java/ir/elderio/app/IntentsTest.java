/*
 * Checks how incoming intents reach the page, whether they arrive as the launch intent or through
 * newIntent. Shared plain text is queued in ShareInbox with rising ids and pinged to listeners. A
 * compose widget tap sets a one-shot compose request, and showKeyboard waits for window focus
 * before the soft keyboard shows. An intent is not taken a second time when the activity is
 * rebuilt from saved state or started from history.
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

    static Intent share(String text, String subject) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    @Test
    public void sharedTextIsHeldAndPingedUntilAcked() {
        Page page = Page.launch(share("نان بخر", "خرید"));
        // Listening starts after launch, so only the one valid share that arrives later pings.
        String arrived = page.listen("ShareInbox", "arrived");
        page.controller.newIntent(share("دارو", null));
        page.controller.newIntent(share("", null));
        // Empty text and a non-text type are both dropped, which leaves two items with ids 1 and
        // 2.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "x"));
        Page.settle();
        assertEquals(1, Page.answers(arrived).size());
        JSONArray items = page.ok("ShareInbox", "take", "{}").optJSONArray("items");
        // subject is left out of an item whose share had none.
        assertEquals("[{\"id\":1,\"text\":\"نان بخر\",\"subject\":\"خرید\"},{\"id\":2,\"text\":\"دارو\"}]", items.toString());
        // take does not consume: the same list comes back until it is acked.
        assertEquals(items.toString(), page.ok("ShareInbox", "take", "{}").optJSONArray("items").toString());
        assertEquals("upTo is required", page.no("ShareInbox", "ack", "{}"));
        // upTo 1 removes the items with ids up to 1, leaving id 2.
        page.ok("ShareInbox", "ack", "{\"upTo\":1}");
        assertEquals("[{\"id\":2,\"text\":\"دارو\"}]", page.ok("ShareInbox", "take", "{}").optJSONArray("items").toString());
    }

    @Test
    public void composeWidgetTapAsksThePageToCompose() {
        AppWidgetManager manager = AppWidgetManager.getInstance(Page.context());
        int id = shadowOf(manager).createWidget(ComposeWidget.class, R.layout.compose_widget);
        // Clicking the widget view fires its tap, which is captured as a started activity and
        // reused as the launch intent.
        shadowOf(manager).getViewFor(id).performClick();
        Intent tap = shadowOf(Page.context()).getNextStartedActivity();
        Page page = Page.launch(tap);
        assertTrue(page.ok("ComposeRequest", "take", "{}").optBoolean("requested"));
        // The request is one-shot: the second take finds it cleared.
        assertFalse(page.ok("ComposeRequest", "take", "{}").optBoolean("requested"));
        String requested = page.listen("ComposeRequest", "requested");
        // A repeat tap while the page is running fires requested once and sets the request again.
        page.controller.newIntent(tap);
        Page.settle();
        assertEquals(1, Page.answers(requested).size());
        assertTrue(page.ok("ComposeRequest", "take", "{}").optBoolean("requested"));
    }

    @Test
    public void showKeyboardRaisesTheKeyboardOverThePage() {
        Page page = Page.launch();
        page.ok("ComposeRequest", "showKeyboard", "{}");
        InputMethodManager keyboard = (InputMethodManager) Page.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window has no focus yet: the keyboard waits for it.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        ((ShadowViewRootImpl) Shadow.extract(page.webView().getViewRootImpl())).callWindowFocusChanged(true);
        // settle lets the deferred show run once the window has focus.
        Page.settle();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void theActivitysOwnIntentIsNotTakenAgainAfterRecreationOrFromHistory() {
        Intent compose = new Intent(Page.context(), MainActivity.class).setAction(ComposeRequestPlugin.ACTION);
        Intent day = new Intent(Page.context(), MainActivity.class).setAction(WidgetsPlugin.ACTION_OPEN_DAY)
                .putExtra(WidgetsPlugin.EXTRA_DAY, "1405-09-20");
        // A non-null Bundle plays a rebuild from saved state, and null with
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY plays a start from history; in both cases share,
        // compose and day must stay unset.
        for (Bundle saved : new Bundle[] {new Bundle(), null}) {
            int flags = saved == null ? Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY : 0;
            Page page = Page.launch(share("نان", null).addFlags(flags), saved);
            assertEquals(0, page.ok("ShareInbox", "take", "{}").optJSONArray("items").length());
            page = Page.launch(new Intent(compose).addFlags(flags), saved);
            assertFalse(page.ok("ComposeRequest", "take", "{}").optBoolean("requested"));
            page = Page.launch(new Intent(day).addFlags(flags), saved);
            // day comes back as JSON null when no open-day intent was taken.
            assertTrue(page.ok("Widgets", "take", "{}").isNull("day"));
        }
    }
}
