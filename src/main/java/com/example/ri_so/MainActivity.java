/*
 * Connects this activity to the Dart side through method and message channels, forwards taps on
 * new-order notifications as "notificationTap" events, and prints raw bytes to a USB device.
 * eventSink is null until configureChannels runs, so onNewIntent can forward taps only after
 * channel setup. USB printing runs in steps: findDevice picks a device, deviceInfo and
 * describeDevice report on it, requestUsbPermission registers the receiver once and stores the
 * caller's result, action and bytes in fields, and printBytes writes to the endpoint that
 * findPrinterEndpoint chooses.
 */
package com.example.ri_so;

import channel.MethodResult;

import embedding.BaseActivity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.BaseBundle;
import android.os.Build;

import bridge.EventSink;
import bridge.PrinterEndpoint;

import java.util.Collection;
import java.util.HashMap;

import app.channel.AppBroadcastReceiver;
import app.channel.ChannelCallHandler;

import platform.bridge.PlatformMethodHandler;

import plugin.PluginHost;

import org.apache.tika.utils.PlatformCalls;

public class MainActivity extends BaseActivity {

  /**
   * Guards registration of usbPermissionReceiver so it is registered at most once and unregistered
   * in onDestroy only if it was registered.
   */
  public boolean receiverRegistered = false;
  /**
   * Non-null while a USB permission request is open; requestUsbPermission refuses any new request
   * while this is set.
   */
  public MethodResult permissionCallback = null;
  public byte[] pendingData = null;
  public String pendingAction = null;
  /**
   * Stays null until configureChannels creates it; until then onNewIntent drops notification taps.
   */
  public EventSink eventSink = null;
  public boolean initialTapDelivered = false;

  /**
   * The same instance is registered in requestUsbPermission and unregistered in onDestroy, which
   * requires the same object reference.
   */
  public final AppBroadcastReceiver usbPermissionReceiver =
      new AppBroadcastReceiver(this, 1);

  /**
   * Joins the handlers to the Dart side: the three method channels, the notifications channel's
   * Dart end, and the in-app-link messages.
   */
  @Override
  public void configureChannels() {
    setMethodCallHandler("com.example.ri_so/notifications", new PlatformMethodHandler(this, 0));
    setMethodCallHandler("com.example.ri_so/order_alerts", new PlatformMethodHandler(this, 1));
    setMethodCallHandler("com.example.ri_so/usb_printer", new PlatformMethodHandler(this, 2));
    eventSink = new EventSink("com.example.ri_so/notifications");

    // One PluginHost is shared by all five url_launcher message handlers.
    PluginHost host = new PluginHost(this);
    String[] urlLauncherCalls =
        {"canLaunchUrl", "launchUrl", "openUrlInApp", "supportsCustomTabs", "closeWebView"};
    // The loop index becomes the handler kind, so each name's position in the array decides its
    // kind: "canLaunchUrl" gets 0 and "launchUrl" gets 1.
    for (int kind = 0; kind < urlLauncherCalls.length; kind++) {
      setMessageHandler("dev.flutter.pigeon.url_launcher_android.UrlLauncherApi." + urlLauncherCalls[kind],
          new ChannelCallHandler(host, kind));
    }
  }

  // ── Order notification deep-link ───────────────────────────────────────────

  public static String trimOrEmpty(String value) {
    // Turns null into "", so callers can call isEmpty or toLowerCase without null checks; " 42 "
    // becomes "42".
    return value == null ? "" : value.trim();
  }

  /**
   * An empty map means "not an order tap". The map is empty unless the extras hold type
   * "new_order" after trimming and a non-blank order_id. When both hold, the other four keys are
   * always present, with "" for missing extras. Low-stock taps, whose type is "low_stock_alert",
   * therefore produce an empty map.
   */
  public static HashMap extractNotificationData(Intent intent) {
    HashMap data = new HashMap<String, String>();
    if (intent == null) return data;
    BaseBundle extras = intent.getExtras();
    if (extras == null) return data;

    String type = trimOrEmpty(extras.getString("type"));
    String orderId = trimOrEmpty(extras.getString("order_id"));
    if (!"new_order".equals(type) || orderId.isEmpty()) return data;

    data.put("type", type);
    data.put("order_id", orderId);
    data.put("restaurant_id", trimOrEmpty(extras.getString("restaurant_id")));
    data.put("order_number", trimOrEmpty(extras.getString("order_number")));
    data.put("order_type", trimOrEmpty(extras.getString("order_type")));
    data.put("reference", trimOrEmpty(extras.getString("reference")));
    return data;
  }

