/*
 * Answers platform channel calls for the main activity, with kind choosing one of three method
 * sets. Kind 0 serves the notification tap that launched the activity, kind 1 reports and opens
 * the device's background data settings, and any other kind drives a USB printer. Each branch
 * replies through result once, or hands result to the activity's USB permission request; unknown
 * method names get notImplemented. State lives on the activity: the one-shot tap flag, the launch
 * intent and the USB helpers.
 */
package platform.bridge;

import channel.MethodResult;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;

import channel.ChannelCall;
import channel.ChannelCallHandler;

import com.example.ri_so.MainActivity;

import java.util.HashMap;
import java.util.List;

public final class PlatformMethodHandler implements ChannelCallHandler {
    /**
     * 0 and 1 select the notification and settings handlers; every other value selects the printer
     * handler.
     */
    public final int kind;
    public final MainActivity activity;

    public PlatformMethodHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(ChannelCall call, final MethodResult result) {
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                String method = call.method;
                if ("getInitialNotificationTap".equals(method)) {
                    // The flag makes the launch tap one-shot: the first call returns the intent's
                    // data, and any later call returns null.
                    if (mainActivity.initialTapDelivered) {
                        result.success(null);
                        return;
                    }
                    // The flag is set before the data is read, so a failure inside
                    // extractNotificationData still counts as delivered.
                    mainActivity.initialTapDelivered = true;
                    HashMap<String, Object> map = MainActivity.extractNotificationData(mainActivity.getIntent());
                    result.success(map);
                    return;
                }
                result.notImplemented();
                return;
            }
            case 1: {
                String method = call.method;
                if ("readOrderAlertSettings".equals(method)) {
                    HashMap hashMap = new HashMap<>();
                    hashMap.put("nativeAvailable", Boolean.TRUE);

                    // Stays null when the power service is missing or the check throws, and the
                    // map then reports it as unknown.
                    Boolean ignoringBatteryOptimizations = null;
                    try {
                        PowerManager powerManager = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
                        ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(mainActivity.getPackageName());
                    }
                    catch (Exception ignored) {}

                    hashMap.put("batteryUnrestricted", ignoringBatteryOptimizations);

                    Boolean backgroundAllowed = null;
                    Boolean unrestrictedAllowed = null;
                    String networkPolicyStatus = "Unknown";

                    try {
                        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // The three known statuses map to tri-state values: disabled means Data
                        // Saver is off, whitelisted means it is on with this app exempt, enabled
                        // means it restricts this app.
                        int status = connectivityManager.getRestrictBackgroundStatus();

                        if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
                            // Important: when Data Saver is OFF, Android does not provide the separate
                            // per-app "Unrestricted Data Usage" value here. Keep it as unknown and let
                            // the UI show the manual settings message instead of falsely saying denied.
                            backgroundAllowed = Boolean.TRUE;
                            unrestrictedAllowed = null;
                            networkPolicyStatus = "Data Saver is off. Background Data is allowed. Android does not expose the separate per-app Unrestricted Data switch when Data Saver is off.";
                        }
                        else if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) {
                            backgroundAllowed = Boolean.TRUE;
                            unrestrictedAllowed = Boolean.TRUE;
                            networkPolicyStatus = "Data Saver is on, but RiSo is allowed unrestricted background data.";
                        }
                        else if (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                            backgroundAllowed = Boolean.FALSE;
                            unrestrictedAllowed = Boolean.FALSE;
                            networkPolicyStatus = "Data Saver is restricting RiSo background data. Allow Unrestricted Data usage.";
                        }
                        else {
                            // An unrecognised status code leaves both flags null; the background
                            // text then falls to the could-not-read message and the unrestricted
                            // text to the not-exposed one.
                            networkPolicyStatus = "Could not read Android Data Saver restriction status.";
                        }
                    }
                    catch (Exception e) {
                        // A thrown exception also leaves both flags null; a null message is
                        // replaced so the text never shows the word null.
                        networkPolicyStatus = "Could not read Android background data status: " + (e.getMessage() != null ? e.getMessage() : "Unknown error") + ".";
                    }

