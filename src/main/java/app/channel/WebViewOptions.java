/*
 * Carries the WebView switches and request headers that PluginHost copies into intent extras. All
 * three must be non-null: the Booleans are unboxed and the headers map is iterated.
 */
package app.channel;

import java.util.Map;

/** How WebViewActivity shows a page. */
public final class WebViewOptions {
    public final Boolean enableJavaScript;
    public final Boolean enableDomStorage;
    public final Map<String, String> headers;

    public WebViewOptions(Boolean enableJavaScript, Boolean enableDomStorage, Map<String, String> headers) {
        this.enableJavaScript = enableJavaScript;
        this.enableDomStorage = enableDomStorage;
        this.headers = headers;
    }
}
