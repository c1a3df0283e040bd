/*
 * Exercises the url launcher messages MainActivity answers: canLaunchUrl, launchUrl, openUrlInApp,
 * closeWebView and supportsCustomTabs. Each test gives the shadow PackageManager only the browser
 * activity or custom tabs service it needs, sends a message through Answer.send and reads the
 * reply from value, where a success arrives wrapped in a one-element list. Started activities are
 * read back from the shadow activity, and the in-app page is checked by building WebViewActivity
 * from the captured intent.
 */
package com.example.ri_so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Browser;

import app.channel.BrowserOptions;
import app.channel.WebViewOptions;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UrlLauncherTest {
  MainActivity activity;
  ShadowPackageManager packages;

  @Before
  public void launch() {
    // A fresh activity per test, so each one starts with no extra packages.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    packages = shadowOf(activity.getPackageManager());
  }

  /**
   * Collects the arguments into a mutable list; Arrays.asList keeps null elements, which List.of
   * would reject.
   */
  static ArrayList<Object> message(Object... values) {
    return new ArrayList<>(Arrays.asList(values));
  }

  @Test
  public void linksLaunchAndOpenInTheAppUntilClosed() {
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
    packages.addActivityIfNotPresent(browser);
    IntentFilter viewHttps = new IntentFilter(Intent.ACTION_VIEW);
    // CATEGORY_DEFAULT is needed for an implicit VIEW intent to resolve to this activity; without
    // it https would not count as launchable.
    viewHttps.addCategory(Intent.CATEGORY_DEFAULT);
    viewHttps.addDataScheme("https");
    packages.addIntentFilterForActivity(browser, viewHttps);

    assertEquals(List.of(true), Answer.send(activity, "canLaunchUrl", message("https://example.com/menu")).value);
    // No activity handles mailto, so it is not launchable.
    assertEquals(List.of(false), Answer.send(activity, "canLaunchUrl", message("mailto:x@example.com")).value);

    assertEquals(List.of(true),
        Answer.send(activity, "launchUrl", message("https://example.com/menu", Map.of("X-Token", "t"), false)).value);
    Intent launched = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, launched.getAction());
    assertEquals("t", launched.getBundleExtra(Browser.EXTRA_HEADERS).getString("X-Token"));
    // From here startActivity fails for intents nothing resolves, which is what makes the mailto
    // launch answer false.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals(List.of(false),
        Answer.send(activity, "launchUrl", message("mailto:x@example.com", Map.of(), false)).value);

    // No custom tabs service is registered in this test, so the in-app open goes to
    // WebViewActivity.
    WebViewOptions webViewOptions = new WebViewOptions(true, true, Map.of("X-Token", "t"));
    assertEquals(List.of(true), Answer.send(activity, "openUrlInApp",
        message("https://example.com/menu", true, webViewOptions, new BrowserOptions(false))).value);
    Intent inApp = shadowOf(activity).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), inApp.getComponent().getClassName());
    // Building the activity from the captured intent shows which url and headers it loads.
    WebViewActivity webViewActivity = Robolectric.buildActivity(WebViewActivity.class, inApp).setup().get();
    assertEquals("https://example.com/menu", shadowOf(webViewActivity.webView).getLastLoadedUrl());
    assertEquals(Map.of("X-Token", "t"), shadowOf(webViewActivity.webView).getLastAdditionalHttpHeaders());

    // closeWebView answers with a list holding a single null; Arrays.asList is used because
    // List.of rejects null.
    assertEquals(Arrays.asList((Object) null), Answer.send(activity, "closeWebView", null).value);
    // The web view is finishing only after queued main-looper work has run.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(webViewActivity.isFinishing());
  }

  @Test
  public void customTabsWhenSupportedAndErrorsWrapped() {
    ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
    // A service answering the custom tabs action makes supportsCustomTabs true and sends
    // openUrlInApp to a custom tab.
    packages.addServiceIfNotPresent(tabs);
    packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    assertEquals(List.of(true), Answer.send(activity, "supportsCustomTabs", null).value);

    Answer.send(activity, "openUrlInApp", message("https://example.com/menu", true,
        new WebViewOptions(true, true, Map.of()), new BrowserOptions(true)));
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, tab.getAction());
    assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
    // Title visibility 1 is the custom tabs value for showing the page title, asked for here with
    // BrowserOptions(true).
    assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));

    // Casting null to Object passes one null argument rather than a null varargs array; the
    // exception comes back as a three-element list led by its simple class name.
    List<?> error = (List<?>) Answer.send(activity, "canLaunchUrl", message((Object) null)).value;
    assertEquals("NullPointerException", error.get(0));
    assertEquals(3, error.size());
  }
}
