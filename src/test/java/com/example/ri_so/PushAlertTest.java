/*
 * Drives the push-message service under Robolectric and checks what each message leaves behind:
 * the notification posted under a tag and id built from the order or alert id, with its channel,
 * text, icon, flags and tap intent, plus the alert sound and its audio focus. Each test hands a
 * RemoteMessage straight to onMessageReceived, then reads the shadow NotificationManager, the
 * service's static alertPlayer and audioFocusRequest, and the shadow AudioManager. Playback runs
 * on ShadowMediaPlayer with a 200 ms media entry whose end or error fires only once the main
 * looper is idled past it, so every cleanup check comes after an idleFor.
 */
package com.example.ri_so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {
  RisoFirebaseMessagingService service;
  ShadowNotificationManager notifications;
  /**
   * The media entry every player gets for any source; a test may schedule an error on it before
   * sending a message, as the failure test does.
   */
  MediaInfo sound;

  @Before
  public void startService() {
    // alertPlayer and audioFocusRequest are static, so they are cleared here to keep one test's
    // player or focus from showing up in the next.
    RisoFirebaseMessagingService.alertPlayer = null;
    RisoFirebaseMessagingService.audioFocusRequest = null;
    // A 200 ms duration with no preparation delay; the provider returns this same object for every
    // source, so playback always has media to run.
    sound = new MediaInfo(200, 0);
    ShadowMediaPlayer.setMediaInfoProvider(source -> sound);
    service = Robolectric.setupService(RisoFirebaseMessagingService.class);
    notifications = shadowOf(service.getSystemService(NotificationManager.class));
  }

  /**
   * Reads one extra as a String; a missing key makes getCharSequence return null and the toString
   * call throws, which fails the test.
   */
  static String text(Notification notification, String key) {
    return notification.extras.getCharSequence(key).toString();
  }

  @Test
  public void newOrderPostsItsNotificationAndPlaysTheAlert() {
    service.onMessageReceived(new RemoteMessage(Map.of("type", "new_order", "order_id", "42", "order_number", "12",
        "order_type", "Dine-in", "reference", "T4", "amount", "12.50"), null));

    // The test finds the post by tag riso-order- plus the order id and by id Math.abs of that id's
    // hash, so order 42 is looked up with Math.abs("42".hashCode()).
    Notification posted = notifications.getNotification("riso-order-42", Math.abs("42".hashCode()));
    assertEquals("riso_new_order_alerts_v7", posted.getChannelId());
    // The title joins the label and the number with a middle dot, the number upper-cased behind
    // one ORD- prefix: 12 gives ORD-12.
    assertEquals("New Order \u00B7 ORD-12", text(posted, Notification.EXTRA_TITLE));
    // The body is order type, reference and amount, in that order, joined by the same dot.
    assertEquals("Dine-in \u00B7 T4 \u00B7 12.50", text(posted, Notification.EXTRA_TEXT));
    assertEquals(R.drawable.app_badge, posted.getSmallIcon().getResId());
    // The notification must clear itself once tapped.
    assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    // The intent saved in the PendingIntent is what a tap would start: MainActivity with the order
    // id and reference as extras.
    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("42", tap.getStringExtra("order_id"));
    assertEquals("T4", tap.getStringExtra("reference"));

    MediaPlayer player = RisoFirebaseMessagingService.alertPlayer;
    AudioFocusRequest focus = RisoFirebaseMessagingService.audioFocusRequest;
    // The alert plays at once, before any looper time passes, and holds a focus request while it
    // plays.
    assertTrue(player.isPlaying());
    assertNotNull(focus);
    // 300 ms passes the 200 ms clip, so its completion runs: the player ends in END, the static is
    // cleared and that same focus request is abandoned.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    assertNull(RisoFirebaseMessagingService.alertPlayer);
    assertSame(focus, shadowOf(service.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
  }

  @Test
  public void aSecondAlertAbandonsTheFocusOfTheOneItCutsOff() {
    // A message with only an order id still takes the order route; no looper time passes between
    // the two, so the second alert cuts off the first while it is still playing.
    service.onMessageReceived(new RemoteMessage(Map.of("order_id", "1"), null));
    AudioFocusRequest first = RisoFirebaseMessagingService.audioFocusRequest;
    service.onMessageReceived(new RemoteMessage(Map.of("order_id", "2"), null));
    // The cut-off player's focus must be given back, not only the newest one's.
    assertSame(first, shadowOf(service.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
  }

  @Test
  public void routingAndTextRules() {
    // Low stock keys its tag and id on alert_id, and the reporter's role is trimmed before it goes
    // into the text.
    service.onMessageReceived(new RemoteMessage(Map.of("type", "low_stock_alert", "inventory_item_name", "Rice",
        "remaining_amount", "2 kg", "reported_by_role", " Waiter ", "alert_id", "a7"), null));
    Notification lowStock = notifications.getNotification("riso-low-stock-a7", Math.abs("a7".hashCode()));
    assertEquals("riso_low_stock_alerts_v1", lowStock.getChannelId());
    assertEquals("Low Stock Alert", text(lowStock, Notification.EXTRA_TITLE));
    assertEquals("Waiter noticed Rice is low. Remaining: 2 kg.", text(lowStock, Notification.EXTRA_TEXT));
    // Low stock alerts play the sound too.
    assertNotNull(RisoFirebaseMessagingService.alertPlayer);

    // The notification part's title wins over the built one; "ord-" numbers keep one prefix.
    service.onMessageReceived(new RemoteMessage(Map.of("order_id", "7", "order_number", "ord-7"), new RemoteMessage.Notification(" Table 3 ", null)));
    // With no order type, reference or amount in the data and a null body, the text falls back to
    // the tap hint.
    Notification order = notifications.getNotification("riso-order-7", Math.abs("7".hashCode()));
    assertEquals("Table 3", text(order, Notification.EXTRA_TITLE));
    assertEquals("Tap to view order", text(order, Notification.EXTRA_TEXT));
    service.onMessageReceived(new RemoteMessage(Map.of("order_id", "8", "order_number", "ord-8"), null));
    assertEquals("New Order \u00B7 ORD-8",
        text(notifications.getNotification("riso-order-8", Math.abs("8".hashCode())), Notification.EXTRA_TITLE));

    // An unknown type and a blank type with no order id post nothing, so the count stays at the
    // three notifications above.
    service.onMessageReceived(new RemoteMessage(Map.of("type", "promo", "order_id", "9"), null));
    service.onMessageReceived(new RemoteMessage(Map.of("type", " ", "order_number", "10"), null));
    assertEquals(3, notifications.getAllNotifications().size());

    // Both channels are silent with vibration on, so the audible alert comes only from
    // alertPlayer, not from the channel.
    for (NotificationChannel channel : notifications.getNotificationChannels()) {
      assertNull(channel.getSound());
      assertTrue(channel.shouldVibrate());
    }
    // One channel per route, new orders and low stock, however many messages went through.
    assertEquals(2, notifications.getNotificationChannels().size());
  }

  @Test
  public void aFailedAlertReleasesItsPlayerAndFocus() {
    // The error lands at 50 ms, before the 200 ms clip would finish.
    sound.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    service.onMessageReceived(new RemoteMessage(Map.of("order_id", "5"), null));
    MediaPlayer player = RisoFirebaseMessagingService.alertPlayer;

    // 100 ms passes the error but not the clip's end, so the cleanup seen here comes from the
    // error path.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    assertNull(RisoFirebaseMessagingService.alertPlayer);
    // The error path clears the static focus request as well as the player.
    assertNull(RisoFirebaseMessagingService.audioFocusRequest);
  }
}
