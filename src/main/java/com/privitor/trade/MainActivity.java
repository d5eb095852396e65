/*
 * Hosts one web app in a full-screen WebView and gives pages from SITE a small message bridge.
 * onCreate builds the WebView with makeWeb, pads the root for system bars and the keyboard, and
 * sends Back first to the page's __tradeBack hook. It then loads a saved state, an incoming link
 * on the app's host, or START. The WebViewClient keeps https loads on the host in place, gives
 * non-http schemes to openWalletApp and sends http(s) links to an outside browser. Bridge messages
 * are parsed in the listener and dispatched to Bridge. A wallet request goes out as an intent to
 * WALLET_PKG, and its id, held in walletId, is answered through toPage when the result comes back.
 */
package com.privitor.trade;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

  // ─── The ONLY dApp we open ───────────────────────────────────────────────────
  static final String SITE     = "https://kestrel.example";
  /**
   * START already carries app=trade, the same tag withApp adds to /trade links that lack it.
   */
  static final String START    = SITE + "/trade/?app=trade";
  /**
   * The wallet is reached by an explicit intent: WALLET_ACTION with its package set to WALLET_PKG,
   * carrying the request in the "req" extra and reading a "res" string back.
   */
  static final String WALLET_PKG = "com.privitor.wallet";
  static final String WALLET_ACTION = "com.privitor.wallet.BRIDGE";
  static final String WALLET_DOWNLOAD = SITE + "/app/wallet/";
  /**
   * Channel id shared by channel() and the builder in Bridge.notify; the channel is created lazily
   * on the first notify or askNotify.
   */
  static final String CH = "alerts";

  private WebView web;

  /** One in-flight wallet request: its id + the launcher that brings it back. */
  private String walletId;
  /**
   * walletId is null when no request is pending; walletRequest sets it just before launching, and
   * this launcher's callback clears it.
   */
  private ActivityResultLauncher<Intent> walletLauncher;
  /**
   * The permission result is ignored; notify checks the permission again on every call.
   */
  private ActivityResultLauncher<String> notifyPerm;
  /**
   * Notification id counter, starting at 100 for each activity instance and raised once per alert.
   */
  private int notifyN = 100;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().setStatusBarColor(0xFF0B0E11);
    getWindow().setNavigationBarColor(0xFF161A1E);
    // The wallet answers through this launcher. No data means the user closed it.
    // Each id gets exactly one reply.
    walletLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
          // walletId is read and cleared first, so a result that arrives with no pending id is
          // dropped and the next walletRequest is no longer refused.
          String id = walletId; walletId = null; if (id == null) return;
          String res = r.getData() != null ? r.getData().getStringExtra("res") : null;
          // Example: the user leaves the wallet without a result, getData() is null, and the page
          // receives {"ok":false,"error":{"code":4001,"message":"Closed the wallet."}}.
          if (res == null) res = error(4001, "Closed the wallet.");
          toPage(id, res);
        });
    notifyPerm = registerForActivityResult(new ActivityResultContracts.RequestPermission(), g -> { });

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF0B0E11);
    web = makeWeb();
    root.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);

    // draw edge-to-edge. This only pads the band the system bars / notch own,
    // and shrinks under the keyboard. No gestures are added.
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, ins) -> {
      // Cutout insets are merged with the bar insets so content also clears a notch.
      Insets bars = ins.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      Insets ime  = ins.getInsets(WindowInsetsCompat.Type.ime());
      // The bottom uses the larger inset rather than the sum: with a 48 px nav bar and a 900 px
      // keyboard the padding is 900.
      v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
      // Returning CONSUMED keeps the insets from being dispatched to the WebView, so they are not
      // applied a second time.
      return WindowInsetsCompat.CONSUMED;
    });

    // ── Back behaves like in-app navigation ───────────────────────────────────
    //   dApp can close its own overlay / drawer / popup  →  do that
    //                         else WebView history      →  go back
    //                         else                      →  move to background
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        // web is null after the render process died and before recreate runs; Back then just
        // backgrounds the task.
        if (web == null) { moveTaskToBack(true); return; }
        // The check is asynchronous; the callback gets the script result as a JSON string, so "1"
        // means the hook returned truthy, and a missing hook yields "0".
        web.evaluateJavascript(
            "(window.__tradeBack&&window.__tradeBack())?1:0",
            v -> {
              if ("1".equals(v)) return;                          // the dApp closed something
              // web is checked again because it may have been cleared while the script ran.
              if (web != null && web.canGoBack()) web.goBack();   // WebView history
              else moveTaskToBack(true);                          // send the app to background
            });
      }
    });

    // A link only opens the dApp if it really is our host.
    Uri in = getIntent() != null ? getIntent().getData() : null;
    // A saved state wins; otherwise load the link or the start page.
    if (b != null && web.restoreState(b) != null) return;
    // A link to another host falls back to START instead of loading it; a /trade/x link on the
    // host without an app parameter loads as /trade/x?app=trade.
    web.loadUrl(inApp(in) ? withApp(in) : START);
  }

  // ═══════════════════════════════ Navigation sandbox ══════════════════════════

  /** The single dApp this shell serves. */
  private static boolean inApp(Uri u) {
    // Only https passes, so an http link to the same host counts as outside.
    if (u == null || !"https".equals(u.getScheme())) return false;
    String h = u.getHost() == null ? "" : u.getHost();
    // Exact match only: other subdomains and lookalike hosts return false.
    return h.equals("kestrel.example") || h.equals("www.kestrel.example");
  }

  /** Tag /trade links that lack it with app=trade. */
  private static String withApp(Uri u) {
    // An existing app parameter is kept whatever its value; only a missing one is appended.
    if (u.getPath() != null && u.getPath().startsWith("/trade")
        && u.getQueryParameter("app") == null) {
      return u.buildUpon().appendQueryParameter("app", "trade").build().toString();
    }
    return u.toString();
  }

  // ═══════════════════════════════ WebView ═════════════════════════════════════

  private WebView makeWeb() {
    WebView w = new WebView(this);
    WebSettings s = w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // https only, ever
    s.setSupportMultipleWindows(false);    // a dApp never escapes the sandbox
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setGeolocationEnabled(false);
    s.setTextZoom(100);                    // never let a slider rescale the dApp
    // Append our marker so dApp JS can detect the real app shell.
    s.setUserAgentString(s.getUserAgentString() + " ADAQTrade/1");
    w.setOverScrollMode(View.OVER_SCROLL_NEVER);
    w.setBackgroundColor(0xFF0B0E11);

    w.setWebChromeClient(new WebChromeClient());

    w.setWebViewClient(new WebViewClient() {
      /** @return true to DENY the navigation. Only our own dApp loads in place;
       *  non-http(s) schemes go to the wallet app that owns them, the rest to the
       *  real browser. */
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Example: wc:x goes to openWalletApp; https on another host goes to openOutside; http on
        // our own host also goes outside, because inApp wants https.
        Uri u = r.getUrl();
        if (inApp(u)) return false;                          // our own dApp → in-place
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        // Links with this scheme are swallowed without opening anything.
        if ("adaqtrade".equals(scheme)) return true;         // no self-schemes
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
          openWalletApp(u);                                  // metamask://, trust://, wc:// …
          return true;                                       // never WebView-navigate these
        }
        openOutside(u);                                      // everything else → real browser
        return true;
      }

      // If the content process dies, drop this WebView and recreate the activity.
      @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
        // Removing or destroying the dead view may throw; failures are ignored so that recreate
        // still runs.
        try { ((ViewGroup) v.getParent()).removeView(v); v.destroy(); } catch (Exception ignored) { }
        // With web cleared, toPage, the Back handler and the lifecycle methods all skip the dead
        // view.
        if (v == web) web = null;
        if (!isFinishing() && !isDestroyed()) recreate();
        // Returning true tells WebView the crash was handled, so the app process is not killed.
        return true;
      }
    });

    // ── THE bridge. Installed for our origin ONLY. ────────────────────────────
    // Messages look like { fn, id?, json?, url?, title?, body?, ms? }; messages
    // from sub-frames are ignored.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      final Bridge bridge = new Bridge();
      // The AdaqTrade object is injected only into frames whose origin matches SITE; where this
      // feature is unsupported, no bridge is installed.
      WebViewCompat.addWebMessageListener(w, "AdaqTrade",
          Collections.singleton(SITE),
          (view, msg, src, isMainFrame, reply) -> {
            // isMainFrame is true only for the main frame, so iframes from the allowed origin are
            // ignored too.
            if (!isMainFrame || msg.getData() == null) return;
            // Messages that are not a JSON object are dropped without a reply.
            JSONObject q; try { q = new JSONObject(msg.getData()); } catch (Exception e) { return; }
            final String id = q.optString("id");
            // An unknown fn matches no case and does nothing; a missing string field comes in as
            // "" from optString, and ms defaults to 8.
            switch (q.optString("fn")) {
              case "walletRequest": bridge.walletRequest(id, q.optString("json")); break;
              case "getWallet":     bridge.getWallet(); break;
              case "openUrl":       bridge.openUrl(q.optString("url")); break;
              case "openWalletLink": bridge.openWalletLink(q.optString("url")); break;
              case "notify":        bridge.notify(q.optString("title"), q.optString("body")); break;
              case "vibrate":       bridge.vibrate(q.optInt("ms", 8)); break;
              case "askNotify":     bridge.askNotify(); break;
            }
          });
    }
    return w;
  }

  /** Open in the user's real browser, never inside our WebView. */
  private void openOutside(Uri u) {
    String s = u.getScheme();
    // Other schemes return without starting anything.
    if (!"https".equals(s) && !"http".equals(s)) return;
    try {
      // CATEGORY_BROWSABLE limits the match to activities that accept browsable links; if no such
      // activity exists, the exception is caught.
      startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (Exception ignored) { /* no handler — stay put */ }
  }

  /** Hand a known wallet deep link (or a wallet's https app link / a Play details
   *  link) to the app that owns it. Pure intents, no SDK — a wallet link must never
   *  enter our WebView. True only if the link was handed on. */
  private boolean openWalletApp(Uri u) {
    String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
    String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
    boolean wallet = scheme.equals("wc") || scheme.equals("metamask") || scheme.equals("trust")
        || scheme.equals("rainbow") || scheme.equals("okx") || scheme.equals("bitkeep")
        || scheme.equals("zerion")
        || (scheme.equals("https") && (host.equals("metamask.app.link") || host.equals("link.trustwallet.com")))
        || (scheme.equals("market") && "details".equals(host));
    if (!wallet) return false;
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // https links always have a handler (the browser); other schemes need an installed app.
      if (i.resolveActivity(getPackageManager()) == null && !scheme.equals("https")) return false;
      startActivity(i); return true;
    } catch (Exception e) { return false; }
  }

  @Override protected void onNewIntent(Intent in) {
    super.onNewIntent(in);
    // setIntent keeps getIntent() in step with the latest link.
    setIntent(in);
    Uri u = in.getData();
    // A link for another host is ignored here and the current page stays, whereas onCreate would
    // load START.
    if (inApp(u) && web != null) web.loadUrl(withApp(u));   // re-entry = deep link into us
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // If saving fails, the next onCreate loads the link or START instead.
    if (web != null) try { web.saveState(out); } catch (Exception ignored) { }
  }

  /**
   * pauseTimers and resumeTimers act on every WebView in the process, not only this one.
   */
  @Override protected void onResume()  { super.onResume();  if (web != null) { web.onResume(); web.resumeTimers(); } }
  /**
   * The WebView is paused before super.onPause, the reverse of onResume.
   */
  @Override protected void onPause()   { if (web != null) { web.onPause(); web.pauseTimers(); } super.onPause(); }
  @Override protected void onDestroy() {
    try {
      if (web != null) {
        // Any exception here is swallowed, so web is still cleared and super.onDestroy always
        // runs.
        web.stopLoading();
        web.destroy();
      }
    } catch (Exception ignored) { }
    web = null;
    super.onDestroy();
  }

  // ═══════════════════════════════ Bridge → page ═══════════════════════════════

  private void toPage(String id, String json) {
    // A reply is dropped when its page is gone, for example after a render-process crash.
    if (web == null) return; // no page left to answer
    // JSONObject.quote turns id and payload into JS string literals, so the page's __tradeWallet
    // gets the result as a string to parse; if the hook is missing, the call does nothing.
    web.evaluateJavascript("window.__tradeWallet&&window.__tradeWallet("
        + JSONObject.quote(id) + "," + JSONObject.quote(json) + ")", null);
  }

  /**
   * Gives every wallet failure the same shape; the fixed fallback string is used only if building
   * the JSON throws.
   */
  private static String error(int code, String message) {
    try {
      return new JSONObject().put("ok", false).put("error",
          new JSONObject().put("code", code).put("message", message)).toString();
    } catch (Exception e) { return "{\"ok\":false}"; }
  }

  /**
   * The signature check compares this app's own package with WALLET_PKG, so only a wallet signed
   * with the same key returns 2.
   */
  private int walletState() {
    /* 0 missing, 1 imposter (not signed the same as us), 2 the official one. */
    try { getPackageManager().getPackageInfo(WALLET_PKG, 0); }
    catch (PackageManager.NameNotFoundException e) { return 0; }
    return getPackageManager().checkSignatures(getPackageName(), WALLET_PKG)
        == PackageManager.SIGNATURE_MATCH ? 2 : 1;
  }

  // ═══════════════════════════════ Alerts channel ══════════════════════════════

  private void channel() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    // The channel is created once; later calls find it and skip creation.
    if (nm != null && nm.getNotificationChannel(CH) == null) {
      nm.createNotificationChannel(new NotificationChannel(CH, "Price alerts", NotificationManager.IMPORTANCE_HIGH));
    }
  }

  // ═══════════════════════════════ The bridge ══════════════════════════════════

  class Bridge {

    /** walletRequest: hand the request to the wallet app, answer the same id when it's back. */
    public void walletRequest(String id, String json) {
      // Running on the UI thread keeps walletId reads and writes in step with the launcher
      // callback.
      MainActivity.this.runOnUiThread(() -> {
        // One request at a time: while another id is pending, a new one is refused with 4001.
        if (walletId != null) { toPage(id, error(4001, "The wallet is already open for another request.")); return; }
        int state = walletState();
        if (state == 0) { toPage(id, error(4900, "NO_WALLET")); return; }
        if (state == 1) { toPage(id, error(4100, "This Kestrel wallet is not the official one. Install it from kestrel.example.")); return; }
        Intent in = new Intent(WALLET_ACTION).setPackage(WALLET_PKG).putExtra("req", json);
        walletId = id;   // set BEFORE launch: the callback must find it
        // If the launch fails, walletId is reset so later requests are not blocked.
        try { walletLauncher.launch(in); }
        // The installed wallet has no bridge activity → 4900 OLD_WALLET.
        catch (ActivityNotFoundException e) { walletId = null; toPage(id, error(4900, "OLD_WALLET")); }
      });
    }

    /** "Download the wallet" → opens the download page in the real browser. */
    public void getWallet() { MainActivity.this.runOnUiThread(() -> openOutside(Uri.parse(WALLET_DOWNLOAD))); }

    /** openUrl(url): an explicit https link — the real browser, never the WebView. */
    public void openUrl(String url) {
      runOnUiThread(() -> {
        // Only https is passed on, narrower than openOutside, which also takes http; parse
        // failures, a null URL included, are ignored.
        try { Uri u = Uri.parse(url); if ("https".equals(u.getScheme())) openOutside(u); }
        catch (Exception ignored) { }
      });
    }

    /** openWalletLink(deeplink) → true if the link was handed to a wallet app. */
    public boolean openWalletLink(String url) {
      // All checks on the link are left to openWalletApp; any parse failure gives false.
      try { return openWalletApp(Uri.parse(url)); } catch (Exception e) { return false; }
    }

    /** True if a package with this name is installed. */
    public boolean hasApp(String pkg) {
      try { getPackageManager().getPackageInfo(pkg, 0); return true; }
      catch (Exception e) { return false; }
    }

    /** notify: raise a system alert. */
    public void notify(String title, String body) {
      runOnUiThread(() -> {
        try {
          channel();
          // Without the permission on Android 13 and later, the alert is dropped silently;
          // askNotify is the path that asks for it.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(MainActivity.this,
              Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
          // SINGLE_TOP lets a tap reach the running activity through onNewIntent; the intent has
          // no data, so no page is loaded.
          Intent open = new Intent(MainActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          // Request code 0 with FLAG_UPDATE_CURRENT makes all alerts share one PendingIntent.
          PendingIntent pi = PendingIntent.getActivity(MainActivity.this, 0, open,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
          // The title is cut to 120 chars and the body to 300, so a 500-char body shows its first
          // 300; a null title takes the fixed default.
          String t = title == null ? "Kestrel Trade" : title.substring(0, Math.min(title.length(), 120));
          String b = body == null ? "" : body.substring(0, Math.min(body.length(), 300));
          NotificationCompat.Builder n = new NotificationCompat.Builder(MainActivity.this, CH)
              .setSmallIcon(android.R.drawable.stat_notify_more).setContentTitle(t).setContentText(b)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(b)).setColor(0xFFE84142)
              .setAutoCancel(true).setContentIntent(pi).setPriority(NotificationCompat.PRIORITY_HIGH);
          NotificationManager nm = getSystemService(NotificationManager.class);
          // notifyN++ gives ids 100, 101 and onward, so alerts stack instead of replacing one
          // another.
          if (nm != null) nm.notify(notifyN++, n.build());
        } catch (Exception ignored) { /* never crash the dApp over a notification */ }
      });
    }

    /** One short haptic tap, clamped to 5..400 ms. */
    public void vibrate(int ms) {
      try {
        // Unlike the other bridge methods, this runs on the calling thread.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        // Example: ms 2 becomes 5 and ms 1000 becomes 400; the default 8 stays 8 and, being at
        // most 15, gets amplitude 60.
        int d = Math.max(5, Math.min(ms, 400));
        // Very short taps get a soft fixed amplitude, longer ones the default.
        v.vibrate(VibrationEffect.createOneShot(d, d <= 15 ? 60 : VibrationEffect.DEFAULT_AMPLITUDE));
      } catch (Exception ignored) { }
    }

    /** Create the channel and ask for the notification permission if needed. */
    public void askNotify() {
      runOnUiThread(() -> {
        channel();
        // The request is launched only on Android 13 and later while the permission is missing;
        // notifyPerm's callback discards the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(MainActivity.this,
            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
          notifyPerm.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
      });
    }

    public String version() {
      try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
      catch (Exception e) { return "1"; }
    }
  }

}
