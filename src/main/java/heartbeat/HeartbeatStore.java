/*
 * Persists heartbeat dates in a PrefsStore named by the persistence key, one string set per user
 * agent. formatDate gives the day string used throughout. findKey and removeEntry work on a
 * MutablePrefs handed in by an edit, while getAllHeartbeats reads the store's current data
 * directly. Because a set value marks an agent, the non-set keys below can share the same prefs
 * without being taken for agents.
 */
package heartbeat;

import android.content.Context;

import prefs.MutablePrefs;
import prefs.PrefKey;
import prefs.PrefsStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Stores, per user agent, the set of dates a heartbeat was recorded on. Every Set-valued pref is
 * an agent's dates; the other keys are below.
 */
public final class HeartbeatStore {
    public static final PrefKey LAST_ENTRY_KEY = new PrefKey("last-entry-date");
    public static final PrefKey HEARTBEAT_COUNT_KEY = new PrefKey("heartbeat-count");
    public static final PrefKey TIMESTAMP_KEY = new PrefKey("last-timestamp");

    /**
     * All reads and writes go through this one store; getAllHeartbeats reads its data() directly
     * instead of through an edit.
     */
    public final PrefsStore dataStore;

    public HeartbeatStore(Context context, String persistenceKey) {
        this.dataStore = new PrefsStore(context, persistenceKey);
    }

    /** The UTC date as "yyyy-MM-dd", so that dates sort by time. */
    public String formatDate(long millis) {
        // A new formatter is made on every call, because SimpleDateFormat keeps internal state and
        // cannot be shared across threads. Locale.US keeps the digits ASCII whatever the device
        // locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The key of the agent whose dates hold this date, or null. */
    public PrefKey findKey(MutablePrefs prefs, String date) {
        // Returns the first agent whose set holds the date. Non-set values such as the count are
        // skipped by the instanceof test.
        for (Map.Entry entry : (Set<Map.Entry>) prefs.asMap().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Set && ((Set) value).contains(date)) {
                return (PrefKey) entry.getKey();
            }
        }
        return null;
    }

    /** Drops the date from its agent, and the agent when no date is left. */
    public void removeEntry(MutablePrefs prefs, String date) {
        PrefKey key = findKey(prefs, date);
        if (key == null) return;
        // The stored set is copied and only the copy is changed, so the set object held by the
        // prefs is never modified in place. The copy is then written back, or the key is dropped.
        Set<String> dates = new HashSet<>((Set<String>) prefs.asMap().get(key));
        dates.remove(date);
        if (dates.isEmpty()) {
            prefs.remove(key);
        } else {
            prefs.putStringSet(key, dates);
        }
    }

    /** An entry per stored agent that has dates, with its dates in order. */
    public ArrayList<HeartbeatEntry> getAllHeartbeats() {
        ArrayList<HeartbeatEntry> entries = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) dataStore.data().asMap().entrySet()) {
            Object value = entry.getValue();
            // Empty sets are skipped, so no entry comes back without dates.
            if (value instanceof Set && !((Set) value).isEmpty()) {
                // TreeSet orders the dates as strings. With yyyy-MM-dd that is also time order, so
                // day 2 of a month sorts before day 30.
                entries.add(new HeartbeatEntry(((PrefKey) entry.getKey()).name, new ArrayList<>(new TreeSet<String>((Set) value))));
            }
        }
        return entries;
    }
}
