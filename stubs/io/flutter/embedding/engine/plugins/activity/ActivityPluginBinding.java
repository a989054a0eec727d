// Stand-in for the Flutter embedding (the host program, not served): the activity a plugin is
// attached to, and the permission results the engine passes on from it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.RequestPermissionsResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) { this.activity = activity; }

  public Activity getActivity() { return activity; }

  public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    listeners.add(listener);
  }

  public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    listeners.remove(listener);
  }

  /** The engine's part: the activity's permission result goes to each listener until one takes it. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    for (PluginRegistry.RequestPermissionsResultListener l : new ArrayList<>(listeners))
      if (l.onRequestPermissionsResult(requestCode, permissions, grantResults)) return true;
    return false;
  }
}
