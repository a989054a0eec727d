// Stand-in for the Flutter embedding (the host program, not served): carries the Flutter side's
// method calls to the handler registered under a channel name, and the reply back.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** Delivers a call as the Flutter app would; with no handler on the channel it is not implemented. */
  public void send(String channel, MethodCall call, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) reply.notImplemented();
    else handler.onMethodCall(call, reply);
  }
}
