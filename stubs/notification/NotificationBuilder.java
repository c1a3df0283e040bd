// Stand-in for AndroidX's notification builder: it hands on to android.app.Notification.Builder.
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationBuilder {
  public final Context context;
  public final String channelId;
  /** Holds the icon, vibration and flags the app sets. */
  public final Notification notification = new Notification();
  public CharSequence contentTitle;
  public CharSequence contentText;
  public PendingIntent contentIntent;
  public int priority;
  public String category;
  public int visibility;
  public int color;
  public ExpandedTextStyle style;

  public NotificationBuilder(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
  }

  /** Cuts text to 5120 characters. */
  public static CharSequence prepareText(CharSequence text) {
    return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
  }

  public void applyStyle(ExpandedTextStyle style) {
    this.style = style;
  }

  public void setFlag(int mask, boolean value) {
    if (value) {
      notification.flags |= mask;
    } else {
      notification.flags &= ~mask;
    }
  }

  public Notification build() {
    // Only icon, vibrate and flags carry over from notification here; AndroidX's builder also
    // carries fields such as sound and when.
    Notification.Builder builder = new Notification.Builder(context, channelId)
        .setSmallIcon(notification.icon)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setContentIntent(contentIntent)
        .setPriority(priority)
        .setCategory(category)
        .setVisibility(visibility)
        .setColor(color)
        .setVibrate(notification.vibrate);
    if (style != null) {
      builder.setStyle(new Notification.BigTextStyle()
          .bigText(style.bigText)
          .setBigContentTitle(style.bigContentTitle));
    }
    Notification built = builder.build();
    built.flags |= notification.flags;
    return built;
  }
}
