/*
 * Drives MainActivity's page bridge from the page's side. Each test builds the activity under
 * Robolectric, then sends a JSON message through SupportLibReflectionUtil.post as a frame of SITE
 * would. It then checks what the activity did in return. Replies reach the page only as JavaScript
 * the activity evaluates, so lastScript reads the last evaluated script, and toPage and error
 * build the exact string expected for a request id. Effects outside the page are read from
 * Robolectric's shadows: started activities, the package manager, notifications and the vibrator.
 * The wallet and handles helpers must run before the posts they affect, because they change what
 * the package manager resolves.
 */
package com.privitor.trade;

import static com.privitor.trade.ShellTest.handles;
import static com.privitor.trade.ShellTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Page messages through the listener MainActivity installed, via the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

  /**
   * The origin every post claims. It must be one the activity allowed when it registered its
   * AdaqTrade listener; otherwise post finds no listener and returns false.
   */
  static final String SITE = "https://kestrel.example";

  static MainActivity start() {
    // setup() runs the activity through create, start and resume, so the WebView and its message
    // listener exist before the first post.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static void post(MainActivity a, String json) {
    // Posts as the main frame of SITE. The assertTrue fails the test when no listener matches the
    // name and origin, so a message that never arrived cannot pass for one the bridge ignored.
    assertTrue(SupportLibReflectionUtil.post(web(a), "AdaqTrade", SITE, true, json));
  }

  /** The call that toPage made, as the page's __tradeWallet(id, res) gets it. */
  static String toPage(String id, String res) {
    // JSONObject.quote turns both values into JSON string literals, so a result that is itself
    // JSON reaches the page as one quoted argument. The && guard means a page without
    // __tradeWallet gets no script error.
    return "window.__tradeWallet&&window.__tradeWallet(" + JSONObject.quote(id) + "," + JSONObject.quote(res) + ")";
  }

  static String error(int code, String message) throws Exception {
    // Builds the failure reply as {ok:false,error:{code,message}}. The tests compare whole
    // strings, so the activity must produce the same key order and escaping.
    return new JSONObject().put("ok", false).put("error",
        new JSONObject().put("code", code).put("message", message)).toString();
  }

  static String lastScript(MainActivity a) {
    // Null until the activity has evaluated any script; the ignored-message test relies on that.
    return shadowOf(web(a)).getLastEvaluatedJavascript();
  }

  /** Installs com.privitor.wallet signed with key (the app is signed "aa"), with or without its bridge. */
  static void wallet(String key, boolean bridge) throws Exception {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // Gives this app a signature so the activity has something to compare the wallet's signature
    // against.
    shadowOf(pm).getInternalMutablePackageInfo("com.privitor.trade").signatures = new Signature[] {new Signature("aa")};
    PackageInfo w = new PackageInfo();
    w.packageName = "com.privitor.wallet";
    w.signatures = new Signature[] {new Signature(key)};
    // Installing again under the same package name replaces the earlier wallet, which lets one
    // test switch keys and bridge presence.
    shadowOf(pm).installPackage(w);
    if (bridge) {
      ComponentName c = new ComponentName("com.privitor.wallet", "com.privitor.wallet.Bridge");
      shadowOf(pm).addActivityIfNotPresent(c);
      IntentFilter f = new IntentFilter("com.privitor.wallet.BRIDGE");
      // CATEGORY_DEFAULT is needed because an implicit start adds that category before matching
      // filters.
      f.addCategory(Intent.CATEGORY_DEFAULT);
      shadowOf(pm).addIntentFilterForActivity(c, f);
    }
    // Makes Robolectric throw when a started intent resolves to no activity, so a launch to a
    // missing bridge fails as it would on a device.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
  }

  static String request(String id) {
    // The inner request is a JSON string inside the outer JSON, hence the double escaping. The
    // activity is expected to pass that inner string on unchanged as the req extra.
    return "{\"fn\":\"walletRequest\",\"id\":\"" + id + "\",\"json\":\"{\\\"method\\\":\\\"eth_accounts\\\"}\"}";
  }

  // ── walletRequest ─────────────────────────────────────────────────────────
  @Test public void walletRequestGoesToTheWalletAndItsResultBackToThePage() throws Exception {
    // Same key as the app, and with a bridge, so the launch is allowed.
    wallet("aa", true);
    MainActivity a = start();
    ShadowActivity s = shadowOf(a);
    post(a, request("r1"));
    // peek leaves the intent queued, so the result sent later is matched to it.
    Intent out = s.peekNextStartedActivityForResult().intent;
    assertEquals("com.privitor.wallet.BRIDGE", out.getAction());
    assertEquals("com.privitor.wallet", out.getPackage());
    assertEquals("{\"method\":\"eth_accounts\"}", out.getStringExtra("req"));

    // A second request while r1 is still open is refused at once with 4001 and starts nothing; r1
    // stays open.
    post(a, request("r2"));
    assertEquals(toPage("r2", error(4001, "The wallet is already open for another request.")), lastScript(a));

    // The res extra goes to the page verbatim under r1's id, and the open slot is freed for r3.
    s.receiveResult(out, Activity.RESULT_OK, new Intent().putExtra("res", "{\"ok\":true,\"result\":[\"0x1\"]}"));
    assertEquals(toPage("r1", "{\"ok\":true,\"result\":[\"0x1\"]}"), lastScript(a));

    post(a, request("r3"));
    // getNext consumes the intent started for r3. A cancel with no data is reported as a close
    // with 4001.
    s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(toPage("r3", error(4001, "Closed the wallet.")), lastScript(a));
  }

  @Test public void walletRequestWithoutTheOfficialWallet() throws Exception {
    MainActivity a = start();
    // With no wallet package installed, the reply names NO_WALLET.
    post(a, request("r1"));
    assertEquals(toPage("r1", error(4900, "NO_WALLET")), lastScript(a));

    // A wallet signed with another key gets a reply carrying 4100, and no activity is started.
    wallet("bb", true);
    post(a, request("r2"));
    assertTrue(lastScript(a).contains("4100"));
    assertNull(shadowOf(a).getNextStartedActivity());

    // Right key but no bridge activity: the launch throws under checkActivities, and the page gets
    // OLD_WALLET.
    wallet("aa", false);
    post(a, request("r3"));
    assertEquals(toPage("r3", error(4900, "OLD_WALLET")), lastScript(a));
    // The failed launch leaves no request open.
    post(a, request("r4"));
    assertEquals(toPage("r4", error(4900, "OLD_WALLET")), lastScript(a));
  }

  // ── getWallet ─────────────────────────────────────────────────────────────
  @Test public void getWalletOpensTheDownloadPageOutside() {
    MainActivity a = start();
    // getWallet needs no id and sends no reply; it only opens the wallet download path under SITE
    // outside the app.
    post(a, "{\"fn\":\"getWallet\"}");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    // BROWSABLE restricts the target to apps that accept links from a browser.
    assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals(Uri.parse("https://kestrel.example/app/wallet/"), i.getData());
  }

  // ── openUrl ───────────────────────────────────────────────────────────────
  @Test public void openUrlTakesHttpsOnly() {
    MainActivity a = start();
    // Plain http, text that is not a URL, and a missing url are each dropped without starting
    // anything.
    post(a, "{\"fn\":\"openUrl\",\"url\":\"http://news.example/a\"}");
    post(a, "{\"fn\":\"openUrl\",\"url\":\"not a url\"}");
    post(a, "{\"fn\":\"openUrl\"}");
    assertNull(shadowOf(a).getNextStartedActivity());
    post(a, "{\"fn\":\"openUrl\",\"url\":\"https://news.example/a\"}");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals(Uri.parse("https://news.example/a"), i.getData());
  }

  // ── openWalletLink ────────────────────────────────────────────────────────
  @Test public void openWalletLinkGoesToTheWalletApp() throws Exception {
    // Registers an app for this scheme so the wallet link resolves.
    handles("metamask");
    MainActivity a = start();
    post(a, "{\"fn\":\"openWalletLink\",\"url\":\"metamask://wc?uri=x\"}");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Uri.parse("metamask://wc?uri=x"), i.getData());
    // NEW_TASK starts the wallet app in its own task.
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // openWalletLink refuses an https link.
    post(a, "{\"fn\":\"openWalletLink\",\"url\":\"https://news.example/a\"}");
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  // ── notify ────────────────────────────────────────────────────────────────
  @Test public void notifyPostsCutAlertsOnTheAlertsChannel() {
    // Granted before start so the notify posts below may show alerts; the askNotify test runs
    // without this grant.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity a = start();
    // 130 and 500 characters, more than the 120 and 300 the activity keeps.
    String title = "T".repeat(130), body = "B".repeat(500);
    post(a, "{\"fn\":\"notify\",\"title\":\"" + title + "\",\"body\":\"" + body + "\"}");
    post(a, "{\"fn\":\"notify\",\"title\":\"BTC\",\"body\":\"up\"}");
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    NotificationChannel ch = nm.getNotificationChannel("alerts");
    assertEquals("Price alerts", ch.getName());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
    // Ids start at 100 and rise by one per alert, so the second alert is 101 and does not replace
    // the first.
    Notification n = shadowOf(nm).getNotification(100);
    assertEquals("alerts", n.getChannelId());
    assertEquals(title.substring(0, 120), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(body.substring(0, 300), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Tapping the alert reopens MainActivity.
    assertEquals(new ComponentName(a, MainActivity.class),
        shadowOf(n.contentIntent).getSavedIntent().getComponent());
    assertEquals("BTC", shadowOf(nm).getNotification(101).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
  }

  // ── vibrate ───────────────────────────────────────────────────────────────
  static void assertVibrated(String json, long ms, int amplitude) {
    // The shadow records vibrations in static state, so each case clears it and then starts a
    // fresh activity.
    ShadowVibrator.reset();
    post(start(), json);
    assertEquals(ms, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());
    // Compares the segments with those of a one-shot of ms at amplitude, so both duration and
    // amplitude are checked.
    assertEquals(((VibrationEffect.Composed) VibrationEffect.createOneShot(ms, amplitude)).getSegments(),
        ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments"));
  }

  @Test public void vibrateIsOneClampedShot() {
    // A missing ms gives 8 ms at amplitude 60, 2 is raised to 5, and 1000 is cut to 400 with the
    // default amplitude.
    assertVibrated("{\"fn\":\"vibrate\"}", 8, 60);
    assertVibrated("{\"fn\":\"vibrate\",\"ms\":2}", 5, 60);
    assertVibrated("{\"fn\":\"vibrate\",\"ms\":1000}", 400, VibrationEffect.DEFAULT_AMPLITUDE);
  }

  // ── askNotify ─────────────────────────────────────────────────────────────
  @Test public void askNotifyCreatesTheChannelAndAsksForThePermission() {
    MainActivity a = start();
    // Without POST_NOTIFICATIONS granted, notify shows nothing.
    post(a, "{\"fn\":\"notify\",\"title\":\"BTC\",\"body\":\"up\"}");
    NotificationManager nm = a.getSystemService(NotificationManager.class);
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    // The channel is deleted first to show that askNotify itself creates it again.
    nm.deleteNotificationChannel("alerts");
    post(a, "{\"fn\":\"askNotify\"}");
    assertEquals("Price alerts", nm.getNotificationChannel("alerts").getName());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
  }

  // ── Messages that the bridge ignores ──────────────────────────────────────
  @Test public void foreignFramesBadJsonAndUnknownFnDoNothing() {
    MainActivity a = start();
    WebView w = web(a);
    // An http origin matches no allowed origin, so no listener is reached and post returns false.
    assertFalse(SupportLibReflectionUtil.post(w, "AdaqTrade", "http://kestrel.example", true, "{\"fn\":\"getWallet\"}"));
    // A sub-frame of the right origin is delivered, but the bridge acts on main-frame messages
    // only.
    assertTrue(SupportLibReflectionUtil.post(w, "AdaqTrade", SITE, false, "{\"fn\":\"getWallet\"}"));
    // Non-JSON text, a JSON array and an unknown fn are all delivered and then dropped.
    post(a, "getWallet");
    post(a, "[\"getWallet\"]");
    post(a, "{\"fn\":\"launchMissiles\",\"id\":\"x\"}");
    assertNull(shadowOf(a).getNextStartedActivity());
    // No script at all: even an unknown fn that carries an id gets no error reply.
    assertNull(lastScript(a));
  }
}
