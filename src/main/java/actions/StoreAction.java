/*
 * Inside an edit of the heartbeat prefs, removes every Set-valued entry (each agent's date set)
 * and then the heartbeat count, and returns null. The edit passes its MutablePrefs in as the
 * argument, and every other key is left as it is.
 */
package actions;

import functions.Callback;

import heartbeat.HeartbeatStore;

import prefs.MutablePrefs;
import prefs.PrefKey;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * An edit of the heartbeat store picked by kind; kind 2, the one in use, clears the stored
 * heartbeats and their count once a payload has been taken. The last entry date stays, so a
 * heartbeat already sent today is not recorded again.
 */
public final class StoreAction implements Callback {
    public final HeartbeatStore store;
    public final int kind;

    public StoreAction(HeartbeatStore store, int kind) {
        this.store = store;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object argument) {
        MutablePrefs prefs = (MutablePrefs) argument;
        ArrayList<PrefKey> agentKeys = new ArrayList<>();
        // Keys are gathered in a first pass and removed in a second, so nothing is removed while
        // the entry set is being walked.
        for (Map.Entry entry : (Set<Map.Entry>) prefs.asMap().entrySet()) {
            if (entry.getValue() instanceof Set) agentKeys.add((PrefKey) entry.getKey());
        }
        for (PrefKey key : agentKeys) {
            prefs.remove(key);
        }
        prefs.remove(HeartbeatStore.HEARTBEAT_COUNT_KEY);
        return null;
    }
}
