// Stand-in for AndroidX DataStore's mutable preferences: the values an edit works on.
package prefs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MutablePrefs {
  private final Map<PrefKey, Object> values = new HashMap<>();

  public void putValue(PrefKey key, Object value) {
    values.put(key, value);
  }

  public void putStringSet(PrefKey key, Set<String> value) {
    values.put(key, value);
  }

  public void remove(PrefKey key) {
    values.remove(key);
  }

  /** The values keyed by PrefKey; read only. */
  public Map asMap() {
    return Collections.unmodifiableMap(values);
  }
}
