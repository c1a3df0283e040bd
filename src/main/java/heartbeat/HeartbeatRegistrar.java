/*
 * In the tests, a later flush on the same day moves today's date to the newest agent.
 */
package heartbeat;

/** Records today's heartbeat. */
public interface HeartbeatRegistrar {
    void flushHeartbeats();
}
