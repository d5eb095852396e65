/*
 * Starts MainActivity from the launcher intent the package manager gives for this app. It checks
 * the window colours, the WebView's full-screen size, its settings and the first URL loaded. The
 * settings assertions fix which web features are on (JavaScript, DOM storage, database) and which
 * are off (file and content access, multiple windows, script-opened windows, mixed content).
 */
package com.privitor.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The launcher starts MainActivity with the start page in a full-screen WebView. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test public void launcherStartsTheStartPage() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.privitor.trade");
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    assertEquals(0xFF0B0E11, a.getWindow().getStatusBarColor());
    assertEquals(0xFF161A1E, a.getWindow().getNavigationBarColor());
    WebView web = ShellTest.web(a);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
    WebSettings s = web.getSettings();
    assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getDatabaseEnabled());
    assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess() || s.supportMultipleWindows()
        || s.getJavaScriptCanOpenWindowsAutomatically());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
    // Text zoom is fixed at 100 so the system font size does not scale the page.
    assertEquals(100, s.getTextZoom());
    // The user agent keeps the platform string and adds a suffix the site can detect.
    assertTrue(s.getUserAgentString().endsWith(" ADAQTrade/1"));

    String url = shadowOf(web).getLastLoadedUrl();
    System.out.println("MainActivity started, WebView loaded " + url);
    assertEquals("https://kestrel.example/trade/?app=trade", url);
  }
}
