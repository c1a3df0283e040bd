/*
 * Robolectric tests that drive MainActivity's method channels and intents through Answer, as the
 * Dart side would. They check that each channel reaches its handler and that an order notification
 * tap is trimmed and handed over once at launch. They also check that later order taps arrive as
 * events while other alert types do not.
 */
package com.example.ri_so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String NOTIFICATIONS = "com.example.ri_so/notifications";

  static Intent orderTap(String orderId) {
    // The values carry spaces so the tests can see that type, order id and reference come back
    // trimmed.
    return new Intent()
        .putExtra("type", " new_order ")
        .putExtra("order_id", orderId)
        .putExtra("restaurant_id", "r1")
        .putExtra("order_number", "12")
        .putExtra("order_type", "Dine-in")
        .putExtra("reference", " T4 ");
  }

  @Test
  public void startJoinsEachChannelToItsHandler() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    // Without a tap in the launch intent, the answer is an empty map.
    assertEquals(Map.of(), Answer.call(activity, NOTIFICATIONS, "getInitialNotificationTap", null).value);
    assertTrue(Answer.call(activity, "com.example.ri_so/order_alerts", "readOrderAlertSettings", null).value
        instanceof Map);
    // No USB printer exists under Robolectric, so detection answers with an error code.
    assertEquals("USB_PRINTER_NOT_FOUND",
        Answer.call(activity, "com.example.ri_so/usb_printer", "detectPrinter", null).errorCode);
    // The url_launcher reply is a one-item list holding false, since no custom-tabs service is
    // installed.
    assertEquals(List.of(false), Answer.send(activity, "supportsCustomTabs", null).value);
    // The event sink is bound to the notifications channel name.
    assertEquals(NOTIFICATIONS, activity.eventSink.channel);
  }

  @Test
  public void notificationTapsReachTheDartSide() {
    MainActivity activity =
        Robolectric.buildActivity(MainActivity.class, orderTap(" 42 ")).setup().get();

    // Launch tap: every field comes back trimmed, type and order id included.
    assertEquals(
        Map.of("type", "new_order", "order_id", "42", "restaurant_id", "r1", "order_number", "12",
            "order_type", "Dine-in", "reference", "T4"),
        Answer.call(activity, NOTIFICATIONS, "getInitialNotificationTap", null).value);
    // The initial tap is handed over only once; a second read is still answered, but with null.
    Answer again = Answer.call(activity, NOTIFICATIONS, "getInitialNotificationTap", null);
    assertTrue(again.answered);
    assertNull(again.value);

    // Only the order tap becomes a notificationTap event; the low_stock_alert intent sends
    // nothing.
    activity.onNewIntent(orderTap("43"));
    activity.onNewIntent(new Intent().putExtra("type", "low_stock_alert").putExtra("order_id", "44"));
    assertEquals(1, activity.eventSink.sent.size());
    assertEquals("notificationTap", activity.eventSink.sent.get(0).method);
    assertEquals("43", activity.eventSink.sent.get(0).argument("order_id"));

    // A method the handler does not know is answered with notImplemented.
    assertTrue(Answer.call(activity, NOTIFICATIONS, "somethingElse", null).notImplemented);
  }

  @Test
  public void aLaunchThatIsNoOrderTapAnswersAnEmptyMap() {
    Intent lowStock = new Intent().putExtra("type", "low_stock_alert").putExtra("alert_id", "a1");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, lowStock).setup().get();

    // A launch whose type is not an order tap gives an empty map, not null.
    assertEquals(Map.of(), Answer.call(activity, NOTIFICATIONS, "getInitialNotificationTap", null).value);
  }
}
