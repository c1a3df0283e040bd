// Stand-in for Firebase Messaging's push message: its data map and its notification part.
package A1;

import java.util.Map;

public final class J_2 {
  /** The notification part of a push message. */
  public static final class Notification {
    public final String a;
    public final String d;

    public Notification(String title, String body) {
      this.a = title;
      this.d = body;
    }
  }

  public final Map<String, String> data;
  public final Notification notification;

  public J_2(Map<String, String> data, Notification notification) {
    this.data = data;
    this.notification = notification;
  }

  public Map<String, String> a() {
    return data;
  }

  /** The notification part, or null when the message carries data only. */
  public Notification c() {
    return notification;
  }
}
