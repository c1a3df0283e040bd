/*
 * A test double for the Dart side of a call. call and send look up a handler registered in
 * MainActivity, pass it a ChannelCall or a raw message, and hand this object in as the result.
 * Whichever of success, error, notImplemented or reply the handler calls is recorded in the public
 * fields for assertions.
 */
package com.example.ri_so;

import channel.ChannelCall;
import channel.MethodResult;

import reply.ReplyCallback;

/** Plays the Dart side's end of one call: keeps the answer it gets. */
public final class Answer implements MethodResult, ReplyCallback {
  /**
   * Set on every answer path, so false means the handler never replied.
   */
  public boolean answered;
  /**
   * Holds the success result, or the error message when error was called.
   */
  public Object value;
  public String errorCode;
  public boolean notImplemented;

  /** Calls a method on one of the activity's method channels, as the Dart side would. */
  public static Answer call(MainActivity activity, String channel, String method, Object arguments) {
    Answer answer = new Answer();
    // The channel must be registered; otherwise get returns null and this line throws.
    activity.methodHandlers.get(channel).onMethodCall(new ChannelCall(method, arguments), answer);
    return answer;
  }

  /** Sends a message to one of the in-app-link calls, as the Dart side would. */
  public static Answer send(MainActivity activity, String urlLauncherCall, Object message) {
    Answer answer = new Answer();
    // Handlers are keyed by this prefix plus the call name, such as supportsCustomTabs.
    activity.messageHandlers.get("dev.flutter.pigeon.url_launcher_android.UrlLauncherApi." + urlLauncherCall)
        .onMessage(message, answer);
    return answer;
  }

  @Override
  public void success(Object result) {
    answered = true;
    value = result;
  }

  @Override
  public void error(String code, String message, Object details) {
    answered = true;
    errorCode = code;
    // details is dropped; only the code and the message are kept.
    value = message;
  }

  @Override
  public void notImplemented() {
    answered = true;
    notImplemented = true;
  }

  /**
   * Message replies are stored the same way as method results.
   */
  @Override
  public void reply(Object reply) {
    success(reply);
  }

  @Override
  public String toString() {
    if (!answered) return "(no answer yet)";
    if (notImplemented) return "notImplemented";
    // Gives readable text for assertion messages: the error code with its message, or the plain
    // value.
    return errorCode != null ? "error " + errorCode + ": " + value : String.valueOf(value);
  }
}