                    hashMap.put("backgroundDataAllowed", backgroundAllowed);

                    // Each flag is tri-state: TRUE and FALSE pick matching messages and null picks
                    // the unknown one, so Boolean.TRUE.equals is used, since unboxing would throw
                    // on null.
                    if (Boolean.TRUE.equals(backgroundAllowed)) {
                        hashMap.put("backgroundDataStatus", "Background Data is enabled for RiSo.");
                    }
                    else {
                        if (Boolean.FALSE.equals(backgroundAllowed)) {
                            hashMap.put("backgroundDataStatus", "Background Data is disabled or restricted for RiSo. Turn it on in Mobile data & Wi-Fi / Data usage settings.");
                        }
                        else {
                            hashMap.put("backgroundDataStatus", "Could not read Background Data status. Check it manually in Mobile data & Wi-Fi / Data usage settings.");
                        }
                    }

                    hashMap.put("unrestrictedDataAllowed", unrestrictedAllowed);

                    if (Boolean.TRUE.equals(unrestrictedAllowed)) {
                        hashMap.put("unrestrictedDataStatus", "Unrestricted Data is enabled for RiSo, or Data Saver allows RiSo in the background.");
                    }
                    else {
                        if (Boolean.FALSE.equals(unrestrictedAllowed)) {
                            hashMap.put("unrestrictedDataStatus", "Unrestricted Data is disabled or Data Saver is restricting RiSo. Turn it on so new-order alerts can arrive when the app is closed.");
                        }
                        else {
                            hashMap.put("unrestrictedDataStatus", "Android/this phone does not expose the per-app Unrestricted Data switch. Please open Mobile data & Wi-Fi / Data usage settings and make sure Background Data and Unrestricted Data are both enabled.");
                        }
                    }

                    // The computed Data Saver text goes under dataSaverStatus, while
                    // networkPolicyStatus carries a fixed note instead of that variable.
                    hashMap.put("dataSaverStatus", networkPolicyStatus);
                    hashMap.put("networkPolicyStatus", "Skipped hidden NetworkPolicyManager check because Android blocks it on this device/target SDK.");

                    // Auto-start settings are phone-specific and cannot be read by apps, so the status stays unknown.
                    hashMap.put("autoStartAllowed", null);
                    hashMap.put("autoStartStatus", "Phone-specific setting. Android does not expose auto-start / secondary launch status to apps.");

