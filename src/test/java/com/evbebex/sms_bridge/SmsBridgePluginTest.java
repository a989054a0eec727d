/*
 * Drives SmsBridgePlugin through its method channel the way the Flutter app would, using an
 * Example host that attaches the plugin to the engine and to a FlutterActivity. Each test calls a
 * method, then checks the Reply and the side effects Robolectric records: stored preferences,
 * requested permissions, started activities and services. Permission replies stay pending until
 * Example.grant passes a result back through the binding. Detaching from the activity is expected
 * to turn later requests into immediate false answers.
 */
package com.evbebex.sms_bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.common.util.zzc$$ExternalSyntheticApiModelOutline0;

import io.flutter.embedding.android.FlutterView;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The plugin's channel calls, from the Flutter side through the stand-in messenger. */
@RunWith(RobolectricTestRunner.class)
public class SmsBridgePluginTest {
  /**
   * JUnit builds a new test instance for each test method, so every test gets a freshly attached
   * plugin and activity.
   */
  private final Example host = new Example().attach();

  @Test
  public void statusReportsSettingsPermissionsWindowAndSims() {
    // The carriers appear in the status only because READ_PHONE_STATE is granted next. SEND_SMS is
    // never granted, which is why canSend is expected false.
    host.insertSims(0, "MEO", 1, "NOS");
    shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    Bridge.prefs(host.app).edit().putBoolean("enabled", true).putInt("defaultSimSlot", 1).apply();
    // Three parts stamped now count both toward sentToday and toward windowUsed. windowLimit
    // matches the 20 parts per WINDOW_MS.
    Bridge.recordSends(host.app, 3);
    assertEquals(Map.ofEntries(Map.entry("enabled", true), Map.entry("running", false), Map.entry("sdk", 35),
      Map.entry("deviceName", "robolectric robolectric"), Map.entry("canSend", false),
      Map.entry("canReadSims", true), Map.entry("defaultSimSlot", 1), Map.entry("routingMode", "default_sim"),
      Map.entry("sentToday", 3), Map.entry("windowUsed", 3), Map.entry("windowLimit", 20),
      Map.entry("batteryExempt", false), Map.entry("sims", List.of(Map.of("slot", 0, "carrier", "MEO"),
        Map.of("slot", 1, "carrier", "NOS")))), host.call("status").value);
  }

