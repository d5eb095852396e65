/*
 * Stand-in for the WebView provider's support-library glue. The WebView engine is a renderer and
 * is not rebuilt here; this class takes only its part on the path that androidx.webkit uses for
 * WebViewFeature.WEB_MESSAGE_LISTENER and WebViewCompat.addWebMessageListener. androidx.webkit
 * finds it by name in the WebView class loader (ShadowGlueWebView) and calls
 * createWebViewProviderFactory(). The factory reports WEB_MESSAGE_LISTENER, keeps each listener
 * that a WebView is given, with its object name and allowed origins, and post() lets the page's
 * part (a test) send a message string to it from an origin, main frame or not. Test class path only.
 */
package org.chromium.support_lib_glue;

import static org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.castToSuppLibClass;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.Features;

public class SupportLibReflectionUtil {

  /** A listener as addWebMessageListener handed it: the page object's name and its origins. */
  static final class Listener {
    final String name;
    final List<String> origins;
    final WebMessageListenerBoundaryInterface target;

    Listener(String name, String[] origins, InvocationHandler target) {
      this.name = name;
      this.origins = Arrays.asList(origins);
      this.target = castToSuppLibClass(WebMessageListenerBoundaryInterface.class, target);
    }
  }

  private static final Map<WebView, List<Listener>> LISTENERS = new WeakHashMap<>();

  /** The provider factory: its features, and a provider for each WebView. */
  public static InvocationHandler createWebViewProviderFactory() {
    return (proxy, m, args) -> {
      switch (m.getName()) {
        case "getSupportedFeatures": return new String[] {Features.WEB_MESSAGE_LISTENER};
        case "createWebView": return provider((WebView) args[0]);
        default: throw new UnsupportedOperationException(m.getName());
      }
    };
  }

  private static InvocationHandler provider(WebView view) {
    return (proxy, m, args) -> {
      if (!m.getName().equals("addWebMessageListener")) {
        throw new UnsupportedOperationException(m.getName());
      }
      LISTENERS.computeIfAbsent(view, v -> new ArrayList<>())
          .add(new Listener((String) args[0], (String[]) args[1], (InvocationHandler) args[2]));
      return null;
    };
  }

  /**
   * Posts data through the page object name, as a frame of origin would. The object exists only
   * in frames whose origin a rule allows ("*" or the exact origin); false when there is none.
   */
  public static boolean post(WebView view, String name, String origin, boolean mainFrame,
      String data) {
    for (Listener l : LISTENERS.getOrDefault(view, List.of())) {
      if (l.name.equals(name) && (l.origins.contains("*") || l.origins.contains(origin))) {
        l.target.onPostMessage(view, message(data), Uri.parse(origin), mainFrame, replyProxy());
        return true;
      }
    }
    return false;
  }

  private static InvocationHandler message(String data) {
    return (proxy, m, args) -> {
      switch (m.getName()) {
        case "getData": return data;
        case "getPorts": return new InvocationHandler[0];
        default: throw new UnsupportedOperationException(m.getName());
      }
    };
  }

  private static InvocationHandler replyProxy() {
    Object[] peer = new Object[1];
    return (proxy, m, args) -> {
      if (!m.getName().equals("getOrCreatePeer")) throw new UnsupportedOperationException(m.getName());
      if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
      return peer[0];
    };
  }
}
