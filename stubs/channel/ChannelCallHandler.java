// Stand-in for the Flutter engine's method call handler.
package channel;

public interface ChannelCallHandler {
  void onMethodCall(ChannelCall call, MethodResult result);
}
