// Stand-in for the Flutter engine's method result: the answer to one channel call.
package channel;

public interface MethodResult {
  void success(Object result);

  void error(String errorCode, String errorMessage, Object errorDetails);

  void notImplemented();
}
