/*
 * The returned AsyncResult is read with get(); the tests decode its value as Base64 gzipped JSON.
 */
package heartbeat;

import task.AsyncResult;

/** Answers the stored heartbeats as a payload, and clears them. */
public interface HeartbeatPayloadProvider {
    AsyncResult getHeartbeatPayload();
}