  @Override
  public final void onDestroy() {
    // Exceptions from unregistering are swallowed so that super.onDestroy still runs; the flag is
    // reset either way.
    if (receiverRegistered) {
      try {
        unregisterReceiver(usbPermissionReceiver);
      } catch (Exception e) {
      }
      receiverRegistered = false;
    }
    super.onDestroy();
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent); // keep getIntent() up to date

    // Only new-order taps reach Dart here. The empty map from any other intent is dropped.
    HashMap data = extractNotificationData(intent);
    if (!data.isEmpty() && eventSink != null) {
      eventSink.send("notificationTap", data, null);
    }
  }

  /**
   * A blank name picks a device automatically. Any other name must equal, ignoring case and
   * surrounding spaces, either the system device name or the describeDevice label; for example, "
   * Epson TM " matches a label of "epson tm". With no match the method returns null.
   */
  public final UsbDevice findDevice(String requestedName) {
    UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
    Collection<UsbDevice> devices = manager.getDeviceList().values();
    if (devices.isEmpty()) return null;

    String requested = trimOrEmpty(requestedName).toLowerCase();
    if (requested.isEmpty()) {
      // Prefer a printer-class interface, then any device with a bulk OUT endpoint,
      // then the first device.
      for (UsbDevice device : devices) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
          if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
            return device;
          }
        }
      }
      for (UsbDevice device : devices) {
        if (findPrinterEndpoint(device) != null) return device;
      }
      // Last resort: the first device in whatever order the device map yields.
      return devices.iterator().next();
    }

    for (UsbDevice device : devices) {
      String deviceName = trimOrEmpty(device.getDeviceName()).toLowerCase();
      String description = trimOrEmpty(describeDevice(device)).toLowerCase();
      if (requested.equals(deviceName) || requested.equals(description)) return device;
    }
    return null;
  }

  /**
   * Interfaces and endpoints are scanned in order, and only bulk OUT endpoints count. The first
   * one on a printer-class interface is returned at once. Otherwise the first one seen anywhere is
   * returned, or null if there is none. Example: interface 0 (vendor class) and interface 1
   * (printer class) both have bulk OUT endpoints, so interface 1's endpoint is returned.
   */
  public static PrinterEndpoint findPrinterEndpoint(UsbDevice device) {
    PrinterEndpoint fallback = null;
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbInterface = device.getInterface(i);
      for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
        UsbEndpoint endpoint = usbInterface.getEndpoint(j);
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) continue;

        PrinterEndpoint candidate = new PrinterEndpoint(usbInterface, endpoint);
        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
          return candidate;
        }
        if (fallback == null) fallback = candidate;
      }
    }
    return fallback;
  }

  /**
   * Each getter is wrapped so that a throw only leaves that part blank. With both parts blank, the
   * label uses decimal IDs: vendor 1208 and product 3623 give "USB ESC/POS Printer (1208:3623)".
   */
  public static String describeDevice(UsbDevice device) {
    String manufacturer = "";
    String product = "";
    try {
      manufacturer = trimOrEmpty(device.getManufacturerName());
    } catch (Exception ignored) {
    }
    try {
      product = trimOrEmpty(device.getProductName());
    } catch (Exception ignored) {
    }

    if (!manufacturer.isEmpty() && !product.isEmpty()) return manufacturer + " " + product;
    if (!product.isEmpty()) return product;
    if (!manufacturer.isEmpty()) return manufacturer;
    return "USB ESC/POS Printer (" + device.getVendorId() + ":" + device.getProductId() + ")";
  }

  /**
   * Builds the map sent to Dart. "name" is the cleaned label, while manufacturerName and
   * productName are raw, untrimmed values and null when the getter threw. hasPermission reflects
   * the moment of the call.
   */
  public final HashMap deviceInfo(UsbDevice device) {
    HashMap info = new HashMap();
    UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
    info.put("name", describeDevice(device));
    info.put("deviceName", device.getDeviceName());
    String manufacturer = null;
    String product = null;
    try {
      manufacturer = device.getManufacturerName();
    } catch (Exception ignored) {
    }
    info.put("manufacturerName", manufacturer);
    try {
      product = device.getProductName();
    } catch (Exception ignored) {
    }
    info.put("productName", product);
    info.put("vendorId", device.getVendorId());
    info.put("productId", device.getProductId());
    info.put("interfaceCount", device.getInterfaceCount());
    info.put("hasPermission", manager.hasPermission(device));
    return info;
  }

  public final void requestUsbPermission(UsbDevice device, final MethodResult result,
                                    String method, byte[] data) {
    // Only one request may be open. A second caller is refused, and the first request's callback,
    // action and data stay in place.
    if (permissionCallback != null) {
      result.error(
          "USB_PERMISSION_BUSY",
          "A USB printer permission request is already open. Respond to it, then try again.",
          null);
      return;
    }

    // The receiver is registered lazily on the first request and left registered for later
    // requests until onDestroy.
    if (!receiverRegistered) {
      String action = "com.example.ri_so.USB_PERMISSION";
      IntentFilter filter = new IntentFilter(action);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        PlatformCalls.registerNotExportedReceiver(this, usbPermissionReceiver, filter);
      } else {
        registerReceiver(usbPermissionReceiver, filter);
      }
      receiverRegistered = true;
    }

    // These are stored before requestPermission so they are already in place when the permission
    // broadcast arrives.
    permissionCallback = result;
    pendingAction = method;
    pendingData = data;

    // On Android 12 and later the PendingIntent must be mutable, because UsbManager fills in the
    // device and grant extras when it sends the broadcast.
    int flags =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT;
    // setPackage makes the broadcast explicit to this app. The fixed request code with
    // FLAG_UPDATE_CURRENT means repeated requests reuse one PendingIntent.
    Intent intent = new Intent("com.example.ri_so.USB_PERMISSION").setPackage(getPackageName());
    PendingIntent pi = PendingIntent.getBroadcast(this, 9147, intent, flags);
    ((UsbManager) getSystemService(USB_SERVICE)).requestPermission(device, pi);
  }

  /**
   * Throws when there is no bulk OUT endpoint, when the device cannot be opened, when the
   * interface cannot be claimed, or when a transfer writes nothing. Empty data still opens and
   * claims the device but writes nothing.
   */
  public final void printBytes(UsbDevice device, byte[] data) throws Exception {
    PrinterEndpoint endpoint = findPrinterEndpoint(device);
    if (endpoint == null) {
      throw new Exception("USB device found, but no writable bulk OUT endpoint was available.");
    }

    UsbInterface usbInterface = endpoint.usbInterface;
    UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
    UsbDeviceConnection connection = manager.openDevice(device);
    if (connection == null) throw new Exception("Could not open USB printer connection.");

    try {
      // force=true lets the claim disconnect a kernel driver bound to the interface.
      if (!connection.claimInterface(usbInterface, true)) {
        throw new Exception("Could not claim USB printer interface.");
      }

      int offset = 0;
      while (offset < data.length) {
        // Data goes out in chunks of at most 4096 bytes with a 5-second timeout each, and the
        // offset advances by the bytes actually written. If every chunk is fully written, 10000
        // bytes go out as 4096, 4096 and 1808.
        int length = Math.min(4096, data.length - offset);
        int written =
            connection.bulkTransfer(
                endpoint.endpoint, data, offset, length, 5000);
        if (written <= 0) {
          throw new Exception("USB printer stopped accepting data at byte " + offset + ".");
        }
        offset += written;
      }
    } finally {
      // Release and close run even when claiming or writing failed, so the connection is not left
      // open.
      try {
        connection.releaseInterface(usbInterface);
      } catch (Exception ignored) {
      }
      connection.close();
    }
  }

}
