/*
 * Wraps single platform and JDK calls in static methods, so callers make each call through one
 * place. The calls cover notification channel setup for new-order and low-stock alerts, audio
 * focus for alert sounds, receiver registration, and file and process helpers. The class is
 * abstract and holds no state; each method passes its arguments straight to the wrapped call.
 * Channel setters only matter before the channel is registered, and abandonAudioFocus must get the
 * same request that was given to requestAudioFocus.
 */
package org.apache.tika.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.example.ri_so.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.concurrent.TimeUnit;

import app.channel.AppBroadcastReceiver;

/** Holds direct calls to platform and JDK APIs. */
public abstract class PlatformCalls {

    public static NotificationChannel newOrderChannel() {
        // Importance 4 is IMPORTANCE_HIGH. The app cannot change a channel's importance once the
        // channel exists, so a changed setting needs a new channel id.
        return new NotificationChannel("riso_new_order_alerts_v7", "New Order Alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Transient gain asks for focus only for a short sound.
     */
    public static AudioFocusRequest.Builder transientFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * With delayed gain refused, a request is either granted or failed at once; it is never
     * granted later.
     */
    public static AudioFocusRequest.Builder withoutDelayedFocusGain(AudioFocusRequest.Builder builder) {
        return builder.setAcceptsDelayedFocusGain(false);
    }

    public static Path createStreamStoreTempFile(FileAttribute[] attributes) throws IOException {
        // The file is created in the default temporary directory and is not deleted here.
        return Files.createTempFile("TIKA_streamstore_", ".tmp", attributes);
    }

    /**
     * The description is the text the system settings show for this channel.
     */
    public static void describeNewOrderChannel(NotificationChannel channel) {
        channel.setDescription("Immediate alerts for newly placed customer orders.");
    }

    /**
     * Needs API 26. The same request object must later be passed to abandonAudioFocus.
     */
    public static void requestAudioFocus(AudioManager manager, AudioFocusRequest request) {
        manager.requestAudioFocus(request);
    }

    public static void registerNotExportedReceiver(MainActivity activity, AppBroadcastReceiver receiver, IntentFilter filter) {
        // Flag 4 is RECEIVER_NOT_EXPORTED, so only this app's own broadcasts reach the receiver.
        // This overload needs API 33.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The process's standard output is written to the file, replacing its content.
     */
    public static void redirectOutput(ProcessBuilder builder, File f) {
        builder.redirectOutput(f);
    }

    /**
     * Missing parent directories are created too, and a directory that already exists at the path
     * is not an error.
     */
    public static void createDirectories(Path path, FileAttribute[] attributes) throws IOException {
        Files.createDirectories(path, attributes);
    }

    public static boolean waitHalfSecond(Process exec) throws InterruptedException {
        // Returns false if the process is still running after 500 ms. The process is not stopped.
        return exec.waitFor(500L, TimeUnit.MILLISECONDS);
    }

    /**
     * Gives true when the process ended within timeoutMs; a process that is still running is left
     * running.
     */
    public static boolean waitFor(Process exec, long timeoutMs) throws InterruptedException {
        return exec.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * A separate channel id gives low-stock alerts their own user settings, apart from new-order
     * alerts.
     */
    public static NotificationChannel lowStockChannel() {
        return new NotificationChannel("riso_low_stock_alerts_v1", "Low Stock Alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Like the other channel settings, this takes effect only if set before the channel is created
     * with NotificationManager.
     */
    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void abandonAudioFocus(AudioManager manager, AudioFocusRequest request) {
        // Pass the same request object that was given to requestAudioFocus, or the focus is not released.
        manager.abandonAudioFocusRequest(request);
    }

    public static void showOnLockScreen(NotificationChannel channel) {
        // 1 is VISIBILITY_PUBLIC, so full content shows on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void describeLowStockChannel(NotificationChannel channel) {
        channel.setDescription("Alerts when restaurant stock items are reported or detected as low.");
    }
}
