// Stand-in for GeckoView (a browser engine/renderer; not served here): only what the app calls.
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

/** Renders nothing; only holds its session. */
public class GeckoView extends FrameLayout {
  private GeckoSession session;
  public GeckoView(Context context) { super(context); }
  public void setSession(GeckoSession session) { this.session = session; }
  public GeckoSession getSession() { return session; }
}
