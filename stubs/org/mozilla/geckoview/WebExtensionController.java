// Stand-in for GeckoView (a browser engine/renderer; not served here): only what the app calls.
package org.mozilla.geckoview;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WebExtensionController {
  private final Map<String, WebExtension> installed = new LinkedHashMap<>();

  /** Installs (remembers) the extension unless one with this id is installed already. */
  public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
    return GeckoResult.fromValue(installed.computeIfAbsent(id, k -> new WebExtension(uri, id)));
  }

  public List<WebExtension> installed() { return List.copyOf(installed.values()); }
}
