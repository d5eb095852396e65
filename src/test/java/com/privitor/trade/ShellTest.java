/*
 * Tests MainActivity's shell apart from the bridge: which links it loads, how it restores and
 * rebuilds its WebView, which navigations it keeps or hands to other apps, Back, inset padding and
 * lifecycle calls. web() finds the WebView in the content view, and the tests read its state from
 * Robolectric's WebView shadow. navigate calls the installed WebViewClient directly with a proxy
 * request. back triggers the dispatcher, and the test answers the page's script by hand, so each
 * test chooses what the page replies. handles is shared with BridgeTest to make a scheme resolve.
 */
package com.privitor.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Proxy;

import org.chromium.support_lib_glue.ShadowGlueWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * App links, saved state, the navigation sandbox, Back, insets, a render crash and the lifecycle,
 * through MainActivity as Robolectric runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

  /**
   * Loaded when no acceptable link arrives; accepted links get app=trade added to the same path
   * shape.
   */
  static final String START = "https://kestrel.example/trade/?app=trade";

  static WebView web(Activity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    // Assumes content view, then a root container, then the WebView at index 0; a change in that
    // nesting breaks every test using this.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  static String loaded(Activity a) {
    return shadowOf(web(a)).getLastLoadedUrl();
  }

  static MainActivity startWith(String link) {
    // The link arrives as the launching ACTION_VIEW intent.
    return Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
  }

  /** Installs an app whose activity views links of this scheme. */
  static void handles(String scheme) throws Exception {
    // Any component works here; resolution depends only on the filter's action, category and
    // scheme.
    ComponentName c = new ComponentName("com.example.wallet", "com.example.wallet.Open");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
    IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    f.addDataScheme(scheme);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
  }

  // ── App link at start ─────────────────────────────────────────────────────
  @Test public void appLinkAtStartLoadsTagged() {
    // A link without a query gets app=trade appended.
    assertEquals("https://kestrel.example/trade/x?app=trade", loaded(startWith("https://kestrel.example/trade/x")));
  }

  @Test public void appLinkRules() {
    // The www host is accepted, and an existing app parameter is kept rather than replaced. Plain
    // http, or a host that only begins with the site's name, falls back to START.
    assertEquals("https://www.kestrel.example/trade/x?app=trade", loaded(startWith("https://www.kestrel.example/trade/x")));
    assertEquals("https://kestrel.example/trade/x?app=other", loaded(startWith("https://kestrel.example/trade/x?app=other")));
    assertEquals(START, loaded(startWith("http://kestrel.example/trade/x")));
    assertEquals(START, loaded(startWith("https://kestrel.example.evil.test/trade/x")));
  }

  // ── App link while running ────────────────────────────────────────────────
  @Test public void newIntentLoadsInAppLinksOnly() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    // A foreign link while running leaves the loaded page at START.
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.test/trade/x")));
    assertEquals(START, loaded(c.get()));
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://kestrel.example/trade/y")));
    assertEquals("https://kestrel.example/trade/y?app=trade", loaded(c.get()));
  }

  // ── Saved state ───────────────────────────────────────────────────────────
  @Test public void recreatedActivityRestoresTheWebView() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    WebView old = web(c.get());
    // Puts a page in history so the saved state holds something other than START.
    shadowOf(old).pushEntryToHistory("https://kestrel.example/trade/markets");
    c.recreate();
    // recreate builds a new WebView, and the next line checks it was restored from the saved
    // bundle.
    assertNotSame(old, web(c.get()));
    // The restored page, not START loaded again.
    assertEquals("https://kestrel.example/trade/markets", loaded(c.get()));
  }

  // ── Navigation sandbox ────────────────────────────────────────────────────
  static boolean navigate(MainActivity a, String url) {
    // The proxy answers every WebResourceRequest method with the Uri, so only getUrl returns a
    // usable value. The client under test must call nothing else on it, or the cast of the answer
    // fails.
    WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(ShellTest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    // false lets the WebView load the URL itself; true means the activity handled or blocked it.
    return shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), r);
  }

  @Test public void navigationSandbox() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowActivity s = shadowOf(a);
    // A same-site navigation stays in the WebView.
    assertFalse(navigate(a, "https://kestrel.example/trade/z"));
    // The app's own adaqtrade: scheme is caught and starts no activity.
    assertTrue(navigate(a, "adaqtrade:close"));
    assertNull(s.getNextStartedActivity());
    // Other https sites go to a browser.
    assertTrue(navigate(a, "https://news.example/a"));
    Intent out = s.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals(Uri.parse("https://news.example/a"), out.getData());
    handles("wc");
    // A scheme that an installed app handles is handed to it in a new task.
    assertTrue(navigate(a, "wc:abc@2"));
    Intent w = s.getNextStartedActivity();
    assertEquals(Uri.parse("wc:abc@2"), w.getData());
    assertTrue((w.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test public void walletLinksWithoutAnAppStartNothing() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Custom schemes with no app to handle them are swallowed: true is returned and nothing
    // starts.
    for (String link : new String[] {"metamask://dapp/x", "market://details?id=x"}) {
      assertTrue(navigate(a, link));
      assertNull(link, shadowOf(a).getNextStartedActivity());
    }
    // The same wallet as an https link goes out like any foreign https page.
    assertTrue(navigate(a, "https://metamask.app.link/dapp/x"));
    assertEquals(Uri.parse("https://metamask.app.link/dapp/x"), shadowOf(a).getNextStartedActivity().getData());
  }

  // ── Back ──────────────────────────────────────────────────────────────────
  static ValueCallback<String> back(MainActivity a) {
    // Back first asks the page by script. The result arrives through the callback, which the test
    // invokes itself.
    a.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("(window.__tradeBack&&window.__tradeBack())?1:0", shadowOf(web(a)).getLastEvaluatedJavascript());
    return shadowOf(web(a)).getLastEvaluatedJavascriptCallback();
  }

  @Test public void backAsksThePageThenHistoryThenBackground() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The page returned 1, so it took Back, and neither history nor the task moves.
    back(a).onReceiveValue("1");
    assertEquals(0, shadowOf(web(a)).getGoBackInvocations());
    assertFalse(shadowOf(a).isTaskMovedToBack());
    shadowOf(web(a)).setCanGoBack(true);
    // The page declined and history exists, so the WebView goes back once.
    back(a).onReceiveValue("0");
    assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
    shadowOf(web(a)).setCanGoBack(false);
    // The page declined and there is no history, so the task moves to the back rather than
    // finishing.
    back(a).onReceiveValue("0");
    assertTrue(shadowOf(a).isTaskMovedToBack());
  }

  // ── Edge-to-edge ──────────────────────────────────────────────────────────
  @Test public void rootIsPaddedForBarsCutoutAndKeyboard() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = (View) web(a).getParent();
    // The bars give top 24 and bottom 48, the cutout gives left 30, and the keyboard gives bottom
    // 900.
    WindowInsetsCompat in = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
        .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900)).build();
    // The root must consume the insets so its children do not pad a second time.
    assertTrue(ViewCompat.dispatchApplyWindowInsets(root, in).isConsumed());
    assertEquals(30, root.getPaddingLeft());
    assertEquals(24, root.getPaddingTop());
    // The keyboard's 900 is used at the bottom instead of the bars' 48.
    assertEquals(900, root.getPaddingBottom());
  }

  // ── Render process gone ───────────────────────────────────────────────────
  @Test public void renderProcessGoneDropsTheWebViewAndRecreates() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    WebView dead = web(c.get());
    WebViewClient client = shadowOf(dead).getWebViewClient();
    // Returning true tells the WebView the app dealt with the crash.
    assertTrue(client.onRenderProcessGone(dead, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    // The dead view is detached and destroyed at once. The new WebView appears only after the main
    // looper runs, so the recreate is posted rather than done inline.
    assertNull(dead.getParent());
    assertTrue(shadowOf(dead).wasDestroyCalled());
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(dead, web(c.get()));
  }

  // ── Lifecycle ─────────────────────────────────────────────────────────────
  /** Records what Robolectric's WebView leaves out: its timers and stopLoading. */
  @Implements(WebView.class)
  public static class TimerWebView extends ShadowGlueWebView {
    /**
     * Static because pauseTimers and resumeTimers act on every WebView in the process. It keeps
     * its value between tests in the same JVM.
     */
    static boolean timersPaused;
    /**
     * Per view; it is read back through Shadow.extract.
     */
    boolean stopped;

    @Implementation protected void pauseTimers() { timersPaused = true; }
    @Implementation protected void resumeTimers() { timersPaused = false; }
    @Implementation protected void stopLoading() { stopped = true; }
  }

  /**
   * Uses TimerWebView for this test only. It extends ShadowGlueWebView, so the message listener
   * still registers.
   */
  @Config(shadows = TimerWebView.class)
  @Test public void lifecyclePausesResumesAndDestroysTheWebView() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    WebView w = web(c.get());
    c.pause();
    // Pausing must call both onPause and pauseTimers on the view.
    assertTrue(shadowOf(w).wasOnPauseCalled() && TimerWebView.timersPaused);
    c.resume();
    assertTrue(shadowOf(w).wasOnResumeCalled());
    assertFalse(TimerWebView.timersPaused);
    // Teardown must both stop loading and destroy the view.
    c.pause().stop().destroy();
    assertTrue(((TimerWebView) org.robolectric.shadow.api.Shadow.extract(w)).stopped);
    assertTrue(shadowOf(w).wasDestroyCalled());
  }
}
