/*
 * Displays a single page in a full-screen WebView, set up from the extras PluginHost puts in its
 * intent: url, the JavaScript and DOM storage switches, and a headers Bundle.
 */
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.channel.AppBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

/** Shows one URL in a WebView; the "close action" broadcast finishes it while it lives. */
public final class WebViewActivity extends Activity {
    /**
     * This one instance is registered in onCreate and unregistered in onDestroy, so the two calls
     * always refer to the same receiver.
     */
    public final AppBroadcastReceiver closeReceiver = new AppBroadcastReceiver(this, 0);
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        webView = new WebView(this);
        setContentView(webView);
        // Links followed inside the page stay in this WebView.
        webView.setWebViewClient(new WebViewClient());
        // Both switches default to off when their extra is missing.
        webView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra("enableJavaScript", false));
        webView.getSettings().setDomStorageEnabled(intent.getBooleanExtra("enableDomStorage", false));
        // The headers Bundle is turned back into a map. Without the Bundle, the page loads with no
        // extra headers.
        Map<String, String> headers = new HashMap<>();
        Bundle headerBundle = intent.getBundleExtra(Browser.EXTRA_HEADERS);
        if (headerBundle != null) {
            for (String key : headerBundle.keySet()) headers.put(key, headerBundle.getString(key));
        }
        webView.loadUrl(intent.getStringExtra("url"), headers);

        IntentFilter filter = new IntentFilter("close action");
        // The flagged overload exists from API 33. NOT_EXPORTED limits the receiver to this app's
        // own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(closeReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy, so it never outlives the activity.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
