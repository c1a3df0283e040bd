package heartbeat;

import functions.Callback;

import prefs.MutablePrefs;
import prefs.PrefKey;

/**
 * Writes the agent to LAST_ENTRY_KEY and then calls removeEntry for it, both inside the same edit.
 */
public final class AgentRecorder implements Callback {

    public AgentRecorder(HeartbeatStore store, String agent) {
        this.store = store;
        this.agent = agent;
    }

    public final HeartbeatStore store;
    public final String agent;

    @Override
    public final Object invoke(Object argument) {

        MutablePrefs transaction = (MutablePrefs) argument;

        // Throws NullPointerException before any write if store is null.
        this.store.getClass();
        PrefKey key = HeartbeatStore.LAST_ENTRY_KEY;
        transaction.putValue(key, this.agent);

        this.store.removeEntry(transaction, this.agent);

        return null;

    }
}
