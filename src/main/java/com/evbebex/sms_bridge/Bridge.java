package com.evbebex.sms_bridge;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The state and rules that the plugin, the service and the receivers share. Everything lives in
 * one SharedPreferences file, so a restarted service carries on.
 */
final class Bridge {

  /** The send window: the service allows 20 parts within it. */
  static final long WINDOW_MS = 30 * 60_000L;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("sms_bridge", Context.MODE_PRIVATE);
  }

  static boolean enabled(Context context) {
    return prefs(context).getBoolean("enabled", false);
  }

  static boolean has(Context context, String permission) {
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  static boolean canSend(Context context) {
    return has(context, Manifest.permission.SEND_SMS);
  }

  /**
   * Makes sure the default FirebaseApp exists. The service may start at boot with no Flutter app
   * to initialise it, so it is built from the options that `start` stored under "fb_".
   */
  static void firebase(Context context) {
    if (!FirebaseApp.getApps(context).isEmpty()) return;
    SharedPreferences p = prefs(context);
    try {
      FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
        .setApiKey(p.getString("fb_apiKey", ""))
        .setApplicationId(p.getString("fb_appId", ""))
        .setProjectId(p.getString("fb_projectId", null))
        .setGcmSenderId(p.getString("fb_messagingSenderId", null))
        .build());
    } catch (Exception e) {
      Log.w("SaftSmsBridge", "firebase", e);
    }
  }

  /** The stored owner when that owner is the user signed in now; otherwise null. */
  static String signedInOwner(Context context) {
    String owner = prefs(context).getString("ownerUid", null);
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    return owner != null && user != null && owner.equals(user.getUid()) ? owner : null;
  }

  // ---------------------------------------------------------------------------------------------
  // The stored JSON lists: "jobs", "results" and the send history "sends".

  static JSONArray list(Context context, String name) {
    try {
      return new JSONArray(prefs(context).getString(name, "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  static void add(Context context, String name, JSONObject item) {
    save(context, name, list(context, name).put(item));
  }

  /** Removes the first n entries. */
  static void drop(Context context, String name, int n) {
    JSONArray all = list(context, name), rest = new JSONArray();
    for (int i = n; i < all.length(); i++) rest.put(all.opt(i));
    save(context, name, rest);
  }

  /** The owner changed: nothing queued for the last one is kept. */
  static void clearLists(Context context) {
    prefs(context).edit().remove("jobs").remove("results").apply();
  }

  private static void save(Context context, String name, JSONArray all) {
    prefs(context).edit().putString(name, all.toString()).apply();
  }

  // ---------------------------------------------------------------------------------------------
  // Send history: the wall-clock time of each part sent, kept for today and the last window.

  static void recordSends(Context context, int parts) {
    long now = System.currentTimeMillis(), keep = Math.min(startOfToday(), now - WINDOW_MS);
    JSONArray kept = new JSONArray();
    for (long at : since(context, keep)) kept.put(at);
    for (int i = 0; i < parts; i++) kept.put(now);
    save(context, "sends", kept);
  }

  /** Times in ms of the parts sent in the last 30 minutes. */
  static List<Long> recentSends(Context context) {
    return since(context, System.currentTimeMillis() - WINDOW_MS);
  }

  /** Parts sent since the start of today, local time. */
  static int sentToday(Context context) {
    return since(context, startOfToday()).size();
  }

  private static List<Long> since(Context context, long from) {
    JSONArray all = list(context, "sends");
    List<Long> out = new ArrayList<>();
    for (int i = 0; i < all.length(); i++) if (all.optLong(i) > from) out.add(all.optLong(i));
    return out;
  }

  private static long startOfToday() {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }
}
