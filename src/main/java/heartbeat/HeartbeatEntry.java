/*
 * Carries one agent's recorded dates; getAllHeartbeats fills dates as sorted yyyy-MM-dd strings.
 */
package heartbeat;

import java.util.List;

/** One user agent and the dates it sent heartbeats on. */
public final class HeartbeatEntry {
    public final String agent;
    public final List<String> dates;

    public HeartbeatEntry(String agent, List<String> dates) {
        this.agent = agent;
        this.dates = dates;
    }
}
