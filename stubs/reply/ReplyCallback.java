// Stand-in for the Flutter engine's reply to one channel message.
package reply;

public interface ReplyCallback {
  void reply(Object reply);
}
