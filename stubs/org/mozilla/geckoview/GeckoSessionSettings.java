// Stand-in for GeckoView (a browser engine/renderer; not served here): only what the app calls.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
  private String userAgentOverride;
  public String getUserAgentOverride() { return userAgentOverride; }
  public void setUserAgentOverride(String ua) { userAgentOverride = ua; }
}
