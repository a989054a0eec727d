package com.evbebex.sms_bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the service's backstop alarm (ACTION_SYNC) and BOOT_COMPLETED. A running service syncs
 * now; otherwise the service is started again while the bridge is on.
 */
public class BootReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
    if (SmsBridgeService.ACTION_SYNC.equals(intent.getAction()) && SmsBridgeService.running) {
      SmsBridgeService.wake();
    } else if (Bridge.enabled(context)) {
      SmsBridgeService.start(context);
    }
  }
}
