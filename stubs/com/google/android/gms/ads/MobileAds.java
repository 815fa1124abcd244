// Stand-in for Google Mobile Ads (an ad service; not served here): only what the app calls.
package com.google.android.gms.ads;

import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;

/** Only records the web views registered with it. */
public final class MobileAds {
  private static final List<WebView> registered = new ArrayList<>();

  private MobileAds() {}

  public static void registerWebView(WebView webView) { registered.add(webView); }
  public static List<WebView> getRegisteredWebViews() { return new ArrayList<>(registered); }
}
