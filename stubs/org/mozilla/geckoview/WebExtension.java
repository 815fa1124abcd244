// Stand-in for GeckoView (a browser engine/renderer; not served here): only what the app calls.
package org.mozilla.geckoview;

public final class WebExtension {
  public final String id, location;
  public WebExtension(String location, String id) { this.location = location; this.id = id; }
}
