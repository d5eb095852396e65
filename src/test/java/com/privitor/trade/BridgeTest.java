package com.privitor.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

  @Test public void getWalletOpensTheDownloadPageOutside() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    assertTrue(SupportLibReflectionUtil.post(web, "AdaqTrade", "https://kestrel.example", true, "{\"fn\":\"getWallet\"}"));
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Uri.parse("https://kestrel.example/app/wallet/"), i.getData());
  }
}
