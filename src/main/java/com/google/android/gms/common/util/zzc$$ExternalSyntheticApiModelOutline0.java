/*
 * Static helpers forward single calls to platform or Flutter objects, so callers reach each API
 * through one method; the three no-argument methods do nothing.
 */
package com.google.android.gms.common.util;

/** Outlined calls to platform APIs that are only present on newer API levels. */
public final class zzc$$ExternalSyntheticApiModelOutline0 {
  public static void m() {}

  public static dalvik.system.DelegateLastClassLoader m(
      java.lang.String str, java.lang.ClassLoader classLoader) {
    // Builds a loader that searches the given path before its parent, reversing the usual
    // parent-first lookup.
    return new dalvik.system.DelegateLastClassLoader(str, classLoader);
  }

  public static android.window.OnBackInvokedDispatcher m(
      io.flutter.embedding.android.FlutterActivity flutterActivity) {
    return flutterActivity.getOnBackInvokedDispatcher();
  }

  public static void m(io.flutter.embedding.android.FlutterView flutterView, int mode) {
    // The mode is handed to the view unchanged; no range check happens here.
    flutterView.setImportantForAutofill(mode);
  }

  public static void m$1() {}

  public static void m$2() {}
}
