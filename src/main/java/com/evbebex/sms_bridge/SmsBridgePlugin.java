/*
 * Exposes a Flutter method channel through which Dart code controls and inspects a background SMS
 * service. onMethodCall dispatches each call by name and turns any thrown exception into a channel
 * error. The calls can report status, request permissions, open system settings screens, save the
 * start configuration to shared preferences before starting SmsBridgeService, or hand PDF sharing
 * to StatementShare. Permission requests need the Activity binding, which is set on attach and
 * cleared on detach. The caller's pending Result is held in a field until the permission callback
 * answers it.
 */
package com.evbebex.sms_bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsBridgePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
        PluginRegistry.RequestPermissionsResultListener {
    /**
     * Tags this plugin's permission request so that onRequestPermissionsResult can ignore results
     * carrying other request codes and return false for them.
     */
    private static final int PERMISSION_REQUEST = 7302;
    private MethodChannel channel;
    private Context context;
    private Activity activity;
    private ActivityPluginBinding binding;
    /**
     * Non-null while a permission request is in flight; a second request is answered false so the
     * first caller's Result is not overwritten and left unanswered.
     */
    private MethodChannel.Result permissionResult;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.evbebex/sms_bridge");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is detached here; the context and channel fields keep their values.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "status":
                    result.success(status());
                    break;
                case "requestPermissions":
                    requestPermissions(result);
                    break;
                case "requestIgnoreBatteryOptimizations":
                    requestBattery();
                    result.success(null);
                    break;
                case "openAppDetailsSettings":
                    open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())));
                    result.success(null);
                    break;
                case "start":
                    start(call);
                    result.success(null);
                    break;
                case "stop":
                    Bridge.prefs(context).edit().putBoolean("enabled", false).apply();
                    context.stopService(new Intent(context, SmsBridgeService.class));
                    result.success(null);
                    break;
                case "sharePdf":
                    result.success(StatementShare.open(
                            context,
                            call.argument("path"),
                            call.argument("app"),
                            call.argument("phone"),
                            call.argument("email"),
                            call.argument("subject"),
                            call.argument("text")));
                    break;
                default:
                    result.notImplemented();
            }
        } catch (Exception e) {
            // getMessage() can be null, and String.valueOf turns that into the text "null" so the
            // error always carries a string message.
            result.error("sms_bridge", String.valueOf(e.getMessage()), null);
        }
    }

    private void start(MethodCall call) {
        SharedPreferences.Editor editor = Bridge.prefs(context).edit();
        // The stored owner is read before any new value is written. If an owner exists and differs
        // from the incoming one, including an incoming null, Bridge.clearLists runs. On a first
        // start with no stored owner, nothing is cleared.
        String currentOwnerUid = Bridge.prefs(context).getString("ownerUid", null);
        String nextOwnerUid = call.argument("ownerUid");
        if (currentOwnerUid != null && !currentOwnerUid.equals(nextOwnerUid)) Bridge.clearLists(context);
        editor.putBoolean("enabled", true);
        editor.putString("api", call.argument("api"));
        editor.putString("ownerUid", nextOwnerUid);
        editor.putString("deviceId", call.argument("deviceId"));
        // The value is read as Number so that it works whether the integer arrives as Integer or
        // Long; a missing slot is stored as 0.
        Number slot = call.argument("defaultSimSlot");
        editor.putInt("defaultSimSlot", slot == null ? 0 : slot.intValue());
        editor.putString("routingMode", call.argument("routingMode"));
        Map<String, Object> firebase = call.argument("firebase");
        if (firebase != null) {
            for (Map.Entry<String, Object> entry : firebase.entrySet()) {
                // Each entry is stored as a string under an "fb_" prefix, so key "projectId"
                // becomes "fb_projectId". A null value passed to putString removes that key.
                editor.putString("fb_" + entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
        // commit writes synchronously, so every value is in place before the service is started on
        // the next line.
        editor.commit();
        SmsBridgeService.start(context);
    }

    private Map<String, Object> status() {
        Map<String, Object> out = new HashMap<>();
        out.put("enabled", Bridge.enabled(context));
        out.put("running", SmsBridgeService.running);
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
        out.put("canSend", Bridge.canSend(context));
        out.put("canReadSims", Bridge.has(context, Manifest.permission.READ_PHONE_STATE));
        out.put("defaultSimSlot", Bridge.prefs(context).getInt("defaultSimSlot", 0));
        // These fallbacks, slot 0 and "default_sim", are what status reports when start has never
        // saved a configuration.
        out.put("routingMode", Bridge.prefs(context).getString("routingMode", "default_sim"));
        out.put("sentToday", Bridge.sentToday(context));
        // windowUsed is the number of entries Bridge.recentSends returns, and it is reported
        // against a fixed windowLimit of 20.
        out.put("windowUsed", Bridge.recentSends(context).size());
        out.put("windowLimit", 20);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        out.put("batteryExempt", pm.isIgnoringBatteryOptimizations(context.getPackageName()));
        List<Map<String, Object>> sims = new ArrayList<>();
        for (SubscriptionInfo info : SimSelectorHelper.active(context)) {
            Map<String, Object> sim = new HashMap<>();
            sim.put("slot", info.getSimSlotIndex());
            // String.valueOf turns a null carrier name into "null" instead of storing null in the
            // map.
            sim.put("carrier", String.valueOf(info.getCarrierName()));
            sims.add(sim);
        }
        out.put("sims", sims);
        return out;
    }

    private void requestPermissions(MethodChannel.Result result) {
        // Requesting permissions needs an Activity to show the dialog, so without one the call is
        // answered false at once.
        if (activity == null) {
            result.success(false);
            return;
        }
        if (permissionResult != null) {
            result.success(false);
            return;
        }
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.SEND_SMS);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        // POST_NOTIFICATIONS became a runtime permission in API 33 (TIRAMISU), so it is only
        // requested from that level up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        permissionResult = result;
        activity.requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST && permissionResult != null) {
            // The caller receives Bridge.canSend rather than the per-permission grantResults. The
            // field is cleared afterward so that a later request is allowed.
            permissionResult.success(Bridge.canSend(context));
            permissionResult = null;
            return true;
        }
        return false;
    }

    private void requestBattery() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If the app is already exempt, no settings screen is opened.
        if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) return;
        open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName())));
    }

    private void open(Intent intent) {
        // The context is the application context, not an Activity, so starting an activity from it
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        binding = activityPluginBinding;
        activity = activityPluginBinding.getActivity();
        activityPluginBinding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        // The null check keeps a detach that had no earlier attach from failing.
        if (binding != null) binding.removeRequestPermissionsResultListener(this);
        binding = null;
        activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change goes through the same detach and reattach path, so the permission
        // listener is registered again on the new binding.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }
}
