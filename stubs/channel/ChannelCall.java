// Stand-in for the Flutter engine's method call: a method name and its arguments.
package channel;

import java.util.Map;

public final class ChannelCall {
  public final String method;
  public final Object arguments;

  public ChannelCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The named argument when the arguments are a Map, else null. */
  public Object argument(String key) {
    // Lists give null here; Flutter's MethodCall.argument throws ClassCastException.
    return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
  }
}
