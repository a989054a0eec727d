// Stand-in for Firebase Auth (a sign-in service; firebase-auth is not served): one current user,
// signed in and out by the host app, and the listeners told of each change.
package com.google.firebase.auth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();
  private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
  private FirebaseUser currentUser;

  public static FirebaseAuth getInstance() { return INSTANCE; }

  public FirebaseUser getCurrentUser() { return currentUser; }

  public void addAuthStateListener(AuthStateListener listener) { listeners.add(listener); }

  public void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }

  /** The host app's sign-in: the user with this uid becomes the current one. */
  public void signIn(String uid) {
    currentUser = new FirebaseUser(uid);
    changed();
  }

  public void signOut() {
    currentUser = null;
    changed();
  }

  private void changed() {
    for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this);
  }

  public interface AuthStateListener {
    void onAuthStateChanged(FirebaseAuth auth);
  }
}
