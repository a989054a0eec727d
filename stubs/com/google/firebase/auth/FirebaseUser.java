// Stand-in for Firebase Auth (a sign-in service; firebase-auth is not served): a signed-in user
// whose ID token is issued at sign-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
  private final String uid;
  private final String idToken = UUID.randomUUID().toString();

  FirebaseUser(String uid) { this.uid = uid; }

  public String getUid() { return uid; }

  public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    return Tasks.forResult(new GetTokenResult(idToken));
  }
}
