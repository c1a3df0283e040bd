/*
 * Checks MainActivity's USB printer channel against devices added to the shadow UsbManager.
 * RecordingConnection replaces UsbDeviceConnection's bulkTransfer so each write is captured as a
 * byte array, or refused while stalled, and its static state is reset before every test. A test
 * attaches a printer-class device with or without permission, calls detectPrinter or writeBytes
 * through Answer.call and, where permission is missing, answers the app's request by broadcasting
 * its USB_PERMISSION intent. Calls waiting on permission stay unanswered until that broadcast is
 * handled on the main looper.
 */
package com.example.ri_so;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterTest.RecordingConnection.class)
public class UsbPrinterTest {
  static final String USB_PRINTER = "com.example.ri_so/usb_printer";

  /** Keeps each bulk transfer the app makes; a stalled printer accepts nothing. */
  @Implements(UsbDeviceConnection.class)
  public static class RecordingConnection extends ShadowUsbDeviceConnection {
    /**
     * Static because Robolectric creates the shadow itself; shared by every connection and cleared
     * in launch.
     */
    static final List<byte[]> chunks = new ArrayList<>();
    static boolean stalled;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
      // Returning 0 means no bytes were taken, which the app reports as a print failure at the
      // offset reached.
      if (stalled) return 0;
      // Copies only the transferred range, so a recorded chunk is unaffected by later changes to
      // the buffer.
      chunks.add(Arrays.copyOfRange(buffer, offset, offset + length));
      return length;
    }
  }

  MainActivity activity;
  UsbManager usbManager;

  @Before
  public void launch() {
    RecordingConnection.chunks.clear();
    RecordingConnection.stalled = false;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
  }

  /** A device with a bulk IN and a bulk OUT endpoint on one interface. */
  UsbDevice attach(String name, boolean hasPermission) {
    // A printer-class interface with id 0; its endpoints are set below because this constructor
    // takes none.
    UsbInterface usbInterface = new UsbInterface(0, 0, "print", UsbConstants.USB_CLASS_PRINTER, 1, 2);
    // 0x81 has the direction bit set, making it IN, and 0x02 is OUT; attribute 2 marks both as
    // bulk, with 64-byte packets.
    usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
    configuration.setInterfaces(new Parcelable[] {usbInterface});
    // 1208 and 3605 are the vendor and product ids, which detectPrinter shows in the printer's
    // name.
    UsbDevice device = new UsbDevice.Builder(name, 1208, 3605, 0, 0, 0, null, null, "1.0",
        new UsbConfiguration[] {configuration}, "sn", false, false, false, false, false).build(new IUsbSerialReader.Default());
    // hasPermission is what the shadow reports for this device until the device is added or
    // updated again.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
    return device;
  }

  void answerPermission(UsbDevice device, boolean granted) {
    // setPackage makes the broadcast explicit to this app, so its permission receiver gets it.
    activity.sendBroadcast(new Intent("com.example.ri_so.USB_PERMISSION")
        .setPackage(activity.getPackageName())
        .putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    // The receiver runs on the main looper, so it, and any answer waiting on it, happen here.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Map.of rejects null values, so tests pass an empty device name rather than null.
   */
  static Map<String, Object> write(Object bytes, String deviceName) {
    return Map.of("bytes", bytes, "deviceName", deviceName);
  }

  @Test
  public void detectsWritesInChunksAndWaitsForPermission() {
    attach("/dev/bus/usb/001/002", true);
    Map<?, ?> info = (Map<?, ?>) Answer.call(activity, USB_PRINTER, "detectPrinter", null).value;
    assertEquals("USB ESC/POS Printer (1208:3605)", info.get("name"));
    assertEquals("/dev/bus/usb/001/002", info.get("deviceName"));
    assertEquals(true, info.get("hasPermission"));

    // 10000 bytes of 200 split into 4096-byte transfers: 4096 + 4096 + 1808.
    List<Integer> receipt = new ArrayList<>(Collections.nCopies(10000, 200));
    Answer printed = Answer.call(activity, USB_PRINTER, "writeBytes", write(receipt, "/dev/bus/usb/001/002"));
    assertEquals(true, printed.value);
    assertEquals(List.of(4096, 4096, 1808), RecordingConnection.chunks.stream().map(c -> c.length).toList());
    // 200 does not fit a signed byte and arrives as 200 - 256 = -56; index 1807 is the last byte
    // of the last chunk.
    assertEquals(-56, RecordingConnection.chunks.get(2)[1807]);

    UsbDevice second = attach("/dev/bus/usb/001/003", false);
    // The name is matched after trimming and regardless of case, and a raw byte[] is accepted as
    // well as a list of ints.
    Answer pending = Answer.call(activity, USB_PRINTER, "writeBytes", write(new byte[] {27, 64}, " /DEV/BUS/USB/001/003 "));
    // No answer until the permission choice comes back.
    assertFalse(pending.answered);
    answerPermission(second, true);
    assertEquals(true, pending.value);
    // Index 3 follows the three chunks of the first write.
    assertArrayEquals(new byte[] {27, 64}, RecordingConnection.chunks.get(3));
  }

  @Test
  public void errorPathsAnswerTheirCodes() {
    UsbDevice device = attach("/dev/bus/usb/001/002", false);
    // An empty byte list is rejected with its own code.
    assertEquals("USB_EMPTY_BYTES", Answer.call(activity, USB_PRINTER, "writeBytes", write(List.of(), "")).errorCode);
    // A name that matches no attached device.
    assertEquals("USB_PRINTER_NOT_FOUND",
        Answer.call(activity, USB_PRINTER, "writeBytes", write(List.of(1), "other printer")).errorCode);

    Answer detect = Answer.call(activity, USB_PRINTER, "detectPrinter", null);
    // The device lacks permission, so detectPrinter waits for the request to be answered.
    assertFalse(detect.answered);
    // While one permission request is pending, another call that needs one is turned away instead
    // of queued.
    assertEquals("USB_PERMISSION_BUSY",
        Answer.call(activity, USB_PRINTER, "writeBytes", write(List.of(1), "")).errorCode);
    answerPermission(device, false);
    // A denial answers the waiting call with an error.
    assertEquals("USB_PERMISSION_DENIED", detect.errorCode);

    Answer granted = Answer.call(activity, USB_PRINTER, "detectPrinter", null);
    answerPermission(device, true);
    assertEquals("/dev/bus/usb/001/002", ((Map<?, ?>) granted.value).get("deviceName"));

    // The broadcasts never changed the shadow's permission record, so permission is granted there
    // directly before the stalled write.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    RecordingConnection.stalled = true;
    Answer stalled = Answer.call(activity, USB_PRINTER, "writeBytes", write(List.of(1, 2), ""));
    assertEquals("USB_PRINT_FAILED", stalled.errorCode);
    // The failure message, read from value, gives the byte offset where the printer stopped; a
    // first transfer taking 0 bytes stops it at 0.
    assertEquals("USB printer stopped accepting data at byte 0.", stalled.value);
    // A method the channel does not know answers notImplemented.
    assertEquals(true, Answer.call(activity, USB_PRINTER, "unknown", null).notImplemented);
  }
}
