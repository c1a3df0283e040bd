/*
 * Receives broadcasts for one of two activities, with mode choosing which. Mode 0 finishes the web
 * view activity when the "close action" broadcast arrives. Any other mode treats the activity as
 * the main activity and answers its pending USB permission request. It reads the device and the
 * grant flag from the intent, then takes and clears the activity's stored callback, action and
 * print data. It then runs the device query or the print and reports success or an error code
 * through that callback. The activity must set those pending fields before the permission
 * broadcast arrives, or the broadcast is ignored.
 */
package app.channel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import com.example.ri_so.MainActivity;

import io.flutter.plugins.urllauncher.WebViewActivity;

import compat.IntentExtras;
import channel.MethodResult;

public final class AppBroadcastReceiver extends BroadcastReceiver {
    /**
     * 0 selects web view closing and any other value selects USB permission handling; the activity
     * passed in must match, because each branch casts it to a different class.
     */
    public final int mode;
    public final Activity activity;

    public AppBroadcastReceiver(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                // Broadcasts with any other action are ignored in this mode.
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) activity).finish();
                }
                return;
            default: {
                MainActivity mainActivity = (MainActivity) activity;
                // Only the permission action is handled; any other action falls through to the
                // return with no effect.
                if ("com.example.ri_so.USB_PERMISSION".equals(intent.getAction())) {
                    UsbDevice device;
                    // On API 33 and above the device is read through the compat helper; older
                    // releases use the untyped getParcelableExtra with the key "device".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = IntentExtras.getDeviceExtra(intent);
                    } else {
                        device = intent.getParcelableExtra("device");
                    }
                    // A missing extra defaults to false, which counts as a denial.
                    boolean granted = intent.getBooleanExtra("permission", false);
                    // Take the pending request and clear it before answering.
                    MethodResult result = mainActivity.permissionCallback;
                    String action = mainActivity.pendingAction;
                    byte[] bytes = mainActivity.pendingData;
                    // Because the fields are cleared here, a later broadcast for the same request
                    // finds a null callback and does nothing.
                    mainActivity.permissionCallback = null;
                    mainActivity.pendingData = null;
                    mainActivity.pendingAction = null;
                    // With no pending callback the broadcast is dropped without any reply.
                    if (result != null) {
                        // A grant alone is not enough: a null device also yields
                        // USB_PERMISSION_DENIED.
                        if (granted && device != null) {
                            try {
                                if ("detectPrinter".equals(action)) {
                                    result.success(mainActivity.deviceInfo(device));
                                } else if ("writeBytes".equals(action)) {
                                    // Null or zero-length data is reported as USB_EMPTY_BYTES and
                                    // never reaches the printer.
                                    if (bytes != null && bytes.length != 0) {
                                        mainActivity.printBytes(device, bytes);
                                        result.success(Boolean.TRUE);
                                    } else {
                                        result.error("USB_EMPTY_BYTES", "No print data was provided.", null);
                                    }
                                } else {
                                    // Any other pending action, including a null one, is answered
                                    // with notImplemented.
                                    result.notImplemented();
                                }
                            } catch (Exception e) {
                                // An exception from the query or the print becomes
                                // USB_PRINT_FAILED, using the exception's message or the generic
                                // text when the message is null.
                                result.error("USB_PRINT_FAILED",
                                        e.getMessage() != null ? e.getMessage() : "USB printer operation failed.",
                                        null);
                            }
                        } else {
                            result.error("USB_PERMISSION_DENIED",
                                    "USB printer permission was denied. Unplug and reconnect the printer, then try again.",
                                    null);
                        }
                    }
                }
                return;
            }
        }
    }
}
