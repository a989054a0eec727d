package com.evbebex.sms_bridge;

import android.Manifest;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.Collections;
import java.util.List;

/** Picks the SIM that sends a job. */
final class SimSelectorHelper {

  /** The active SIM subscriptions; empty without READ_PHONE_STATE or without SIMs. */
  static List<SubscriptionInfo> active(Context context) {
    if (!Bridge.has(context, Manifest.permission.READ_PHONE_STATE)) return Collections.emptyList();
    List<SubscriptionInfo> all =
      context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
    return all == null ? Collections.emptyList() : all;
  }

  /**
   * The SIM in the job's slot when it is present; otherwise, for "default_sim" routing, the SIM in
   * the default slot. Null when none is found, so the default SmsManager sends.
   */
  static SubscriptionInfo resolve(Context context, String phone, Long simSlot, String routingMode,
      int defaultSimSlot) {
    List<SubscriptionInfo> sims = active(context);
    SubscriptionInfo chosen = simSlot == null ? null : inSlot(sims, simSlot.intValue());
    if (chosen == null && "default_sim".equals(routingMode)) chosen = inSlot(sims, defaultSimSlot);
    return chosen;
  }

  private static SubscriptionInfo inSlot(List<SubscriptionInfo> sims, int slot) {
    for (SubscriptionInfo info : sims) if (info.getSimSlotIndex() == slot) return info;
    return null;
  }
}
