/*
 * Runs the whole job cycle: the plugin's start call, the service's syncs against a local
 * PosServer, SMS sends through the shadowed SmsManagers, and the status reports that flow back as
 * results. Each test seeds the stored lists or the send history, calls start to grant permissions
 * and launch the service, then lets Example.runUntil advance the main looper until the server or
 * the shadows show the expected effect. tearDown destroys the service, stops the server and signs
 * out, because these outlive a single test otherwise.
 */
package com.evbebex.sms_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import pos.PosServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

/** The service's jobs, through the plugin and the service as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class SmsBridgeServiceTest {
  private final Example host = new Example().attach();
  /**
   * Created in start, so tests that never call start leave it null for tearDown.
   */
  private PosServer server;

  /** Signs in the owner, grants, starts the bridge against a server with these jobs and runs the service. */
  private void start(String jobs, String deviceId, boolean signedIn) throws Exception {
    // The server is given its jobs and the device id "phone-1". Tests pass "phone-2" or null as
    // the bridge's own deviceId to see how a different one is treated.
    server = new PosServer(0, new JSONArray(jobs), "phone-1");
    host.insertSims(0, "MEO", 1, "NOS");
    // Passing false lets a test start the bridge signed out and sign in later.
    if (signedIn) FirebaseAuth.getInstance().signIn("owner-1");
    host.call("requestPermissions");
    host.grant();
    host.call("start", "api", "http://127.0.0.1:" + server.port(), "ownerUid", "owner-1", "deviceId", deviceId,
      "firebase", Map.of("apiKey", "key", "appId", "1:1:android:1", "projectId", "pos"));
    host.startService();
  }

  /**
   * Waits up to 60 s of looper steps until the server holds at least n reports.
   */
  private boolean reported(int n) throws Exception {
    return host.runUntil(() -> server.reports.size() >= n, 60_000);
  }

  @After
  public void tearDown() {
    // Destroying the service ends its looper work, so a later test does not see syncs from this
    // one.
    if (host.service != null) host.service.destroy();
    if (server != null) server.stop();
    FirebaseAuth.getInstance().signOut();
  }

  @Test
  public void startSyncsThenSendsPacedThroughTheChosenSimAndReportsBack() throws Exception {
    // With no FirebaseApp left, the service must build one from the stored fb_ options. The
    // projectId check below confirms it did.
    for (FirebaseApp app : FirebaseApp.getApps(host.app)) app.delete();
    start("[{id:a,phone:'111',body:hello},{id:b,phone:'222',body:hi,simSlot:1}]", "phone-1", true);
    // The first report is a sync that carries the push token from FirebaseMessaging.
    assertTrue(reported(1));
    assertEquals(8, server.reports.get(0).getInt("want"));
    assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.reports.get(0).getString("pushToken"));
    assertEquals("pos", FirebaseApp.getInstance().getOptions().getProjectId());
    assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
    // Sends are paced: after the first SMS, none follows within the next two seconds of looper
    // time, but the second arrives within one more second.
    assertTrue(host.runUntil(() -> host.sms().size() == 1, 60_000));
    assertFalse(host.runUntil(() -> host.sms().size() == 2, 2000));
    assertTrue(host.runUntil(() -> host.sms().size() == 2, 1000));
    List<TextMultipartParams> sms = new ArrayList<>(host.sms().keySet());
    // Job a has no simSlot, so routing uses the default slot 0. Job b asks for slot 1 and goes
    // through that SIM.
    assertEquals("0 MEO", host.sms().get(sms.get(0)));
    assertEquals("1 NOS", host.sms().get(sms.get(1)));
    host.report(sms.get(0), Activity.RESULT_OK, true);
    // A radio-off result on the sent report is expected to come back as failed with the matching
    // error text.
    host.report(sms.get(1), SmsManager.RESULT_ERROR_RADIO_OFF, true);
    assertTrue(reported(2));
    JSONArray results = server.reports.get(1).getJSONArray("results");
    // The results list three entries in event order: a sent with its SIM, a delivered, and b
    // failed.
    assertEquals("{\"id\":\"a\",\"status\":\"sent\",\"simSlot\":0,\"carrierName\":\"MEO\"}", results.get(0).toString());
    assertEquals("delivered", results.getJSONObject(1).getString("status"));
    assertEquals("b failed Radio is off (airplane mode?)", results.getJSONObject(2).getString("id") + " "
      + results.getJSONObject(2).getString("status") + " " + results.getJSONObject(2).getString("error"));
    assertEquals(3, results.length());
    // Results are removed from storage only after a later sync has passed them on to the server.
    assertTrue(host.runUntil(() -> Bridge.list(host.app, "results").length() == 0, 60_000));
  }

  @Test
  @Config(shadows = ThrowingSmsManager.class)
  public void malformedJobIsDroppedAndAThrowingSendIsReportedFailed() throws Exception {
    // The job with an empty phone is dropped without any result. The other job reaches the
    // throwing SmsManager.
    start("[{id:bad,phone:'',body:x},{id:c,phone:'333',body:hey}]", "phone-1", true);
    assertTrue(reported(2));
    JSONArray results = server.reports.get(1).getJSONArray("results");
    // Only job c produces a result, and its error is the exception's message.
    assertEquals(1, results.length());
    assertEquals("c failed no radio", results.getJSONObject(0).getString("id") + " "
      + results.getJSONObject(0).getString("status") + " " + results.getJSONObject(0).getString("error"));
    assertEquals(0, Bridge.list(host.app, "jobs").length());
  }

  /**
   * Replaces sendMultipartTextMessage on every SmsManager, including the per-subscription ones, so
   * any send throws.
   */
  @Implements(SmsManager.class)
  public static class ThrowingSmsManager extends ShadowSmsManager {
    @Implementation
    protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
        ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
      throw new IllegalStateException("no radio");
    }
  }

  @Test
  public void sendsWaitWhenTwentyPartsAreInTheWindow() throws Exception {
    // 19 parts already fall in the window. A 200-character body exceeds one 160-character GSM part
    // and needs two, making 21 parts, which is over the 20-part limit.
    Bridge.recordSends(host.app, 19);
    Bridge.add(host.app, "jobs", new JSONObject().put("id", "long").put("phone", "444").put("body", "x".repeat(200)));
    start("[]", "phone-1", true);
    assertTrue(reported(1));
    // A full window makes the sync ask the server for no new jobs.
    assertEquals(0, server.reports.get(0).getInt("want"));
    assertFalse(host.runUntil(() -> !host.sms().isEmpty(), 10_000));
    // The waiting job stays queued rather than being dropped.
    assertEquals(1, Bridge.list(host.app, "jobs").length());
  }

  @Test
  public void replacedPhoneSendsNothing() throws Exception {
    Bridge.add(host.app, "jobs", new JSONObject().put("id", "q").put("phone", "555").put("body", "queued"));
    // The bridge runs as phone-2 while the server holds phone-1, so neither the queued job nor the
    // server's job is sent.
    start("[{id:n,phone:'666',body:new}]", "phone-2", true);
    assertTrue(reported(1));
    assertFalse(host.runUntil(() -> !host.sms().isEmpty(), 5000));
    assertEquals(1, Bridge.list(host.app, "jobs").length());
  }

  @Test
  public void failedSyncKeepsTheResults() throws Exception {
    Bridge.add(host.app, "results", new JSONObject().put("id", "r").put("status", "sent"));
    // With no deviceId, the sync is expected not to acknowledge the stored result.
    start("[]", null, true);
    assertTrue(reported(1));
    host.runUntil(() -> false, 1000);
    assertEquals(1, Bridge.list(host.app, "results").length());
    server.stop();
    // The server is stopped, so this woken sync cannot connect, and the result must still be kept.
    SmsBridgeService.wake();
    host.runUntil(() -> false, 2000);
    assertEquals(1, Bridge.list(host.app, "results").length());
  }

  @Test
  public void signInAndAlarmPullTheSyncForward() throws Exception {
    start("[]", "phone-1", false);
    // Signed out, the service does not sync at all within the 60 s.
    assertFalse(reported(1));
    FirebaseAuth.getInstance().signIn("owner-1");
    assertTrue(host.runUntil(() -> server.reports.size() == 1, 60_000));
    AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
    // The service's backstop alarm. Its saved intent carries ACTION_SYNC, which BootReceiver turns
    // into wake() while the service runs.
    PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
    new BootReceiver().onReceive(host.app, shadowOf(alarm).getSavedIntent());
    assertTrue(host.runUntil(() -> server.reports.size() == 2, 60_000));
  }

  @Test
  public void stopTurnsTheBridgeOffAndStopsTheService() throws Exception {
    start("[]", "phone-1", true);
    host.call("stop");
    assertFalse(Bridge.enabled(host.app));
    assertEquals(SmsBridgeService.class.getName(),
      shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    // A start command arriving after stop finds the bridge off, so the service stops itself.
    host.service.startCommand(0, 2);
    assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
  }
}
