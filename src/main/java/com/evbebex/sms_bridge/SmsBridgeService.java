package com.evbebex.sms_bridge;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that asks the server for SMS jobs, sends them through the chosen SIM
 * and reports their results back on the next sync. Queues and state live in
 * SharedPreferences, so a restarted service carries on where the last one stopped.
 */
public class SmsBridgeService extends Service {

  private static final String CHANNEL = "saft_sms_bridge";
  private static final int NOTIFICATION_ID = 7301;
  private static final String TAG = "SaftSmsBridge";

  static final String ACTION_SYNC = "com.evbebex.sms_bridge.SYNC";

  /** How often to ask the server for work when nothing pulls a sync forward. */
  static final long POLL_MS = 3 * 60_000L;
  /** Minimum gap between two sends. */
  private static final long GAP_MS = 2500;
  /** Most results reported, and most jobs asked for, per sync. */
  private static final int BATCH = 8;

  /** True while the service is up. */
  static volatile boolean running = false;
  private static volatile SmsBridgeService instance = null;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable poll = this::sync;
  private final Runnable pump = this::sendNext;
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private PowerManager.WakeLock wakeLock;
  private long lastSendAt = 0;
  private boolean syncing = false;
  /** A sync was requested while one was already running. Run again as soon as this one
   *  finishes. */
  private boolean again = false;
  /** The server's `replaced` flag from the last sync; while it is set nothing is sent. */
  private boolean replaced = false;
  private FirebaseAuth.AuthStateListener authListener;

  static void start(Context context) {
    context.startForegroundService(new Intent(context, SmsBridgeService.class));
  }

  /**
   * Pull the next sync forward to run after the given delay. Holds a wake lock meanwhile,
   * since this typically arrives from a broadcast with nothing else awake.
   */
  static void poke(long after) {
    SmsBridgeService s = instance;
    if (s == null) return;
    // The timeout covers the delay plus the sync. For example, poke(3000) holds the lock for up to
    // 33 seconds.
    if (s.wakeLock != null) s.wakeLock.acquire(30_000 + after);
    s.schedule(after);
  }

