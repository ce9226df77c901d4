package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchBuildsTheBridgeWithTheNinePluginsAndAnswersThePage() {
        Page page = Page.launch();
        assertTrue(page.activity().getApplication() instanceof ElderioApplication);
        for (String id : new String[] {"Completions", "Battery", "Device", "Files", "NavBar",
                "ShareInbox", "ComposeRequest", "Widgets", "Billing"}) {
            assertNotNull(id, page.activity().getBridge().getPlugin(id));
        }

        long before = System.currentTimeMillis();
        JSONObject answer = page.call("Device", "bootAt", "{}");
        assertEquals("Device", answer.optString("pluginId"));
        assertEquals("bootAt", answer.optString("methodName"));
        assertTrue(answer.optBoolean("success"));
        long bootAt = answer.optJSONObject("data").optLong("bootAt");
        assertTrue(bootAt > 0 && bootAt <= before);
    }
}
