/*
 * Records one heartbeat date for one agent inside a store edit, keeping a running count and the
 * last recorded date. A repeat of the last date only moves that date to this agent when findKey
 * returns a key named for a different agent. A new date is added to the agent's set, the count
 * goes up by one and the last date is updated. When that would make the count reach 30, the
 * smallest date across all agents is removed first.
 */
package heartbeat;

import functions.Callback;

import prefs.MutablePrefs;
import prefs.PrefKey;

import prefsutil.PrefsReader;

import util.Helpers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This runs inside a store edit with the mutable prefs as its argument. The path it takes depends
 * on whether LAST_ENTRY_KEY equals the date field.
 */
public final class HeartbeatTransaction implements Callback {
    public final HeartbeatStore store;
    public final String date;
    public final String agent;
    public final PrefKey agentKey;

    public HeartbeatTransaction(HeartbeatStore store, String date, String agent, PrefKey agentKey) {
        this.store = store;
        this.date = date;
        this.agent = agent;
        this.agentKey = agentKey;
    }

    @Override
    public final Object invoke(Object argument) {

        MutablePrefs transaction = (MutablePrefs) argument;
        String storedDate = (String) PrefsReader.getOrDefault(transaction, HeartbeatStore.LAST_ENTRY_KEY, "");

        if (storedDate.equals(date)) {
            PrefKey newDateKey = store.findKey(transaction, date);
            // A rewrite happens only when findKey returns a key whose name differs from agent. A
            // null key leaves everything as it is.
            if (newDateKey != null && !newDateKey.name.equals(agent)) {
                synchronized (store) {
                    store.removeEntry(transaction, date);

                    // Add today's entry.
                    Set<String> existingDates =
                            new HashSet<>((Collection) PrefsReader.getOrDefault(transaction, agentKey, new HashSet<>()));
                    // Adding to a copy of agentKey's set keeps this agent's earlier dates and
                    // leaves the collection read from the prefs untouched.
                    existingDates.add(date);
                    transaction.putStringSet(agentKey, existingDates);
                }
            }
        } else {
            long heartbeatCount = (Long) PrefsReader.getOrDefault(transaction, HeartbeatStore.HEARTBEAT_COUNT_KEY, 0L);
            // Example: a stored count of 29 makes 29 + 1 equal 30, so the oldest date is pruned,
            // the count drops to 28, and the write below stores 29 again; a count already above 29
            // skips pruning.
            if (heartbeatCount + 1 == 30L) {
                synchronized (store) {

                    long currentHeartbeatCount = (long) PrefsReader.getOrDefault(transaction, HeartbeatStore.HEARTBEAT_COUNT_KEY, 0L);
                    String oldestDate = null;
                    String oldestAgent = "";
                    Set<String> oldestDates = new HashSet<>();

                    // Every Set-valued pref is treated as an agent's dates; the scan keeps the
                    // smallest by String.compareTo, which is the earliest only if the stored date
                    // format sorts in time order.
                    for (Map.Entry entry : (Set<Map.Entry>) transaction.asMap().entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof Set) {
                            Set<String> dateSet = (Set<String>) value;

                            for (String dateStr : dateSet) {
                                if (oldestDate == null || oldestDate.compareTo(dateStr) > 0) {
                                    oldestDate = dateStr;
                                    oldestAgent = ((PrefKey) entry.getKey()).name;
                                    oldestDates = dateSet;
                                }
                            }
                        }
                    }

                    // The winning set is copied and written back without the oldest date, under a
                    // key rebuilt from that agent's name.
                    Set<String> updatedDates = new HashSet<>(oldestDates);
                    updatedDates.remove(oldestDate);
                    transaction.putStringSet(Helpers.stringSetKey(oldestAgent), updatedDates);

                    heartbeatCount = currentHeartbeatCount - 1L;
                    transaction.putValue(HeartbeatStore.HEARTBEAT_COUNT_KEY, heartbeatCount);
                }
            }

            // heartbeatCount is now either the stored count or the pruned one, so the count
            // written below is one more than what remains.
            Set<String> existingDates = new HashSet<>((Collection) PrefsReader.getOrDefault(transaction, agentKey, new HashSet<>()));
            existingDates.add(date);
            transaction.putStringSet(agentKey, existingDates);
            transaction.putValue(HeartbeatStore.HEARTBEAT_COUNT_KEY, heartbeatCount + 1L);
            transaction.putValue(HeartbeatStore.LAST_ENTRY_KEY, date);
        }

        return null;
    }
}
