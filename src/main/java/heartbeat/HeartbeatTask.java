/*
 * Runs one of the controller's heartbeat jobs on an executor, chosen by taskType. Type 0 takes
 * every stored heartbeat, applies a StoreAction of kind 2 to the store, and returns that snapshot
 * as gzipped, Base64-encoded JSON. Type 1 turns the current time into a date and records it for
 * the user agent through a HeartbeatTransaction. Both lock the controller and then the store, so
 * the two jobs never interleave on one controller.
 */
package heartbeat;

import android.util.Base64;
import android.util.Base64OutputStream;

import actions.StoreAction;

import prefs.PrefKey;

import useragent.UserAgentSource;

import util.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.apache.tika.pipes.async.AsyncProcessor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HeartbeatTask implements Callable {
    public final int taskType;
    public final Object target;

    public HeartbeatTask(Object controller, int taskType) {
        this.taskType = taskType;
        this.target = controller;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        Object controllerObj = this.target;
        switch (taskType) {
            case 0:
                synchronized (((HeartbeatController) controllerObj)) {
                    HeartbeatStore store = (HeartbeatStore) ((HeartbeatController) controllerObj).store.get();
                    // The list is read before the edit below, so the payload reflects the entries
                    // as they stood before StoreAction ran.
                    ArrayList<HeartbeatEntry> heartbeatsBefore = store.getAllHeartbeats();

                    synchronized (store) {
                        store.dataStore.edit(new StoreAction(store, 2));
                    }

                    JSONArray heartbeatsPayloadJson = new JSONArray();

                    for (int i = 0; i < heartbeatsBefore.size(); i++) {
                        HeartbeatEntry heartbeatInfo = heartbeatsBefore.get(i);
                        JSONObject heartbeatJson = new JSONObject();
                        heartbeatJson.put("agent", heartbeatInfo.agent);
                        // Each entry becomes an object with its agent and a dates array, and all
                        // of them go under heartbeats beside version 2.
                        heartbeatJson.put("dates", new JSONArray(heartbeatInfo.dates));
                        heartbeatsPayloadJson.put(heartbeatJson);
                    }

                    JSONObject heartbeatsDelivery = new JSONObject();
                    heartbeatsDelivery.put("heartbeats", heartbeatsPayloadJson);
                    heartbeatsDelivery.put("version", "2");

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The flags give URL-safe characters with no line breaks and no trailing
                    // padding, so the returned string is plain ASCII.
                    try (Base64OutputStream b64os =
                            new Base64OutputStream(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)) {
                        // The gzip stream closes first and writes its trailer into the Base64
                        // stream, whose own close then flushes the last encoded bytes into out;
                        // out is read only after both blocks end.
                        try (OutputStream gzipStream = new GZIPOutputStream(b64os)) {
                            gzipStream.write(heartbeatsDelivery.toString().getBytes("UTF-8"));
                        }
                    }

                    return new String(out.toByteArray(), "UTF-8");
                }   //end of synch block
            case 1:
                synchronized (((HeartbeatController) controllerObj)) {
                    HeartbeatStore store = (HeartbeatStore) ((HeartbeatController) controllerObj).store.get();
                    long currentTimestamp = System.currentTimeMillis();

                    // The agent string comes from the controller's provider and is fetched again
                    // on each recording.
                    String agent = ((UserAgentSource) ((HeartbeatController) controllerObj).provider.get()).getUserAgent();
                    synchronized (store) {
                        String date = store.formatDate(currentTimestamp);
                        // The agent string becomes the string-set key under which that agent's
                        // dates are kept.
                        PrefKey agentKey = Helpers.stringSetKey(agent);
                        store.dataStore.edit(new HeartbeatTransaction(store, date, agent, agentKey));
                    }

                    return null;
                }
            default:
                // Any other taskType treats target as an AsyncProcessor, and whatever the call
                // throws is rethrown unchecked through sneakyThrow.
                try {
                    return AsyncProcessor.b((AsyncProcessor) controllerObj);
                }
                catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
