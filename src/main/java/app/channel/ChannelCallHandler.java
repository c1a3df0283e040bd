/*
 * Handles URL launcher channel calls, with kind choosing one of five operations. Each operation
 * reads positional arguments from the message list and calls the matching PluginHost method. The
 * reply is always a list: one element on success, or whatever ErrorResponses.wrapError builds. The
 * fifth operation sends the "close action" broadcast, which AppBroadcastReceiver in mode 0 reacts
 * to by finishing the web view activity.
 */
package app.channel;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Map;

import messaging.MessageHandler;
import plugin.PluginHost;
import reply.ReplyCallback;
import util.ErrorResponses;

/**
 * Dispatches channel messages to {@link PluginHost} according to {@code kind} and replies with
 * the wrapped result, or with the wrapped error if the call throws.
 */
public final class ChannelCallHandler implements MessageHandler {
    /**
     * 0 calls canLaunchUrl, 1 calls launchUrl, 2 calls openUrlInApp and 3 calls
     * supportsCustomTabs; any other value closes the web view.
     */
    public final int kind;
    public final PluginHost host;

    public ChannelCallHandler(PluginHost host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onMessage(Object message, ReplyCallback reply) {
        switch (kind) {
            case 0: {
                ArrayList<Object> wrapped = new ArrayList<>();
                // The casts run outside the try, so a malformed message throws out of onMessage
                // instead of producing an error reply.
                String url = (String) ((ArrayList) message).get(0);
                try {
                    wrapped.add(0, host.canLaunchUrl(url));
                } catch (Throwable exception) {
                    wrapped = ErrorResponses.wrapError(exception);
                }
                reply.reply(wrapped);
                return;
            }
            case 1: {
                ArrayList<Object> wrapped = new ArrayList<>();
                // Arguments are expected in the order URL, headers map, Boolean flag.
                ArrayList args = (ArrayList) message;
                String url = (String) args.get(0);
                Map headers = (Map) args.get(1);
                Boolean flag = (Boolean) args.get(2);
                try {
                    wrapped.add(0, host.launchUrl(url, headers, flag));
                } catch (Throwable exception) {
                    wrapped = ErrorResponses.wrapError(exception);
                }
                reply.reply(wrapped);
                return;
            }
            case 2: {
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList args = (ArrayList) message;
                String url = (String) args.get(0);
                Boolean flag = (Boolean) args.get(1);
                // Indices 2 and 3 must already hold WebViewOptions and BrowserOptions instances,
                // or the cast fails before the try.
                WebViewOptions webViewOptions = (WebViewOptions) args.get(2);
                BrowserOptions browserOptions = (BrowserOptions) args.get(3);
                try {
                    wrapped.add(0, host.openUrlInApp(url, flag, webViewOptions, browserOptions));
                } catch (Throwable exception) {
                    wrapped = ErrorResponses.wrapError(exception);
                }
                reply.reply(wrapped);
                return;
            }
            case 3: {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    // This operation takes no arguments and ignores the message.
                    wrapped.add(0, host.supportsCustomTabs());
                } catch (Throwable exception) {
                    wrapped = ErrorResponses.wrapError(exception);
                }
                reply.reply(wrapped);
                return;
            }
            default: {
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    // Asks the open web view activity to finish itself.
                    host.context.sendBroadcast(new Intent("close action"));
                    // The success reply carries null as its only element, which tells the caller
                    // the call finished with no value.
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = ErrorResponses.wrapError(exception);
                }
                reply.reply(wrapped);
                return;
            }
        }
    }
}
