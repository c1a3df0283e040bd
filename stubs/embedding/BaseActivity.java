// Stand-in for the Flutter engine's host activity: the engine itself can't run here.
package embedding;

import android.app.Activity;
import android.os.Bundle;

import channel.ChannelCallHandler;

import java.util.HashMap;
import java.util.Map;

import messaging.MessageHandler;

/**
 * Keeps the handlers the app registers, by channel name, so that a caller playing the Dart side
 * can reach them.
 */
public class BaseActivity extends Activity {
  public final Map<String, ChannelCallHandler> methodHandlers = new HashMap<>();
  public final Map<String, MessageHandler> messageHandlers = new HashMap<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureChannels();
  }

  /** The app registers its channel handlers here, once, on create. */
  public void configureChannels() {
  }

  public final void setMethodCallHandler(String channel, ChannelCallHandler handler) {
    methodHandlers.put(channel, handler);
  }

  public final void setMessageHandler(String channel, MessageHandler handler) {
    messageHandlers.put(channel, handler);
  }
}
