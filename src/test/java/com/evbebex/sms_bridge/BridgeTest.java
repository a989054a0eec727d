/*
 * Checks the shared rules in Bridge, SimSelectorHelper and BootReceiver directly against the
 * Robolectric application, with no plugin or service running. The tests share one
 * SharedPreferences file and the FirebaseAuth singleton, so the method run after each test signs
 * out to keep the owner checks from leaking into the next test.
 */
package com.evbebex.sms_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared rules: the send window and day count, the lists, the owner, the SIM and the receiver. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * FirebaseAuth.getInstance() is a process-wide singleton, so a user signed in by one test would
   * otherwise still be signed in for the next.
   */
  @After
  public void signOut() {
    FirebaseAuth.getInstance().signOut();
  }

  @Test
  public void windowKeepsThirtyMinutesAndTheDayCountStartsAtMidnight() {
    long now = System.currentTimeMillis();
    // One millisecond before local midnight, so the entry counts as sent yesterday and not today.
    long yesterday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;
    Bridge.prefs(app).edit().putString("sends", new JSONArray().put(yesterday).put(now - 31 * 60_000L).toString()).apply();
    // recordSends keeps only entries newer than min(start of today, now - 30 min), so the
    // yesterday entry is dropped unless midnight was less than 30 minutes ago. It then appends two
    // entries stamped now.
    Bridge.recordSends(app, 2);
    assertEquals(2, Bridge.recentSends(app).size());
    // The window holds only the two new sends, because the 31-minute entry is older than 30
    // minutes. The day count adds that entry only when it falls after midnight: at 00:10 it would
    // be yesterday's, giving 2, and at 12:00 it gives 3.
    assertEquals(now - 31 * 60_000L > yesterday ? 3 : 2, Bridge.sentToday(app));
  }

  @Test
  public void listsKeepTheirOrderAndDropFromTheFront() throws Exception {
    // Each add rereads the stored JSON array and appends, so ids keep their insertion order a, b,
    // c.
    for (String id : new String[] {"a", "b", "c"}) Bridge.add(app, "jobs", new JSONObject().put("id", id));
    Bridge.add(app, "results", new JSONObject().put("id", "r"));
    Bridge.drop(app, "jobs", 1);
    assertEquals("[{\"id\":\"b\"},{\"id\":\"c\"}]", Bridge.list(app, "jobs").toString());
    Bridge.clearLists(app);
    assertEquals(0, Bridge.list(app, "jobs").length() + Bridge.list(app, "results").length());
  }

  @Test
  public void signedInOwnerAnswersOnlyForTheStoredOwner() {
    Bridge.prefs(app).edit().putString("ownerUid", "owner-1").apply();
    // There is a stored owner but nobody is signed in, so the answer is null.
    assertNull(Bridge.signedInOwner(app));
    FirebaseAuth.getInstance().signIn("someone-else");
    assertNull(Bridge.signedInOwner(app));
    FirebaseAuth.getInstance().signIn("owner-1");
    assertEquals("owner-1", Bridge.signedInOwner(app));
  }

  @Test
  public void simComesFromTheJobsSlotElseTheDefaultSlotElseNone() {
    Example host = new Example();
    // Adds slots 0 and 1. The test reads nothing yet, because READ_PHONE_STATE is not granted.
    host.insertSims(0, "MEO", 1, "NOS");
    // Without READ_PHONE_STATE the active list is empty, so even an existing slot resolves to
    // null.
    assertNull(SimSelectorHelper.resolve(app, "1", 1L, "default_sim", 0));
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    assertEquals(1, SimSelectorHelper.resolve(app, "1", 1L, "default_sim", 0).getSimSlotIndex());
    // Slot 7 does not exist, so default_sim routing falls back to defaultSimSlot 0.
    assertEquals(0, SimSelectorHelper.resolve(app, "1", 7L, "default_sim", 0).getSimSlotIndex());
    assertEquals(1, SimSelectorHelper.resolve(app, "1", null, "default_sim", 1).getSimSlotIndex());
    // There is no job slot and default slot 4 is absent, so nothing matches and the default
    // SmsManager would send.
    assertNull(SimSelectorHelper.resolve(app, "1", null, "default_sim", 4));
  }

  @Test
  public void receiverStartsTheServiceOnlyWhileTheBridgeIsOn() {
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // With the bridge off, the sync action also falls through to the enabled check and starts
    // nothing.
    new BootReceiver().onReceive(app, new Intent(SmsBridgeService.ACTION_SYNC));
    assertNull(shadowOf(app).getNextStartedService());
    Bridge.prefs(app).edit().putBoolean("enabled", true).apply();
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    new BootReceiver().onReceive(app, new Intent(SmsBridgeService.ACTION_SYNC));
    // Both broadcasts are expected to start the service, so the sync action, with no service
    // running, takes the same start path as boot.
    assertEquals(SmsBridgeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(SmsBridgeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
