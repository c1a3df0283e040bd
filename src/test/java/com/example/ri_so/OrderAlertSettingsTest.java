/*
 * Robolectric tests for the order_alerts channel. readOrderAlertSettings reports battery,
 * background data and Data Saver state as a map, and openOrderAlertDataSettings starts the system
 * screen for the app. Each test launches a fresh activity. The helper sets Robolectric's
 * restrict-background status before each read, so every Data Saver status can be checked.
 */
package com.example.ri_so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderAlertSettingsTest {
  static final String ORDER_ALERTS = "com.example.ri_so/order_alerts";
  MainActivity activity;

  @Before
  public void launch() {
    // A new activity per test keeps the shadow service state from leaking between tests.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Sets the status on Robolectric's ConnectivityManager shadow, then reads the settings through
   * the channel.
   */
  Map<?, ?> settingsWithDataSaver(int status) {
    shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setRestrictBackgroundStatus(status);
    return (Map<?, ?>) Answer.call(activity, ORDER_ALERTS, "readOrderAlertSettings", null).value;
  }

  @Test
  public void settingsAreReadAndTheDataScreenOpens() {
    // Marks the package as exempt from battery optimization, which batteryUnrestricted reports as
    // true.
    shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
        .setIgnoringBatteryOptimizations("com.example.ri_so", true);
    // WHITELISTED means Data Saver is on but the app is exempt, so both data flags are true.
    Map<?, ?> settings = settingsWithDataSaver(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);

    assertEquals(true, settings.get("nativeAvailable"));
    assertEquals(true, settings.get("batteryUnrestricted"));
    assertEquals(true, settings.get("backgroundDataAllowed"));
    assertEquals(true, settings.get("unrestrictedDataAllowed"));
    assertEquals("Data Saver is on, but RiSo is allowed unrestricted background data.",
        settings.get("dataSaverStatus"));
    // The key is present with a null value, so the Dart side receives null rather than a missing
    // key.
    assertTrue(settings.containsKey("autoStartAllowed"));
    assertNull(settings.get("autoStartAllowed"));

    // The started intent is the ignore-background-data screen, with a package: URI for this app.
    assertEquals(true, Answer.call(activity, ORDER_ALERTS, "openOrderAlertDataSettings", null).value);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", opened.getAction());
    assertEquals("package:com.example.ri_so", opened.getDataString());

    assertTrue(Answer.call(activity, ORDER_ALERTS, "readSomethingElse", null).notImplemented);
  }

  @Test
  public void eachDataSaverStatusGivesItsOwnValues() {
    // DISABLED: background data is allowed, and unrestricted access is unknown, so that flag is
    // null and its status text says so.
    Map<?, ?> off = settingsWithDataSaver(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
    assertEquals(true, off.get("backgroundDataAllowed"));
    assertNull(off.get("unrestrictedDataAllowed"));
    assertEquals("Background Data is enabled for RiSo.", off.get("backgroundDataStatus"));
    assertTrue(((String) off.get("unrestrictedDataStatus")).startsWith("Android/this phone does not expose"));

    // ENABLED: Data Saver is restricting the app, so both flags are false.
    Map<?, ?> restricting = settingsWithDataSaver(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    assertEquals(false, restricting.get("backgroundDataAllowed"));
    assertEquals(false, restricting.get("unrestrictedDataAllowed"));
    assertEquals("Data Saver is restricting RiSo background data. Allow Unrestricted Data usage.",
        restricting.get("dataSaverStatus"));
    // No battery exemption was set in this test, so the flag reads false.
    assertEquals(false, restricting.get("batteryUnrestricted"));
  }
}
