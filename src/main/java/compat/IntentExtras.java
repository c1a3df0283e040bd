/*
 * Reads the UsbDevice that UsbManager puts into its intents, and gives null when the extra is
 * absent.
 */
package compat;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/** Typed extra reads, which need API 33. */
public final class IntentExtras {
    public static UsbDevice getDeviceExtra(Intent intent) {
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
    }
}
