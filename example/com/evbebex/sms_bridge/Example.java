package com.evbebex.sms_bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.google.firebase.auth.FirebaseAuth;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The project's start: plays the Flutter engine, the user and the phone around SmsBridgePlugin,
 * under Robolectric, against the point-of-sale server at -Dapi. Its helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /** A status report PDU (3GPP) whose status is 0: delivered. */
  static final byte[] DELIVERED_PDU = {0x00, 0x06, 0x01, 0x04, (byte) 0x81, 0x21, 0x43,
    0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00, 0x62, 0x21, 0x61, 0x21, 0x00, 0x05, 0x00, 0x00};

  final Application app = RuntimeEnvironment.getApplication();
  final BinaryMessenger messenger = new BinaryMessenger();
  final SmsBridgePlugin plugin = new SmsBridgePlugin();
  final Map<SmsManager, String> sims = new LinkedHashMap<>();
  final Map<TextMultipartParams, String> sent = new LinkedHashMap<>();
  FlutterActivity activity;
  ActivityPluginBinding binding;
  ServiceController<SmsBridgeService> service;
  SmsStatusReceiver receiver;

  /** The engine's part: attaches the plugin to it and to a running activity. */
  Example attach() {
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
    activity = Robolectric.setupActivity(FlutterActivity.class);
    binding = new ActivityPluginBinding(activity);
    plugin.onAttachedToActivity(binding);
    return this;
  }

  /** A channel call as the Flutter app makes it. */
  Reply call(String method, Object... keysAndValues) {
    Map<String, Object> args = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
    Reply reply = new Reply();
    messenger.send("com.evbebex/sms_bridge", new MethodCall(method, args), reply);
    return reply;
  }

  /** The user's part: grants what the activity was asked for, and the engine passes the result on. */
  void grant() {
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    shadowOf(app).grantPermissions(asked.requestedPermissions);
    binding.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
      new int[asked.requestedPermissions.length]);
  }

  /** The phone's SIMs, as (slot, carrier) pairs. */
  void insertSims(Object... slotsAndCarriers) {
    List<SubscriptionInfo> list = new ArrayList<>();
    for (int i = 0; i < slotsAndCarriers.length; i += 2)
      list.add(SubscriptionInfoBuilder.newBuilder().setId(10 + i).setSimSlotIndex((Integer) slotsAndCarriers[i])
        .setCarrierName((String) slotsAndCarriers[i + 1]).buildSubscriptionInfo());
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(list);
  }

  /** The phone's part: creates and starts the service that the app asked Android to start. */
  SmsBridgeService startService() {
    Intent asked = shadowOf(app).getNextStartedService();
    service = Robolectric.buildService(SmsBridgeService.class, asked).create().startCommand(0, 1);
    SmsManager sys = service.get().getSystemService(SmsManager.class);
    sims.put(sys, "default");
    for (SubscriptionInfo sim : app.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList())
      sims.put(sys.createForSubscriptionId(sim.getSubscriptionId()), sim.getSimSlotIndex() + " " + sim.getCarrierName());
    return service.get();
  }

  /** Runs the main looper in steps of 250 ms until done, at most for ms, letting the network answer. */
  boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
    for (long t = 0; t <= ms; t += 250) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return true;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }
    return false;
  }

  /** Every SMS that the SmsManagers took so far, each with the SIM it went through. */
  Map<TextMultipartParams, String> sms() {
    for (Map.Entry<SmsManager, String> sim : sims.entrySet()) {
      TextMultipartParams last = shadowOf(sim.getKey()).getLastSentMultipartTextMessageParams();
      if (last != null && !sent.containsKey(last)) sent.put(last, sim.getValue());
    }
    return sent;
  }

  /** The radio's part: each part's sent report with this result, then the delivery report. */
  void report(TextMultipartParams sms, int resultCode, boolean delivered) throws Exception {
    if (receiver == null) {
      // Robolectric delivers broadcasts only to receivers with a matching filter.
      IntentFilter filter = new IntentFilter(SmsStatusReceiver.SENT);
      filter.addAction(SmsStatusReceiver.DELIVERED);
      filter.addDataScheme("saftsms");
      app.registerReceiver(receiver = new SmsStatusReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
    }
    for (PendingIntent sent : sms.getSentIntents()) sent.send(app, resultCode, null);
    if (!delivered) return;
    PendingIntent last = sms.getDeliveryIntents().get(sms.getDeliveryIntents().size() - 1);
    last.send(app, Activity.RESULT_OK, new Intent().putExtra("pdu", DELIVERED_PDU).putExtra("format", "3gpp"));
  }

  /** What the plugin answered. */
  static class Reply implements MethodChannel.Result {
    Object value;
    String error;
    boolean notImplemented;

    @Override public void success(Object result) { value = result; }

    @Override public void error(String code, String message, Object details) { error = code + ": " + message; }

    @Override public void notImplemented() { notImplemented = true; }

    @Override public String toString() {
      return notImplemented ? "not implemented" : error != null ? "error " + error : String.valueOf(value);
    }
  }

  @Test
  public void run() throws Exception {
    attach();
    insertSims(0, "MEO", 1, "NOS");
    shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    FirebaseAuth.getInstance().signIn("owner-1");
    System.out.println("status: " + call("status"));
    Reply permissions = call("requestPermissions");
    grant();
    System.out.println("requestPermissions: " + permissions);
    Map<String, Object> firebase = Map.of("apiKey", "example-key", "appId", "1:100:android:example",
      "projectId", "example", "messagingSenderId", "100");
    System.out.println("start: " + call("start", "api", System.getProperty("api", "http://127.0.0.1:8765"),
      "ownerUid", "owner-1", "deviceId", "phone-1", "defaultSimSlot", 0, "routingMode", "default_sim",
      "firebase", firebase));
    startService();
    List<TextMultipartParams> reported = new ArrayList<>();
    runUntil(() -> {
      for (Map.Entry<TextMultipartParams, String> sms : sms().entrySet()) {
        if (reported.contains(sms.getKey())) continue;
        reported.add(sms.getKey());
        System.out.println("SMS to " + sms.getKey().getDestinationAddress() + " via SIM " + sms.getValue()
          + ", " + sms.getKey().getParts().size() + " part(s): " + sms.getKey().getParts());
        try { report(sms.getKey(), Activity.RESULT_OK, true); } catch (Exception e) { throw new RuntimeException(e); }
      }
      return !reported.isEmpty() && Bridge.list(app, "jobs").length() == 0 && Bridge.list(app, "results").length() == 0;
    }, 600_000);
    System.out.println("status: " + call("status"));
    System.out.println("stop: " + call("stop"));
    service.destroy();
  }
}
