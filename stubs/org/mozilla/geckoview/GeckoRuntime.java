// Stand-in for GeckoView (a browser engine/renderer; not served here): only what the app calls.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
  private static GeckoRuntime shared;
  private final GeckoRuntimeSettings settings;
  private final WebExtensionController extensions = new WebExtensionController();

  private GeckoRuntime(GeckoRuntimeSettings settings) { this.settings = settings; }

  public static GeckoRuntime create(Context context) {
    return create(context, new GeckoRuntimeSettings.Builder().build());
  }

  /** The engine allows one runtime per process: a second create fails. */
  public static synchronized GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
    if (shared != null) throw new IllegalStateException("Only one GeckoRuntime instance is allowed");
    return shared = new GeckoRuntime(settings);
  }

  /** The process's runtime, made on first use. */
  public static synchronized GeckoRuntime getDefault(Context context) {
    return shared != null ? shared : create(context);
  }

  public GeckoRuntimeSettings getSettings() { return settings; }
  public WebExtensionController getWebExtensionController() { return extensions; }
}
