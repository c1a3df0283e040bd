/*
 * Holds the title flag that PluginHost turns into the custom tab's title-visibility extra.
 */
package app.channel;

/** How a custom tab shows a page. */
public final class BrowserOptions {
    public final Boolean showTitle;

    public BrowserOptions(Boolean showTitle) {
        this.showTitle = showTitle;
    }
}
