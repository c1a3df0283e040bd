// Stand-in for Firebase Messaging's push message: its data map and its notification part.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
  /** The notification part of a push message. */
  public static final class Notification {
    private final String title;
    private final String body;

    public Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }

  private final Map<String, String> data;
  private final Notification notification;

  /**
   * Firebase makes RemoteMessage from a Bundle; its Builder cannot set a notification part.
   */
  public RemoteMessage(Map<String, String> data, Notification notification) {
    this.data = data;
    this.notification = notification;
  }

  public Map<String, String> getData() {
    return data;
  }

  /** The notification part, or null when the message carries data only. */
  public Notification getNotification() {
    return notification;
  }
}