  @Test
  public void startStoresTheSettingsAndWipesTheListsWhenTheOwnerChanges() throws Exception {
    Bridge.add(host.app, "jobs", new JSONObject().put("id", "a"));
    // The pre-existing job was queued under no stored owner. The assertions expect it to survive
    // both starts with the same owner.
    host.call("start", "ownerUid", "owner-1", "defaultSimSlot", 1, "firebase", Map.of("apiKey", "key"));
    host.call("start", "ownerUid", "owner-1", "defaultSimSlot", 1, "firebase", Map.of("apiKey", "key"));
    assertEquals(1, Bridge.list(host.app, "jobs").length());
    // Firebase options are stored with the fb_ prefix, which is where Bridge.firebase reads them
    // back when the service starts without Flutter.
    assertEquals("key", Bridge.prefs(host.app).getString("fb_apiKey", null));
    assertEquals(1, Bridge.prefs(host.app).getInt("defaultSimSlot", 0));
    assertTrue(Bridge.enabled(host.app));
    assertEquals(SmsBridgeService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    // A different ownerUid is expected to wipe the queued lists through Bridge.clearLists.
    host.call("start", "ownerUid", "owner-2");
    assertEquals(0, Bridge.list(host.app, "jobs").length());
  }

  @Test
  public void requestPermissionsAsksOnceAndAnswersCanSendUntilDetached() {
    // The first request stays unanswered while the system dialog is open. The reply is filled in
    // only once grant() hands the result back.
    Example.Reply first = host.call("requestPermissions");
    // A second request while one is pending is answered false at once, and no new dialog is
    // opened.
    assertEquals(false, host.call("requestPermissions").value);
    ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
    assertEquals(7302, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
    assertNull(first.value);
    host.grant();
    assertEquals(true, first.value);
    host.plugin.onDetachedFromActivity();
    // After detaching, the binding finds no listener that handles request code 7302.
    assertFalse(host.binding.onRequestPermissionsResult(7302, new String[0], new int[0]));
    // With no activity attached there is nothing to ask from, so the reply is an immediate false.
    assertEquals(false, host.call("requestPermissions").value);
  }

  @Test
  public void settingsScreensOpenForThisPackageAndBatteryOnlyWhenNotExempt() {
    host.call("requestIgnoreBatteryOptimizations");
    Intent battery = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    assertEquals("package:com.evbebex.sms_bridge", battery.getDataString());
    // Once the package is exempt, the second battery request is expected to open nothing. The
    // final null check confirms this.
    shadowOf(host.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.evbebex.sms_bridge", true);
    host.call("requestIgnoreBatteryOptimizations");
    host.call("openAppDetailsSettings");
    Intent details = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:com.evbebex.sms_bridge", details.getDataString());
    assertNull(shadowOf(host.app).getNextStartedActivity());
  }

  /**
   * Sends the same phone, e-mail and text each time, varying only the file and the target kind,
   * and returns the reply value (true when a share activity was started).
   */
  private Object share(String path, String app) {
    return host.call("sharePdf", "path", path, "app", app, "phone", "+351 912-345", "email", "ana@example.com",
      "subject", "Statement", "text", "Your statement").value;
  }

  /**
   * Registers an activity under pkg with an ACTION_SEND application/pdf filter, so intent
   * resolution can find that package.
   */
  private void install(String pkg) throws Exception {
    ComponentName activity = new ComponentName(pkg, pkg + ".Share");
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "application/pdf");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(activity);
    shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(activity, filter);
  }

  @Test
  public void sharePdfGoesToWhatsAppElseBusinessOrToMailtoAppsThroughTheProvider() throws Exception {
    File pdf = new File(host.app.getCacheDir(), "statement.pdf");
    Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
    // With activity checking on, startActivity fails when nothing resolves, so the first share is
    // expected to answer false.
    shadowOf(host.app).checkActivities(true);
    assertEquals(false, share(pdf.getPath(), "whatsapp"));
    install("com.whatsapp.w4b");
    // Only the w4b package is installed, so the share falls back to it.
    assertEquals(true, share(pdf.getPath(), "whatsapp"));
    assertEquals("com.whatsapp.w4b", shadowOf(host.app).getNextStartedActivity().getPackage());
    install("com.whatsapp");
    // With both packages installed, the plain package is preferred.
    assertEquals(true, share(pdf.getPath(), "whatsapp"));
    Intent sent = shadowOf(host.app).getNextStartedActivity();
    assertEquals("com.whatsapp", sent.getPackage());
    // The jid keeps only the phone's digits: the plus sign, space and dash are dropped before the
    // fixed suffix is added.
    assertEquals("351912345@s.whatsapp.net", sent.getStringExtra("jid"));
    Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("content://com.evbebex.sms_bridge.saftshare/statements/statement.pdf", uri.toString());
    // Reading through the ContentResolver proves the provider serves the original file bytes, not
    // just a well-formed URI.
    assertEquals("%PDF-1.4", new String(host.app.getContentResolver().openInputStream(uri).readAllBytes()));

    // FileProvider keeps the paths of its first use in the process, so e-mail is shared here too.
    // Robolectric resolves no selector: the mailto: limit is read off the intent.
    assertEquals(false, share(new File(host.app.getFilesDir(), "statement.pdf").getPath(), "email"));
    // The same cached file, shared as e-mail, reuses the content URI built for the chat share.
    assertEquals(true, share(pdf.getPath(), "email"));
    Intent mail = shadowOf(host.app).getNextStartedActivity();
    assertEquals(uri, mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    assertArrayEquals(new String[] {"ana@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Statement", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    // The selector restricts the chooser to apps that handle mailto:, while the main intent
    // carries the attachment.
    assertEquals("mailto:", mail.getSelector().getDataString());
    assertNull(shadowOf(host.app).getNextStartedActivity());
  }

  @Test
  public void unknownMethodIsNotImplementedAndAFailureIsAnError() {
    // An unknown method name gets notImplemented rather than an error.
    assertTrue(host.call("nothing").notImplemented);
    Example.Reply failed = new Example.Reply();
    // The arguments are a string instead of a map, so reading keys fails. The expected error code
    // is sms_bridge, which Reply prefixes to the message.
    host.messenger.send("com.evbebex/sms_bridge", new MethodCall("start", "not a map"), failed);
    assertTrue(failed.error.startsWith("sms_bridge: "));
  }

  @Test
  public void apiOutlinesWorkOnTheFlutterActivityViewAndAClassLoader() {
    // Each assertion checks only an observable effect on a real FlutterActivity, FlutterView or
    // ClassLoader.
    assertNotNull(zzc$$ExternalSyntheticApiModelOutline0.m(host.activity));
    FlutterView view = new FlutterView(host.activity);
    zzc$$ExternalSyntheticApiModelOutline0.m(view, View.IMPORTANT_FOR_AUTOFILL_NO);
    assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.getImportantForAutofill());
    ClassLoader parent = getClass().getClassLoader();
    assertSame(parent, zzc$$ExternalSyntheticApiModelOutline0.m("", parent).getParent());
  }
}
