/*
 * Answers the url_launcher calls from Dart by building either a VIEW intent or an explicit
 * WebViewActivity intent and starting it through start, which turns a missing handler into false.
 * launchUrl hands the URL to whatever app handles it. openUrlInApp first checks supportsCustomTabs
 * and otherwise falls back to WebViewActivity, passing the options as the extras that activity
 * reads in onCreate. In every case the headers travel as a Bundle under Browser.EXTRA_HEADERS.
 */
package plugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;

import app.channel.BrowserOptions;
import app.channel.WebViewOptions;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.Map;

/** Opens URLs for the Dart side: in another app, in a custom tab, or in WebViewActivity. */
public final class PluginHost {
    /**
     * An installed service that handles this action means a browser supports custom tabs.
     */
    public static final String CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";

    public final Context context;

    public PluginHost(Context context) {
        this.context = context;
    }

    /** Whether an activity handles VIEW for the URL. */
    public Boolean canLaunchUrl(String url) {
        // Only resolves and never starts. On API 30 and later the answer also depends on which
        // packages the app is allowed to see.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Starts VIEW for the URL with the headers; false when nothing handles it. */
    public Boolean launchUrl(String url, Map<String, String> headers, Boolean requireNonBrowser) {
        // Headers are always attached, as an empty Bundle when the map is empty; toBundle needs a
        // non-null map.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .putExtra(Browser.EXTRA_HEADERS, toBundle(headers));
        // The flag exists only from API 30. With it set, a URL that only browsers can handle
        // throws ActivityNotFoundException, and start returns false.
        if (requireNonBrowser && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
        }
        return start(intent);
    }

    /** A custom tab when it is allowed and supported, else WebViewActivity. */
    public Boolean openUrlInApp(String url, Boolean allowCustomTab, WebViewOptions webViewOptions,
                                BrowserOptions browserOptions) {
        Intent intent;
        // Short-circuit: the package query runs only when a custom tab is allowed. showTitle must
        // be non-null on this path, because it is unboxed below.
        if (allowCustomTab && supportsCustomTabs()) {
            Bundle extras = new Bundle();
            // A null session still marks the intent as a custom tab.
            extras.putBinder("android.support.customtabs.extra.SESSION", null);
            // 1 asks for the page title to be shown in the toolbar; 0 asks for no title.
            extras.putInt("android.support.customtabs.extra.TITLE_VISIBILITY", browserOptions.showTitle ? 1 : 0);
            extras.putBundle(Browser.EXTRA_HEADERS, toBundle(webViewOptions.headers));
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtras(extras);
        } else {
            // The extra names must match the ones WebViewActivity.onCreate reads. Otherwise that
            // activity falls back to off switches and no headers.
            intent = new Intent(context, WebViewActivity.class)
                    .putExtra("url", url)
                    .putExtra("enableJavaScript", webViewOptions.enableJavaScript)
                    .putExtra("enableDomStorage", webViewOptions.enableDomStorage)
                    .putExtra(Browser.EXTRA_HEADERS, toBundle(webViewOptions.headers));
        }
        return start(intent);
    }

    /** Whether a custom-tabs service is installed. */
    public Boolean supportsCustomTabs() {
        return !context.getPackageManager().queryIntentServices(new Intent(CUSTOM_TABS_SERVICE), 0).isEmpty();
    }

    /**
     * Only a missing handler gives false; any other exception from startActivity reaches the
     * caller.
     */
    private Boolean start(Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Copies each header as a string extra; the map must not be null.
     */
    private static Bundle toBundle(Map<String, String> headers) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            bundle.putString(header.getKey(), header.getValue());
        }
        return bundle;
    }
}
