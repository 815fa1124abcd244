// Stand-in for GeckoView (a browser engine/renderer; not served here): only what the app calls.
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
  private boolean remoteDebugging, consoleOutput, aboutConfig;

  private GeckoRuntimeSettings() {}

  public boolean getRemoteDebuggingEnabled() { return remoteDebugging; }
  public boolean getConsoleOutputEnabled() { return consoleOutput; }
  public boolean getAboutConfigEnabled() { return aboutConfig; }

  /** Fills one settings object; build() hands it out. */
  public static final class Builder {
    private final GeckoRuntimeSettings s = new GeckoRuntimeSettings();

    public Builder remoteDebuggingEnabled(boolean on) { s.remoteDebugging = on; return this; }
    public Builder consoleOutput(boolean on) { s.consoleOutput = on; return this; }
    public Builder aboutConfigEnabled(boolean on) { s.aboutConfig = on; return this; }
    public GeckoRuntimeSettings build() { return s; }
  }
}
