/*
 * The returned string becomes the agent key that heartbeats are stored under.
 */
package useragent;

/** Names the app and the libraries it reports heartbeats for. */
public interface UserAgentSource {
    String getUserAgent();
}
