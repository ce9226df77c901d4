/*
 * Checks NavBar.follow. It colours the navigation bar from red, green and blue, and turns the
 * light-bar appearance on only when dark is false. The last values are applied again after a
 * configuration change, even when the bar was altered in between.
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Window;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavBarTest {

    @Test
    public void followColoursTheBarAndReappliesAfterAConfigurationChange() {
        Page page = Page.launch();
        // Leaving out any of the four keys gets this rejection.
        assertEquals("follow needs dark, red, green and blue",
                page.no("NavBar", "follow", "{\"dark\":true,\"red\":10,\"green\":20}"));
        page.ok("NavBar", "follow", "{\"dark\":true,\"red\":10,\"green\":20,\"blue\":30}");
        Window window = page.activity().getWindow();
        assertEquals(Color.rgb(10, 20, 30), window.getNavigationBarColor());
        // dark true leaves the light-bar appearance off.
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());

        // The bar is changed by hand before the night change, so the checks below prove follow's
        // values are applied again rather than simply left in place.
        window.setNavigationBarColor(Color.WHITE);
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(true);
        Configuration night = new Configuration(page.activity().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        page.controller.configurationChange(night);
        Page.settle();
        assertEquals(Color.rgb(10, 20, 30), window.getNavigationBarColor());
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());

        page.ok("NavBar", "follow", "{\"dark\":false,\"red\":250,\"green\":250,\"blue\":250}");
        // dark false turns the light-bar appearance on.
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());
    }
}
