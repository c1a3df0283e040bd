/*
 * Runs the app's main activity under Robolectric as a start-up demo: it calls each native channel
 * the Dart side uses, sends one new-order push to the messaging service, then hands that
 * notification's tap intent back to the activity. Every answer is printed to standard output and
 * nothing is asserted.
 */
package com.example.ri_so;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (see README): launches MainActivity under Robolectric as Android would, plays the Dart
 * side and one push message, and prints what comes back. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  static void print(String call, Object answer) {
    System.out.println(call + " -> " + answer);
  }

  @Test
  public void run() {
    // setup() runs create, start and resume, so the activity has registered its channel handlers
    // before Answer calls them.
    ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = launched.get();

    print("notifications.getInitialNotificationTap",
        Answer.call(activity, "com.example.ri_so/notifications", "getInitialNotificationTap", null));
    print("order_alerts.readOrderAlertSettings",
        Answer.call(activity, "com.example.ri_so/order_alerts", "readOrderAlertSettings", null));
    print("usb_printer.detectPrinter",
        Answer.call(activity, "com.example.ri_so/usb_printer", "detectPrinter", null));
    // The url launcher messages go through Answer.send with a message name and a list of
    // arguments, not a channel and method.
    print("UrlLauncherApi.canLaunchUrl",
        Answer.send(activity, "canLaunchUrl", new ArrayList<>(List.of("https://example.com"))));
    print("UrlLauncherApi.supportsCustomTabs", Answer.send(activity, "supportsCustomTabs", null));

    // ShadowMediaPlayer needs media info for a source to play it, so every source gets a 200 ms
    // entry before the alert is triggered.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    RisoFirebaseMessagingService service = Robolectric.setupService(RisoFirebaseMessagingService.class);
    service.onMessageReceived(new RemoteMessage(Map.of("type", "new_order", "order_id", "42", "order_number", "12",
        "order_type", "Dine-in", "reference", "T4", "amount", "12.50"), null));
    // Only one message was sent, so the first notification is the new-order one.
    Notification posted = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    print("push new_order", "notification on " + posted.getChannelId() + ": "
        + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
        + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
        + (RisoFirebaseMessagingService.alertPlayer.isPlaying() ? " (alert sound playing)" : ""));

    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    // newIntent delivers the tap intent to the running activity; the first call recorded on its
    // eventSink is what the Dart side would receive.
    launched.newIntent(tap);
    print("tap on it, Dart side got", activity.eventSink.sent.get(0).method + " " + activity.eventSink.sent.get(0).arguments);
  }
}
