package heartbeat;

import functions.Callback;

import prefs.MutablePrefs;

/**
 * Writes the date to LAST_ENTRY_KEY and then calls removeEntry for it, both inside the same edit.
 */
public final class AgentRecorder implements Callback {

    public AgentRecorder(HeartbeatStore store, String date) {
        this.store = store;
        this.date = date;
    }

    public final HeartbeatStore store;
    public final String date;

    @Override
    public final Object invoke(Object argument) {

        MutablePrefs transaction = (MutablePrefs) argument;

        // Throws NullPointerException before any write if store is null.
        this.store.getClass();
        transaction.putValue(HeartbeatStore.LAST_ENTRY_KEY, this.date);

        this.store.removeEntry(transaction, this.date);

        return null;

    }
}
