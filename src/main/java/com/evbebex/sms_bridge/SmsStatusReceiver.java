package com.evbebex.sms_bridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import org.json.JSONObject;

/**
 * Receives the SENT (the network accepted it) and DELIVERED (it reached the handset)
 * broadcasts for messages sent by the bridge, and queues their results for the next sync.
 *
 * Both carry the owner and message id in the intent; a broadcast for an owner other than
 * the one signed in now is ignored.
 */
public class SmsStatusReceiver extends BroadcastReceiver {

  static final String SENT = "sent";
  static final String DELIVERED = "delivered";

  @Override public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    String uid = intent.getStringExtra("uid");
    String msgId = intent.getStringExtra("msgId");
    if (uid == null || msgId == null) return;
    // A report for a message sent under a previous owner is dropped, not queued.
    if (!uid.equals(Bridge.prefs(context).getString("ownerUid", null))) return;

    // Every part of a multipart message reports under the same id, so the stored state
    // keeps a settled status from being overwritten.
    int result = getResultCode();
    String current = Bridge.prefs(context).getString("state_" + msgId, "");
    if (SENT.equals(action)) {
      // Any failed part marks the whole message failed. Later parts and the delivery report then
      // cannot change it.
      if (result != Activity.RESULT_OK) {
        if ("failed".equals(current)) return;
        Bridge.prefs(context).edit().putString("state_" + msgId, "failed").apply();
        finish(context, msgId, "failed", reason(result));
      } else if (intent.getBooleanExtra("last", true) && current.isEmpty()) {
        // The last part was accepted: the message counts as sent.
        finish(context, msgId, "sent", null);
      }
    } else {
      // The system adds the pdu to the delivery report. Without it, the status cannot be read.
      byte[] pdu = intent.getByteArrayExtra("pdu");
      if (pdu == null) return;
      SmsMessage m = SmsMessage.createFromPdu(pdu, intent.getStringExtra("format"));
      if (m == null) return;
      // A message already marked failed stays failed.
      if (m.getStatus() == Telephony.Sms.STATUS_COMPLETE && !"failed".equals(current)) {
        Bridge.prefs(context).edit().putString("state_" + msgId, "delivered").apply();
        finish(context, msgId, "delivered", null);
      }
    }
  }

  /** Queues a result for the server, with the SIM that carried it if known, and pulls the
   *  next sync forward. */
  static void finish(Context context, String id, String status, String detail) {
    try {
      JSONObject result = new JSONObject().put("id", id).put("status", status);
      if (detail != null) result.put("error", detail);

      // The SIM slot and carrier recorded when the message was sent.
      String via = Bridge.prefs(context).getString("via_" + id, "");
      // The limit of 2 keeps a carrier name containing '|' whole. For example, "1|A|B" gives slot
      // 1 and carrier "A|B".
      String[] parts = via.split("\\|", 2);
      if (parts.length == 2) {
        result.put("simSlot", Integer.parseInt(parts[0]));
        result.put("carrierName", parts[1]);
        // Removed after the first result, so a later delivered result for the same id carries no
        // SIM fields.
        Bridge.prefs(context).edit().remove("via_" + id).apply();
      }

      Bridge.add(context, "results", result);

      // Each poke replaces the pending sync, so results arriving close together share one report.
      SmsBridgeService.poke(3_000);
    } catch (Exception e) { Log.w("SaftSmsBridge", "result", e); }
  }

  private static String reason(int code) {
    switch (code) {
    case SmsManager.RESULT_ERROR_GENERIC_FAILURE: return "Network refused it. Check airtime or SMS bundle.";
    case SmsManager.RESULT_ERROR_RADIO_OFF: return "Radio is off (airplane mode?)";
    case SmsManager.RESULT_ERROR_NO_SERVICE: return "No network service";
    case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED: return "Phone's SMS limit reached";
    default: return "Not sent (code " + code + ")";
    }
  }
}
