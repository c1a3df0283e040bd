/*
 * Turns incoming push messages into local notifications and plays an alarm-class sound. A
 * "low_stock_alert" type takes its own path. Any other non-blank type other than "new_order" is
 * dropped, and the remaining messages are posted as order notifications. Both paths create the
 * channels, build an intent into MainActivity, post with a tag and id derived from the message,
 * and call playAlertSound. The static alertPlayer and audioFocusRequest are shared by every call,
 * so a new alert stops the previous sound and abandons the focus request it held.
 */
package com.example.ri_so;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import playback.PlaybackCompletionListener;
import playback.PlaybackErrorListener;

import java.util.ArrayList;
import java.util.Map;

import org.apache.tika.utils.PlatformCalls;

import platform.bridge.AudioFocusHandler;

import notification.ExpandedTextStyle;
import notification.NotificationBuilder;

/**
 * Receives FCM messages for new orders and low-stock alerts and shows them as
 * local notifications with an alert sound.
 */
public class RisoFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // Missing keys come back as null, so each read goes through trimOrEmpty or firstNonEmpty.
        Map<String, String> data = message.getData();
        String type = trimOrEmpty(data.get("type"));

        if ("low_stock_alert".equals(type)) {
            // The data title wins, then the notification block's title, then the fixed text; a
            // blank value counts as missing.
            String title = firstNonEmpty(
                data.get("title"),
                message.getNotification() != null ? message.getNotification().getTitle() : null,
                "Low Stock Alert"
            );
            String bodySource = data.get("body");
            String notificationBody = message.getNotification() != null ? message.getNotification().getBody() : null;
            String itemName = trimOrEmpty(data.get("inventory_item_name"));
            String remaining = trimOrEmpty(data.get("remaining_amount"));
            String reporter;
            if ("waiter".equalsIgnoreCase(trimOrEmpty(data.get("reported_by_role")))) {
                reporter = "Waiter noticed";
            } else {
                reporter = "Stock is low";
            }
            // The composed text is used only when both body fields are blank. With item "Milk",
            // remaining "2 L" and role "waiter", it reads "Waiter noticed Milk is low. Remaining:
            // 2 L."; with no remaining amount and another role, it reads "Stock is low Milk is
            // low."
            String body = firstNonEmpty(
                bodySource,
                notificationBody,
                itemName.isEmpty() ? "Tap to view stock room"
                    : remaining.isEmpty() ? reporter + " " + itemName + " is low."
                    : reporter + " " + itemName + " is low. Remaining: " + remaining + "."
            );

            NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Called on every message; creating channels that already exist again does not reset
            // user settings.
            createChannels(manager);

            String alertId = trimOrEmpty(data.get("alert_id"));
            String itemId = trimOrEmpty(data.get("inventory_item_id"));
            // Falls back from alert_id to inventory_item_id to the current time in milliseconds,
            // so the tag is never empty and each notification posts as "riso-low-stock-<tag>".
            String uniqueTag = !alertId.isEmpty() ? alertId : (!itemId.isEmpty() ? itemId : String.valueOf(System.currentTimeMillis()));

            // The type extra is "low_stock_alert", so MainActivity.extractNotificationData returns
            // an empty map for this tap and no event is sent to Dart.
            Intent openIntent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("type", "low_stock_alert")
                .putExtra("restaurant_id", data.get("restaurant_id") != null ? data.get("restaurant_id") : "")
                .putExtra("alert_id", alertId)
                .putExtra("inventory_item_id", itemId);

            // The same tag gives the same request code. FLAG_UPDATE_CURRENT then refreshes the
            // earlier PendingIntent's extras, and notify with the same tag and id replaces the
            // earlier notification.
            int requestCode = Math.abs(uniqueTag.hashCode());
            PendingIntent contentIntent = PendingIntent.getActivity(
                this, requestCode, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationBuilder builder = new NotificationBuilder(this, "riso_low_stock_alerts_v1");
            Notification notification = builder.notification;
            notification.icon = R.drawable.app_badge;
            builder.contentTitle = NotificationBuilder.prepareText(title);
            builder.contentText = NotificationBuilder.prepareText(body);
            ExpandedTextStyle style = new ExpandedTextStyle(0);
            style.bigText = NotificationBuilder.prepareText(body);
            style.bigContentTitle = NotificationBuilder.prepareText(title);
            builder.applyStyle(style);
            builder.contentIntent = contentIntent;
            builder.priority = Notification.PRIORITY_HIGH;
            builder.category = Notification.CATEGORY_STATUS;
            builder.visibility = Notification.VISIBILITY_PUBLIC;
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            // In milliseconds: no delay, vibrate 260, pause 100, vibrate 260. This is the same
            // pattern createChannels sets on the low-stock channel.
            notification.vibrate = new long[] {0, 260, 100, 260};
            builder.color = 0xFF141417;
            // A repost with the same tag and id does not alert again from the notification;
            // playAlertSound below runs regardless.
            builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);

            manager.notify(!uniqueTag.isEmpty()
                ? "riso-low-stock-" + uniqueTag : null, requestCode, builder.build());
            playAlertSound("low_stock_alert");
            return;
        }

        // After this check the type is either blank or "new_order".
        if (!type.isEmpty() && !"new_order".equals(type)) return;
        // Only a message with a blank type and a blank order_id returns here. A blank type with an
        // order_id is treated as an order, and type "new_order" posts even without an id.
        if (trimOrEmpty(data.get("order_id")).isEmpty() && !"new_order".equals(type)) return;

        String titleSource = data.get("title");
        String notificationTitle = message.getNotification() != null ? message.getNotification().getTitle() : null;
        String orderNumber = trimOrEmpty(data.get("order_number"));
        String fallbackTitle;
        // Order number "123" gives "New Order · ORD-123". "ord-5" already starts with the prefix
        // once uppercased, so the title uses "ORD-5". The case check applies only to the prefix
        // test, so "abc" gives "ORD-abc".
        if (orderNumber.isEmpty()) {
            fallbackTitle = "New Order";
        } else {
            String upper = orderNumber.toUpperCase();
            String prefixed = upper.startsWith("ORD-") ? upper : "ORD-" + orderNumber;
            fallbackTitle = "New Order \u00B7 " + prefixed;
        }
        String title = firstNonEmpty(titleSource, notificationTitle, fallbackTitle);

        String bodySource = data.get("body");
        String notificationBody = message.getNotification() != null ? message.getNotification().getBody() : null;
        // Non-blank fields are joined with a middle dot: "Dine-in", "T4" and "12.50" give "Dine-in
        // · T4 · 12.50". When all three are blank the text is "Tap to view order".
        ArrayList<String> parts = new ArrayList<>();
        String orderType = trimOrEmpty(data.get("order_type"));
        if (!orderType.isEmpty()) parts.add(orderType);
        String reference = trimOrEmpty(data.get("reference"));
        if (!reference.isEmpty()) parts.add(reference);
        String amount = trimOrEmpty(data.get("amount"));
        if (!amount.isEmpty()) parts.add(amount);
        String summary;
        if (parts.isEmpty()) {
            summary = "Tap to view order";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.size(); i++) {
                if (i > 0) sb.append(" \u00B7 ");
                sb.append(parts.get(i));
            }
            summary = sb.toString();
        }
        String fallbackBody = firstNonEmpty(bodySource, notificationBody, summary);

        NotificationManager manager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createChannels(manager);

        // Tapping the notification opens MainActivity with the order extras.
        Intent openIntent = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("type", "new_order")
            .putExtra("order_id", data.get("order_id") != null ? data.get("order_id") : "")
            .putExtra("restaurant_id", data.get("restaurant_id") != null ? data.get("restaurant_id") : "")
            .putExtra("order_number", data.get("order_number") != null ? data.get("order_number") : "")
            .putExtra("order_type", data.get("order_type") != null ? data.get("order_type") : "")
            .putExtra("reference", data.get("reference") != null ? data.get("reference") : "");

        // The code is the absolute hash of the trimmed order_id. Without an id it is the low 32
        // bits of the current time in milliseconds, so id-less orders get separate PendingIntents.
        String orderIdForCode = trimOrEmpty(data.get("order_id"));
        int requestCode = orderIdForCode.isEmpty() ? (int) System.currentTimeMillis() : Math.abs(orderIdForCode.hashCode());
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            requestCode,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The channel id must match the one createChannels registers for orders, or the
        // notification will not show on Android 8 and later.
        NotificationBuilder notificationBuilder = new NotificationBuilder(this, "riso_new_order_alerts_v7");
        Notification builderNotification = notificationBuilder.notification;
        builderNotification.icon = R.drawable.app_badge;
        notificationBuilder.contentTitle = NotificationBuilder.prepareText(title);
        notificationBuilder.contentText = NotificationBuilder.prepareText(fallbackBody);
        ExpandedTextStyle style = new ExpandedTextStyle(0);
        style.bigText = NotificationBuilder.prepareText(fallbackBody);
        style.bigContentTitle = NotificationBuilder.prepareText(title);
        notificationBuilder.applyStyle(style);
        notificationBuilder.contentIntent = contentIntent;
        // Orders are posted at a higher priority and in the alarm category; low-stock alerts use
        // PRIORITY_HIGH and the status category.
        notificationBuilder.priority = Notification.PRIORITY_MAX;
        notificationBuilder.category = Notification.CATEGORY_ALARM;
        notificationBuilder.visibility = Notification.VISIBILITY_PUBLIC;
        notificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        // This is the same pattern as the order channel's in createChannels, so devices that use
        // the channel setting and those that use the notification field vibrate alike.
        builderNotification.vibrate = new long[] {0, 350, 120, 350};
        notificationBuilder.color = 0xFF141417;
        // The alert sound itself is played by playAlertSound().
        notificationBuilder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, false);

        Notification notification = notificationBuilder.build();

        // Per-order tag so consecutive new orders each appear as distinct notifications instead of
        // replacing each other (same ID + same tag = replace).
        manager.notify(
            !orderIdForCode.isEmpty() ? "riso-order-" + orderIdForCode : null,
            !orderIdForCode.isEmpty() ? Math.abs(orderIdForCode.hashCode()) : requestCode,
            notification
        );

        // The name must match a raw resource; playAlertSound returns without sound if none exists.
        playAlertSound("riso_new_order");
    }

    /** Plays the named raw sound resource as an alarm, holding transient audio focus. */
    public final void playAlertSound(String soundResourceName) {
        // A failure while requesting focus is swallowed so that playback is still attempted.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A request still held by an alert that this one cuts off is abandoned first.
                if (audioFocusRequest != null) PlatformCalls.abandonAudioFocus(am, audioFocusRequest);
                PlatformCalls.requestAudioFocus(am, audioFocusRequest = PlatformCalls.withoutDelayedFocusGain(
                    PlatformCalls.transientFocusRequestBuilder()
                    .setAudioAttributes(
                        new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    ))
                    .setOnAudioFocusChangeListener(new AudioFocusHandler())
                    .build());
            } else {
                am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception ignored) {
        }

        MediaPlayer player = null;
        try {
            // getIdentifier returns 0 when no raw resource has that name, and the method then
            // returns without playing.
            int resId = getResources().getIdentifier(soundResourceName, "raw", getPackageName());
            if (resId == 0) return;
            AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
            if (afd == null) return;

            player = new MediaPlayer();
            player.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has returned.
            afd.close();
            player.setVolume(1.0f, 1.0f);
            player.setLooping(false);

            // Stop and release the previous player, if any.
            if (alertPlayer != null) {
                try {
                    alertPlayer.stop();
                } catch (Exception ignored) {
                }
                try {
                    alertPlayer.release();
                } catch (Exception ignored) {
                }
            }
            // The new player is stored before prepare, so the catch block can tell whether the
            // failing player is the one installed.
            alertPlayer = player;

            // Both listeners receive the service and the AudioManager.
            player.setOnCompletionListener(
                new PlaybackCompletionListener(this, am)
            );
            player.setOnErrorListener(
                new PlaybackErrorListener(this, am)
            );
            // prepare is synchronous, so start runs only after the data is ready; any failure in
            // either call falls into the catch below.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // On failure the new player is released and the static field is cleared only if it
            // still points to it. Focus is then abandoned, and on Android 8 and later the stored
            // request is dropped.
            try {
                if (player != null) player.release();
            } catch (Exception ignored) {
            }
            if (alertPlayer == player) alertPlayer = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (audioFocusRequest != null) {
                        PlatformCalls.abandonAudioFocus(am, audioFocusRequest);
                    }
                    audioFocusRequest = null;
                } else {
                    am.abandonAudioFocus(null);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Static, so the player and focus request are shared by every instance and call in the
     * process.
     */
    public static MediaPlayer alertPlayer;
    public static AudioFocusRequest audioFocusRequest;

    /**
     * Below Android 8 there are no channels, and the method returns. Both channels have no sound,
     * so the audible alert comes only from playAlertSound. Their vibration patterns match the ones
     * set on each notification.
     */
    public static void createChannels(NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = PlatformCalls.newOrderChannel();
        PlatformCalls.describeNewOrderChannel(channel);
        PlatformCalls.enableVibration(channel);
        channel.setVibrationPattern(new long[] {0, 350, 120, 350});
        channel.setSound(null, null);
        PlatformCalls.showOnLockScreen(channel);

        NotificationChannel lowStockChannel = PlatformCalls.lowStockChannel();
        PlatformCalls.describeLowStockChannel(lowStockChannel);
        PlatformCalls.enableVibration(lowStockChannel);
        lowStockChannel.setVibrationPattern(new long[] {0, 260, 100, 260});
        lowStockChannel.setSound(null, null);
        PlatformCalls.showOnLockScreen(lowStockChannel);

        manager.createNotificationChannel(channel);
        manager.createNotificationChannel(lowStockChannel);
    }

    /**
     * Turns null into "" and trims anything else.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the first non-blank of the two values, trimmed. The fallback is returned exactly as
     * passed: (" ", null, "X") gives "X".
     */
    public static String firstNonEmpty(String first, String second, String fallback) {
        String trimmed = trimOrEmpty(first);
        if (!trimmed.isEmpty()) return trimmed;
        trimmed = trimOrEmpty(second);
        if (!trimmed.isEmpty()) return trimmed;
        return fallback;
    }

}
