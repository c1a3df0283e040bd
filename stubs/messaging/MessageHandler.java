// Stand-in for the Flutter engine's binary-messenger message handler.
package messaging;

import reply.ReplyCallback;

public interface MessageHandler {
  void onMessage(Object message, ReplyCallback reply);
}
