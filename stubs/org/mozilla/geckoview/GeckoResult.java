// Stand-in for GeckoView (a browser engine/renderer; not served here): only what the app calls.
package org.mozilla.geckoview;

/** An already-settled result; poll() returns its value. */
public final class GeckoResult<T> {
  private final T value;
  private GeckoResult(T value) { this.value = value; }
  public static <T> GeckoResult<T> fromValue(T value) { return new GeckoResult<>(value); }
  public T poll() { return value; }
}
