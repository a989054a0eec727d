// Stand-in for the Flutter embedding (the host program, not served): a decoded channel call.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The named argument of a map of arguments; null when there are none. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
  }
}
