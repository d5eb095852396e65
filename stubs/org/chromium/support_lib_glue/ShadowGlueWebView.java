/*
 * Part of the WebView provider stand-in (see SupportLibReflectionUtil): Robolectric's WebView has
 * no provider class loader, so this shadow gives the one that holds the stand-in glue. Registered
 * in src/test/resources/robolectric.properties. Test class path only.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {

  @Implementation
  protected static ClassLoader getWebViewClassLoader() {
    return SupportLibReflectionUtil.class.getClassLoader();
  }
}