                    result.success(hashMap);
                }
                else {
                    if ("openOrderAlertDataSettings".equals(method)) {
                        boolean opened = false;
                        try {
                            // The first attempt opens the per-app background data exemption
                            // screen; if starting it throws, for example because no activity
                            // handles that action, the app details screen is tried next.
                            final String settings = "android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS";
                            Uri packageUri = Uri.parse("package:" + mainActivity.getPackageName());
                            Intent intent = new Intent(settings, packageUri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mainActivity.startActivity(intent);
                            opened = true;
                        }
                        catch (Exception e) {
                            try {
                                String detailsAction = "android.settings.APPLICATION_DETAILS_SETTINGS";
                                Uri detailsUri = Uri.parse("package:" + mainActivity.getPackageName());
                                Intent detailsIntent = new Intent(detailsAction, detailsUri);
                                detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainActivity.startActivity(detailsIntent);
                                opened = true;
                            }
                            catch (Exception ex) {
                                opened = false;
                            }
                        }
                        // The reply is true if either screen was started and false if both
                        // attempts threw; no error is ever sent for this method.
                        result.success(opened);
                    }
                    else {
                        result.notImplemented();
                    }
                }
                return;
            }
            default: {
                String method = call.method;
                if ("detectPrinter".equals(method)) {
                    try {
                        // Detection passes an empty name to findDevice, the same call writeBytes
                        // makes when neither name argument is given.
                        UsbDevice device = mainActivity.findDevice("");
                        if (device == null) {
                            result.error("USB_PRINTER_NOT_FOUND", "No USB/OTG ESC/POS printer was found. Check OTG support, cable, printer power, and USB connection.", null);
                            return;
                        }
                        UsbManager usbManager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
                        if (usbManager.hasPermission(device)) {
                            HashMap<String, Object> info = mainActivity.deviceInfo(device);
                            result.success(info);
                        }
                        else {
                            // Without permission the pending result goes to requestUsbPermission
                            // with the method name and no bytes, and nothing is replied here.
                            mainActivity.requestUsbPermission(device, result, "detectPrinter", null);
                        }
                    }
                    catch (Exception err) {
                        // A null exception message falls back to a fixed text so the error always
                        // carries a readable message.
                        String message = err.getMessage() != null ? err.getMessage() : "Could not detect USB printer.";
                        result.error("USB_DETECT_FAILED", message, null);
                    }
                }
                else {
                    if ("writeBytes".equals(method)) {
                        try {
                            // bytes may arrive as a byte array or as a list of numbers; any other
                            // type, including a missing argument, leaves data null and ends in
                            // USB_EMPTY_BYTES.
                            Object bytesObj = call.argument("bytes");
                            byte[] data = null;
                            if (bytesObj instanceof byte[]) {
                                data = (byte[]) bytesObj;
                            }
                            else {
                                if (bytesObj instanceof List) {
                                    List<?> list = (List<?>) bytesObj;
                                    data = new byte[list.size()];
                                    try {
                                        for (int index = 0; index < list.size(); index = index + 1) {
                                            Object item = list.get(index);
                                            byte b = 0;
                                            if (item instanceof Number) {
                                                // Each number keeps only its low 8 bits: 65 stays
                                                // 65, 255 becomes -1 with the same 0xFF bit pattern,
                                                // and 300 becomes 44. Non-number items become 0
                                                // instead of failing.
                                                b = (byte) ((Number) item).intValue();
                                            }
                                            data[index] = b;
                                        }
                                    }
                                    catch (Exception conversionError) {
                                        // A failure part-way through discards the whole array, so
                                        // a partly filled buffer is never printed.
                                        data = null;
                                    }
                                }
                            }

                            if (data == null || data.length == 0) {
                                result.error("USB_EMPTY_BYTES", "No print data was provided.", null);
                                return;
                            }

                            // A non-string deviceName or printerName throws ClassCastException
                            // here, which the outer catch turns into USB_PRINT_FAILED.
                            String selectedDeviceName = MainActivity.trimOrEmpty((String) call.argument("deviceName"));
                            String fallbackName = MainActivity.trimOrEmpty((String) call.argument("printerName"));
                            // The trimmed deviceName wins when it is not empty; otherwise
                            // printerName is used, and if both are empty the target is empty.
                            String target = !selectedDeviceName.isEmpty() ? selectedDeviceName : fallbackName;

                            final UsbDevice device = mainActivity.findDevice(target);
                            if (device == null) {
                                // The message depends on whether a name was asked for, so a user
                                // who picked a printer is told to reconnect and detect again
                                // rather than check the cable.
                                String msg = !target.isEmpty()
                                        ? "Selected USB/OTG printer was not found. Reconnect it, press Detect USB, and try again."
                                        : "No USB/OTG ESC/POS printer was found. Check OTG support, cable, printer power, and USB connection.";
                                result.error("USB_PRINTER_NOT_FOUND", msg, null);
                                return;
                            }

                            UsbManager usbManager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
                            if (usbManager.hasPermission(device)) {
                                // Success is sent only after printBytes returns; an exception from
                                // it is reported as USB_PRINT_FAILED with its message or a
                                // fallback text.
                                mainActivity.printBytes(device, data);
                                result.success(Boolean.TRUE);
                            }
                            else {
                                // Unlike detectPrinter, the converted bytes are handed to
                                // requestUsbPermission together with the pending result.
                                mainActivity.requestUsbPermission(device, result, "writeBytes", data);
                            }
                        }
                        catch (Exception err) {
                            String message = err.getMessage() != null ? err.getMessage() : "Could not print through USB/OTG.";
                            result.error("USB_PRINT_FAILED", message, null);
                        }
                    }
                    else {
                        result.notImplemented();
                    }
                }
                return;
            }
        }
    }
}
