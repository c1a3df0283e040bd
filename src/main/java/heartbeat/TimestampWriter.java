/*
 * Store-edit callback that writes the time given to its constructor under
 * HeartbeatStore.TIMESTAMP_KEY and returns null.
 */
package heartbeat;

import functions.Callback;

import prefs.MutablePrefs;

public final class TimestampWriter implements Callback {
    public final long now;

    public TimestampWriter(long now) {
        this.now = now;
    }

    @Override
    public final Object invoke(Object argument) {

        ((MutablePrefs) argument).putValue(HeartbeatStore.TIMESTAMP_KEY, this.now);
        return null;
    }
}
