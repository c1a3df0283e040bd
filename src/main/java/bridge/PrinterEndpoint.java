/*
 * Pairs a USB endpoint with the interface that owns it, so the two travel together as one value.
 */
package bridge;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** A bulk OUT endpoint and the interface it belongs to. */
public final class PrinterEndpoint {
    public final UsbInterface usbInterface;
    public final UsbEndpoint endpoint;

    public PrinterEndpoint(UsbInterface usbInterface, UsbEndpoint endpoint) {
        this.usbInterface = usbInterface;
        this.endpoint = endpoint;
    }
}
