/*
 * Device stand-in: the WebView's message channel (androidx.webkit's web message listener, which a
 * real device's Chromium WebView provides and Robolectric's WebView lacks). Under these shadows
 * WebViewFeature reports WEB_MESSAGE_LISTENER, WebViewCompat.addWebMessageListener keeps the
 * listener, and a run plays the page: post() delivers a message from an origin the listener allows
 * and returns the proxy that collects what the app posts back; as on a device, replies are taken on
 * the UI thread only. Set for every test in robolectric.properties (androidx.webkit is instrumented
 * for it).
 */
package online.zenlevik.stubs;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

public final class WebMessageChannelStandIn {
  private static final Map<WebView, Map<String, Registration>> LISTENERS = new HashMap<>();

  private static final class Registration {
    final Set<String> allowedOrigins;
    final WebViewCompat.WebMessageListener listener;

    Registration(Set<String> allowedOrigins, WebViewCompat.WebMessageListener listener) {
      this.allowedOrigins = allowedOrigins;
      this.listener = listener;
    }
  }

  /** What the page receives back on one frame's reply channel. */
  public static final class PageReplies extends JavaScriptReplyProxy {
    private final List<String> messages = new ArrayList<>();

    @Override
    public synchronized void postMessage(String message) {
      if (Looper.myLooper() != Looper.getMainLooper()) {
        throw new IllegalStateException("postMessage must be called on the UI thread");
      }
      messages.add(message);
    }

    public synchronized List<String> messages() {
      return new ArrayList<>(messages);
    }
  }

  private WebMessageChannelStandIn() {}

  /**
   * The page at [origin] posts [message] to the object [jsObjectName]; as in Chromium, nothing is
   * delivered when no listener of that name allows the origin. Returns the frame's reply channel.
   */
  public static PageReplies post(WebView webView, String jsObjectName, String origin, String message) {
    return post(webView, jsObjectName, origin, message, new PageReplies());
  }

  /** Posts again from a frame whose reply channel the page already holds. */
  public static PageReplies post(
      WebView webView, String jsObjectName, String origin, String message, PageReplies replies) {
    Registration registration;
    synchronized (LISTENERS) {
      Map<String, Registration> byName = LISTENERS.get(webView);
      registration = byName == null ? null : byName.get(jsObjectName);
    }
    // Origins match only as exact strings here, unlike Chromium, which also accepts "*" and
    // subdomain wildcard rules.
    if (registration != null && registration.allowedOrigins.contains(origin)) {
      registration.listener.onPostMessage(
          webView, new WebMessageCompat(message), Uri.parse(origin), true, replies);
    }
    return replies;
  }

  /** The listener registry behind WebViewCompat. */
  @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
  public static class ShadowWebViewCompat {
    @Implementation
    protected static void addWebMessageListener(
        WebView webView,
        String jsObjectName,
        Set<String> allowedOriginRules,
        WebViewCompat.WebMessageListener listener) {
      synchronized (LISTENERS) {
        LISTENERS.computeIfAbsent(webView, k -> new HashMap<>())
            .put(jsObjectName, new Registration(allowedOriginRules, listener));
      }
    }

    @Implementation
    protected static void removeWebMessageListener(WebView webView, String jsObjectName) {
      synchronized (LISTENERS) {
        Map<String, Registration> byName = LISTENERS.get(webView);
        if (byName != null) byName.remove(jsObjectName);
      }
    }

    @Resetter
    public static void reset() {
      synchronized (LISTENERS) {
        LISTENERS.clear();
      }
    }
  }

  /** Reports the one WebView feature that this stand-in provides. */
  @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
  public static class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
      // Every other feature reads as unsupported in this stub, whereas a device WebView reports
      // each feature its version provides.
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }
}
