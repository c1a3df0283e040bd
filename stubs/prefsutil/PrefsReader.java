// Stand-in for a DataStore helper that reads a preference with a default.
package prefsutil;

import prefs.MutablePrefs;
import prefs.PrefKey;

public final class PrefsReader {
  public static Object getOrDefault(MutablePrefs prefs, PrefKey key, Object defaultValue) {
    Object value = prefs.asMap().get(key);
    return value != null ? value : defaultValue;
  }
}
