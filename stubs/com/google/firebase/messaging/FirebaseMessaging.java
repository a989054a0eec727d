// Stand-in for FirebaseMessaging: its token comes from Google's push service, which no machine here
// reaches, so this install gets a token of its own.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private final String token = UUID.randomUUID().toString();

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  public Task<String> getToken() { return Tasks.forResult(token); }
}
