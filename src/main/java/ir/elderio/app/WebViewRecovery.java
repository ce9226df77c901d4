package ir.elderio.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.WebViewListener;

/**
 * Recovers from the WebView's renderer process going away by recreating the activity. Returning
 * true from onRenderProcessGone tells Android the app handled it and the process should not be
 * terminated.
 */
public class WebViewRecovery extends WebViewListener {
  private static final String TAG = "ElderioRecovery";
  private static final long WINDOW_MS = 60_000;
  /**
   * Static, so it survives the activity being recreated: the recreated activity gets a new
   * listener, but the window is shared. -1 means no recovery yet in this process.
   */
  private static long lastRecoveryAt = -1;

  private final Activity activity;

  WebViewRecovery(Activity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    // RenderProcessGoneDetail.didCrash exists only from API 26. Before that it reads false, and it
    // is used only in logs.
    boolean didCrash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null && detail.didCrash();
    long now = SystemClock.elapsedRealtime();

    // Re-creating the activity could become a loop, so it gets a rate limit: a second loss inside
    // the window lets the process end.
    if (lastRecoveryAt >= 0 && now - lastRecoveryAt < WINDOW_MS) {
      Log.w(TAG, "renderer gone again inside the window, didCrash=" + didCrash
          + ", letting the process end");
      return false;
    }
    // Stamped before recovering, so a loss during the recreate itself falls inside the window.
    lastRecoveryAt = now;

    Log.w(TAG, "renderer gone, didCrash=" + didCrash + ", recreating the activity");

    // Detaches the dead WebView from the layout before the activity is rebuilt.
    if (view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }

    // Recreate asynchronously, after this callback returns.
    new Handler(Looper.getMainLooper()).post(activity::recreate);
    return true;
  }
}
