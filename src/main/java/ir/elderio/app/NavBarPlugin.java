package ir.elderio.app;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Colors the system navigation bar as the page asks and sets its button
 * glyphs light or dark to match.
 */
@CapacitorPlugin(name = "NavBar")
public class NavBarPlugin extends Plugin {

    /** Null until follow has been called; apply does nothing before that. */
    private Boolean dark = null;

    /**
     * Never applied while dark is null, so this 0 is not shown before follow runs.
     */
    private int color = 0;

    @PluginMethod
    public void follow(PluginCall call) {
        Boolean dark = call.getBoolean("dark");
        Integer red = call.getInt("red");
        Integer green = call.getInt("green");
        Integer blue = call.getInt("blue");
        if (dark == null || red == null || green == null || blue == null) {
            call.reject("follow needs dark, red, green and blue");
            return;
        }
        // Window calls must run on the UI thread. The fields are set there too, so apply always
        // reads a matching pair.
        getActivity().runOnUiThread(() -> {
            this.dark = dark;
            this.color = Color.rgb(red, green, blue);
            apply();
            call.resolve();
        });
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration configuration) {
        super.handleOnConfigurationChanged(configuration);
        // Reapply once the configuration change has been handled.
        getActivity().getWindow().getDecorView().post(this::apply);
    }

    private void apply() {
        if (dark == null) return;
        Window window = getActivity().getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // No system contrast scrim over the chosen color.
            window.setNavigationBarContrastEnforced(false);
        }
        window.setNavigationBarColor(color);
        // A light navigation-bar appearance means dark glyphs, so a dark bar gets light glyphs and
        // a light bar dark ones.
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(!dark);
    }
}
