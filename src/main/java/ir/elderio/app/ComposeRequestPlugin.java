package ir.elderio.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ComposeRequest")
public class ComposeRequestPlugin extends Plugin {

    static final String ACTION = "ir.elderio.app.action.COMPOSE";

    /**
     * When set, a compose intent that is still the activity's current intent
     * is ignored.
     */
    static boolean recreated = false;

    /**
     * Set by a compose intent and cleared by take, so a request made before the page listens is
     * still picked up.
     */
    private boolean pending = false;

    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;

        // The activity's own intent is ignored after a recreation or when it was
        // relaunched from history, so the same request is not acted on twice.
        boolean sameIntent = (intent == getActivity().getIntent());
        if (sameIntent && (recreated || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
            return;
        }

        // Replace the consumed intent so it is not acted on again.
        if (sameIntent) {
            // ACTION_MAIN replaces the compose action, so the held intent no longer counts as a
            // request.
            getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        }

        // Locked because this and take may run on different threads.
        synchronized (this) {
            pending = true;
        }
        // The event carries no data; the page claims the request with take. Several requests
        // before a take collapse into one.
        notifyListeners("requested", new JSObject());
    }

    @PluginMethod
    public void take(PluginCall call) {
        boolean wasPending;
        synchronized (this) {
            wasPending = pending;
            pending = false;
        }
        JSObject ret = new JSObject();
        ret.put("requested", wasPending);
        call.resolve(ret);
    }

    /**
     * Raises the keyboard over the web view. When the window does not have
     * focus yet, waits for it to gain focus first.
     */
    @PluginMethod
    public void showKeyboard(PluginCall call) {
        // View focus and the keyboard must be handled on the UI thread.
        getActivity().runOnUiThread(() -> {
            final View view = getBridge().getWebView();
            if (view.hasWindowFocus()) {
                raise(view);
            } else {
                view
                    .getViewTreeObserver()
                    .addOnWindowFocusChangeListener(
                        new ViewTreeObserver.OnWindowFocusChangeListener() {
                            @Override
                            public void onWindowFocusChanged(boolean hasFocus) {
                                // also fires on focus loss; wait for the gain
                                if (!hasFocus) return;
                                // Removed on the first gain so the keyboard is raised only once.
                                view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                                raise(view);
                            }
                        }
                    );
            }
            // Resolves once scheduled; without focus the keyboard comes later, or never.
            call.resolve();
        });
    }

    private static void raise(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a hint the system may decline.
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
