// Stand-in for the Dart side's end of a Flutter method channel: it keeps what was sent to it.
package bridge;

import channel.ChannelCall;
import channel.MethodResult;

import java.util.ArrayList;
import java.util.List;

public final class EventSink {
  public final String channel;
  public final List<ChannelCall> sent = new ArrayList<>();

  public EventSink(String channel) {
    this.channel = channel;
  }

  /**
   * Never calls callback; Flutter's channel passes it Dart's reply.
   */
  public void send(String method, Object arguments, MethodResult callback) {
    sent.add(new ChannelCall(method, arguments));
  }
}
