// Stand-in for Firebase Crashlytics (needs its Firebase project and backend; not served here): only what the app calls.
package com.google.firebase.crashlytics;

import android.util.Log;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps custom keys and recorded exceptions in memory and logs each. */
public final class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
  private final Map<String, Object> keys = new LinkedHashMap<>();
  private final List<Throwable> exceptions = new ArrayList<>();

  private FirebaseCrashlytics() {}

  public static FirebaseCrashlytics getInstance() { return INSTANCE; }

  public void setCustomKey(String key, String value) { put(key, value); }
  public void setCustomKey(String key, boolean value) { put(key, value); }

  private void put(String key, Object value) {
    keys.put(key, value);
    Log.d("FirebaseCrashlytics", key + " = " + value);
  }

  public void recordException(Throwable t) {
    exceptions.add(t);
    Log.w("FirebaseCrashlytics", "recordException", t);
  }

  public Map<String, Object> getCustomKeys() { return new LinkedHashMap<>(keys); }
  public List<Throwable> getRecordedExceptions() { return new ArrayList<>(exceptions); }

  /** For tests: forgets all keys and exceptions. */
  public void reset() {
    keys.clear();
    exceptions.clear();
  }
}
