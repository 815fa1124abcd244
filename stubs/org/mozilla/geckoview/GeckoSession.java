// Stand-in for GeckoView (a browser engine/renderer; not served here): only what the app calls.
package org.mozilla.geckoview;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * History list and index, no rendering. Loads and moves asked for inside a delegate callback are
 * queued and run in order after the current one, so a rewrite commits after the load it came from.
 */
public class GeckoSession {
  private final GeckoSessionSettings settings = new GeckoSessionSettings();
  private final List<String> history = new ArrayList<>();
  private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
  private int index = -1;
  private boolean open, busy;
  private String lastReferrer;
  private ContentDelegate content;
  private PromptDelegate prompt;
  private NavigationDelegate nav;
  private ProgressDelegate progress;

  public void open(GeckoRuntime runtime) {
    if (open) throw new IllegalStateException("session already open");
    open = true;
  }

  public boolean isOpen() { return open; }

  /** Ends the session and forgets its history. */
  public void close() {
    open = false;
    pending.clear();
    history.clear();
    index = -1;
  }

  /** Loads finish at once; this only drops queued ones. */
  public void stop() { pending.clear(); }

  public void loadUri(String uri) { load(new Loader().uri(uri)); }
  public void load(Loader l) { if (l.uri != null) run(() -> navigate(l.uri, l.referrer)); }
  public void goBack() { run(() -> move(-1)); }
  public void goForward() { run(() -> move(1)); }

  public String getCurrentUri() { return index < 0 ? null : history.get(index); }
  public String getLastReferrer() { return lastReferrer; }
  public GeckoSessionSettings getSettings() { return settings; }

  public ContentDelegate getContentDelegate() { return content; }
  public void setContentDelegate(ContentDelegate d) { content = d; }
  public PromptDelegate getPromptDelegate() { return prompt; }
  public void setPromptDelegate(PromptDelegate d) { prompt = d; }
  public NavigationDelegate getNavigationDelegate() { return nav; }
  public void setNavigationDelegate(NavigationDelegate d) { nav = d; }
  public ProgressDelegate getProgressDelegate() { return progress; }
  public void setProgressDelegate(ProgressDelegate d) { progress = d; }

  /**
   * Each load or move runs synchronously on the calling thread in this stub, so every delegate has
   * been called by the time loadUri or goBack returns. GeckoView itself loads asynchronously in
   * its engine.
   */
  private void run(Runnable step) {
    if (!open) return;
    pending.add(step);
    if (busy) return;
    busy = true;
    try {
      for (Runnable r; (r = pending.poll()) != null; ) r.run();
    } finally {
      busy = false;
      pending.clear();
    }
  }

  private void navigate(String uri, String referrer) {
    GeckoResult<AllowOrDeny> answer = nav == null ? null
      : nav.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri, NavigationDelegate.TARGET_WINDOW_CURRENT));
    if (!open || (answer != null && answer.poll() != AllowOrDeny.ALLOW)) return;
    history.subList(index + 1, history.size()).clear();
    history.add(uri);
    index = history.size() - 1;
    lastReferrer = referrer;
    report(uri);
  }

  private void move(int by) {
    if (index + by < 0 || index + by >= history.size()) return;
    index += by;
    report(history.get(index));
  }

  private void report(String uri) {
    ProgressDelegate p = progress;
    NavigationDelegate n = nav;
    ContentDelegate c = content;
    if (p != null) {
      p.onPageStart(this, uri);
      // Fixed progress values of 10 and 100 in this stub, unlike GeckoView, which reports the
      // engine's actual load progress.
      p.onProgressChange(this, 10);
      p.onProgressChange(this, 100);
    }
    if (n != null) {
      n.onLocationChange(this, uri, new ArrayList<>(), false);
      n.onCanGoBack(this, index > 0);
      n.onCanGoForward(this, index < history.size() - 1);
    }
    if (c != null) c.onFirstContentfulPaint(this);
    if (p != null) p.onPageStop(this, true);
  }

  public static class Loader {
    private String uri, referrer;
    public Loader uri(String uri) { this.uri = uri; return this; }
    public Loader referrer(String referrer) { this.referrer = referrer; return this; }
    public String getUri() { return uri; }
    public String getReferrer() { return referrer; }
  }

  public interface ContentDelegate {
    default void onFirstContentfulPaint(GeckoSession session) {}
  }

  public interface ProgressDelegate {
    default void onPageStart(GeckoSession session, String url) {}
    default void onProgressChange(GeckoSession session, int progress) {}
    default void onPageStop(GeckoSession session, boolean success) {}
  }

  public interface NavigationDelegate {
    int TARGET_WINDOW_CURRENT = 1, TARGET_WINDOW_NEW = 2;

    default void onCanGoBack(GeckoSession session, boolean canGoBack) {}
    default void onCanGoForward(GeckoSession session, boolean canGoForward) {}
    default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }
    default void onLocationChange(GeckoSession session, String url,
        List<PermissionDelegate.ContentPermission> perms, boolean hasUserGesture) {}

    class LoadRequest {
      public final String uri;
      public final int target;
      public LoadRequest(String uri, int target) { this.uri = uri; this.target = target; }
    }
  }

  public interface PermissionDelegate {
    class ContentPermission {
      public final String uri;
      public ContentPermission(String uri) { this.uri = uri; }
    }
  }

  public interface PromptDelegate {}
}