  /**
   * Run a sync right now. A wake lock is held until [finished] releases it.
   */
  static void wake() {
    SmsBridgeService s = instance;
    if (s == null || s.wakeLock == null) return;
    s.wakeLock.acquire(60_000);
    s.handler.post(s::sync);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // startForeground must run soon after startForegroundService, even on the path that stops
    // straight away, so the notification is shown before any check.
    showNotification();
    // Turned off, or not allowed to send: nothing to do.
    if (!Bridge.enabled(this) || !Bridge.canSend(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    running = true;
    instance = this;
    // A restarted service sends again until the next sync reports the phone as replaced.
    replaced = false;
    Bridge.firebase(this);
    if (wakeLock == null) {
      wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "saft:sms-bridge");
      // Acquired with a timeout for each sync or send; not counted, so one release frees it.
      wakeLock.setReferenceCounted(false);
    }
    // onStartCommand can run many times for one instance, so the previous listener is removed
    // first to avoid stacking them.
    if (authListener != null)
      FirebaseAuth.getInstance().removeAuthStateListener(authListener);
    // A sign-in or sign-out pulls a sync forward to now.
    authListener = fb -> schedule(0);
    FirebaseAuth.getInstance().addAuthStateListener(authListener);

    fetchPushToken();
    schedule(0);
    return START_STICKY;
  }

  /**
   * Ask FCM for this phone's push token and, if it changed, store it and sync soon so the
   * server learns the new one.
   */
  private void fetchPushToken() {
    try {
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
        if (!t.isSuccessful() || t.getResult() == null) return;
        String token = t.getResult();
        if (!token.equals(Bridge.prefs(this).getString("pushToken", ""))) {
          Bridge.prefs(this).edit().putString("pushToken", token).apply();
          poke(1000);
        }
      });
    } catch (Exception e) {
      Log.w(TAG, "push", e);
    }
  }

  private void showNotification() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance: the notification is permanent and should stay quiet.
      nm.createNotificationChannel(
        new NotificationChannel(CHANNEL, "SMS bridge", NotificationManager.IMPORTANCE_LOW));
    }
    // Tapping opens the app on its SMS gateway screen.
    var open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (open != null) {
      open.setAction("com.example.pos_app.SMS_GATEWAY");
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    var b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL)
      : new Notification.Builder(this);
    b.setContentTitle("SAF-T POS SMS Bridge Active")
     .setContentText("This phone is sending your client messages")
     .setSmallIcon(android.R.drawable.stat_notify_chat)
     .setOngoing(true);
    if (open != null)
      b.setContentIntent(PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      // API 34 requires the foreground service type to be given.
      startForeground(NOTIFICATION_ID, b.build(),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    else startForeground(NOTIFICATION_ID, b.build());
  }

  /**
   * Runs the next sync after `delay` on the handler, and sets an alarm that is allowed while
   * idle, at least POLL_MS away, as a backstop in case the process dies in between.
   */
  private void schedule(long delay) {
    handler.removeCallbacks(poll);
    handler.postDelayed(poll, delay);

    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    // The alarm is never sooner than POLL_MS. For example, schedule(0) posts the sync now and sets
    // the alarm 180000 ms ahead. Each call replaces the single alarm intent.
    long at = SystemClock.elapsedRealtime() + Math.max(delay, POLL_MS);
    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, alarm());
  }

  private PendingIntent alarm() {
    return PendingIntent.getBroadcast(this, 1,
      new Intent(this, BootReceiver.class).setAction(ACTION_SYNC),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // ---------------------------------------------------------------------------------------------
  // Sync

  private void sync() {
    // Only one sync is in flight at a time. Extra requests collapse into one rerun.
    if (syncing) {
      again = true;
      return;
    }
    String owner = Bridge.signedInOwner(this);
    FirebaseUser user = owner == null ? null : FirebaseAuth.getInstance().getCurrentUser();
    if (user == null) {
      // Not signed in: keep polling so a session that arrives later still syncs.
      schedule(POLL_MS);
      return;
    }
    syncing = true;
    wakeLock.acquire(60_000);
    // Runs on the main thread, so syncing, again and replaced are only touched there.
    user.getIdToken(false).addOnCompleteListener(t -> {
      if (!t.isSuccessful()) { finished(POLL_MS); return; }
      String idToken = t.getResult().getToken();
      try {
        // At most BATCH results per report; the rest go on the next sync.
        JSONArray results = first(Bridge.list(this, "results"));
        // How many jobs to ask for: none when sending is not allowed, otherwise up to BATCH
        // within the 20 recent sends allowed, less the jobs already queued.
        int want = Bridge.canSend(this)
          ? Math.max(0, Math.min(BATCH, 20 - Bridge.recentSends(this).size() - Bridge.list(this, "jobs").length()))
          : 0;

        JSONObject req = new JSONObject()
          .put("deviceId", Bridge.prefs(this).getString("deviceId", ""))
          .put("want", want)
          .put("sentToday", Bridge.sentToday(this))
          .put("results", results)
          .put("pushToken", Bridge.prefs(this).getString("pushToken", ""));
        var bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        if (bm != null) req.put("battery", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));

        String url = Bridge.prefs(this).getString("api", "") + "/api/owner/chat/phone";
        network.execute(() -> {
          JSONObject res = post(url, idToken, req);
          // The response is handled back on the main thread. Only the count actually reported is
          // passed on, so results queued meanwhile are kept.
          handler.post(() -> apply(owner, res, results.length()));
        });
      } catch (Exception e) {
        Log.w(TAG, "sync", e);
        finished(POLL_MS);
      }
    });
  }

  private static JSONArray first(JSONArray all) {
    JSONArray out = new JSONArray();
    for (int i = 0; i < all.length() && i < BATCH; i++) out.put(all.opt(i));
    return out;
  }

  private static JSONObject post(String url, String idToken, JSONObject body) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(20_000);
      c.setReadTimeout(20_000);
      c.setRequestMethod("POST");
      c.setRequestProperty("Content-Type", "application/json");
      c.setRequestProperty("Authorization", "Bearer " + idToken);
      c.setDoOutput(true);
      try (OutputStream os = c.getOutputStream()) {
        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      // Any non-200 status, a failed parse, or success not being true all give null, which apply
      // treats as a failed sync.
      if (c.getResponseCode() != 200) return null;
      ByteArrayOutputStream resp = new ByteArrayOutputStream();
      try (InputStream is = c.getInputStream()) {
        byte[] chunk = new byte[4096];
        int n;
        while ((n = is.read(chunk)) > 0) resp.write(chunk, 0, n);
      }
      JSONObject json = new JSONObject(new String(resp.toByteArray(), StandardCharsets.UTF_8));
      return json.optBoolean("success") ? json : null;
    } catch (Exception e) {
      Log.w(TAG, "server", e);
      return null;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  private void apply(String owner, JSONObject res, int resultsSent) {
    // owner is the one captured before the request. After onDestroy, instance is null, so a late
    // response lands here.
    if (instance != this || !owner.equals(Bridge.prefs(this).getString("ownerUid", null))) {
      // The service or the owner changed while the request was in flight: keep nothing
      // from the response.
      finished(POLL_MS);
      return;
    }
    // The reported results stay queued and are resent on the next sync. Already queued jobs keep
    // sending.
    if (res == null) { finished(POLL_MS); sendNext(); return; }

    // The server has the reported results now.
    Bridge.drop(this, "results", resultsSent);

    replaced = res.optBoolean("replaced");

    JSONArray jobs = res.optJSONArray("jobs");
    for (int i = 0; jobs != null && i < jobs.length(); i++) {
      JSONObject j = jobs.optJSONObject(i);
      if (j != null) Bridge.add(this, "jobs", j);
    }

    // Come back soon while a full batch of results is still waiting to be reported.
    finished(Bridge.list(this, "results").length() >= BATCH ? 2000 : POLL_MS);
    sendNext();
  }

  private void finished(long next) {
    syncing = false;
    if (wakeLock.isHeld()) wakeLock.release();
    if (instance == this) {
      // A sync requested during this one runs immediately instead of after next.
      boolean more = again;
      again = false;
      schedule(more ? 0 : next);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Sending

  private void sendNext() {
    // Only one pump may be pending at a time.
    handler.removeCallbacks(pump);
    if (replaced) return;
    // Re-checked for every send: a sign-out or a revoked permission can land while a send
    // is paced.
    if (instance != this || Bridge.signedInOwner(this) == null || !Bridge.canSend(this)) return;

    JSONObject job = Bridge.list(this, "jobs").optJSONObject(0);
    if (job == null) return;

    long wait = lastSendAt + GAP_MS - SystemClock.elapsedRealtime();
    if (wait > 0) { handler.postDelayed(pump, wait); return; }

    String id = job.optString("id"), client = job.optString("client");
    String phone = job.optString("phone"), body = job.optString("body");
    // A malformed job is discarded, and the next one is tried at once without waiting for the gap.
    if (id.isEmpty() || phone.isEmpty() || body.isEmpty()) {
      Bridge.drop(this, "jobs", 1);
      handler.post(pump);
      return;
    }

    // The SIM is resolved fresh for each message; a job's simSlot, when set, is passed on.
    SubscriptionInfo via = SimSelectorHelper.resolve(this, phone,
      job.isNull("simSlot") ? null : job.optLong("simSlot"),
      Bridge.prefs(this).getString("routingMode", "default_sim"),
      Bridge.prefs(this).getInt("defaultSimSlot", 0));
    // -1 means no SIM was resolved; the default SmsManager is used.
    SmsManager sms = smsManager(via == null ? -1 : via.getSubscriptionId());

    ArrayList<String> parts = sms.divideMessage(body);

    // No more than 20 parts among the recent sends: otherwise wait until the oldest one
    // is 30 minutes old.
    List<Long> recent = Bridge.recentSends(this);
    // The part count, not the message count, is what the limit counts. An empty history lets even
    // a message of more than 20 parts through, since it could never fit otherwise.
    if (!recent.isEmpty() && recent.size() + parts.size() > 20) {
      // Entries are treated as wall-clock milliseconds. For example, if the oldest send was 29 min
      // ago, the retry is 60000 ms and the pump fires in 61000 ms. Once that time has passed it
      // fires in 2000 ms.
      long retry = Collections.min(recent) + Bridge.WINDOW_MS - System.currentTimeMillis();
      handler.postDelayed(pump, Math.max(retry, 1000L) + 1000L);
      return;
    }

    wakeLock.acquire(60_000);
    // Removed from the queue before sending, so a crash after sending cannot send it twice.
    Bridge.drop(this, "jobs", 1);

    // Remembered by id, so the result report can say which SIM carried it.
    if (via != null)
      Bridge.prefs(this).edit()
        .putString("via_" + id, via.getSimSlotIndex() + "|" + via.getCarrierName()).apply();

    // The gap is measured from the start of each send, on the boot clock so wall-clock changes do
    // not affect it.
    lastSendAt = SystemClock.elapsedRealtime();
    send(sms, Bridge.prefs(this).getString("ownerUid", ""), id, phone, parts);
    handler.postDelayed(pump, GAP_MS);
  }

  private SmsManager smsManager(int subId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      SmsManager sys = getSystemService(SmsManager.class);
      return subId >= 0 ? sys.createForSubscriptionId(subId) : sys;
    }
    return subId >= 0 ? SmsManager.getSmsManagerForSubscriptionId(subId) : SmsManager.getDefault();
  }

  private void send(SmsManager sms, String owner, String id, String phone, ArrayList<String> parts) {
    // A sent report for every part; a delivery report for the last part only.
    ArrayList<PendingIntent> sent = new ArrayList<>();
    ArrayList<PendingIntent> delivered = new ArrayList<>();
    for (int i = 0; i < parts.size(); i++) {
      boolean last = i == parts.size() - 1;
      sent.add(result(SmsStatusReceiver.SENT, owner, id, i, last));
      delivered.add(last ? result(SmsStatusReceiver.DELIVERED, owner, id, i, true) : null);
    }
    // Counted before sending, so a send that throws still counts toward the limit.
    Bridge.recordSends(this, parts.size());
    try {
      sms.sendMultipartTextMessage(phone, null, parts, sent, delivered);
    } catch (Exception e) {
      // No broadcast follows a synchronous failure, so report it here.
      SmsStatusReceiver.finish(this, id, "failed", String.valueOf(e.getMessage()));
    }
  }

  private PendingIntent result(String action, String owner, String id, int part, boolean last) {
    // The data URI differs per message and part. Otherwise these intents would compare equal under
    // one request code, and FLAG_UPDATE_CURRENT would overwrite another message's extras.
    Intent i = new Intent(this, SmsStatusReceiver.class).setAction(action)
      .setData(Uri.parse("saftsms://" + action + "/" + Uri.encode(id) + "/" + part))
      .putExtra("uid", owner).putExtra("msgId", id).putExtra("last", last);
    // Mutable on API 31+ so the system can add the pdu and format extras that SmsStatusReceiver
    // reads from the delivery report.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
      | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    return PendingIntent.getBroadcast(this, 0, i, flags);
  }

  @Override
  public void onDestroy() {
    running = false;
    instance = null;
    // Drops any pending poll and pump; the alarm is cancelled next.
    handler.removeCallbacksAndMessages(null);
    ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarm());
    if (authListener != null)
      FirebaseAuth.getInstance().removeAuthStateListener(authListener);
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    network.shutdown();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
