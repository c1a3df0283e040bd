// Stand-in for AndroidX DataStore of preferences: it keeps them in a SharedPreferences file.
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import functions.Callback;

import java.util.Map;
import java.util.Set;

public final class PrefsStore {
  public final SharedPreferences preferences;

  public PrefsStore(Context context, String name) {
    this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /** A copy of the stored preferences. */
  public synchronized MutablePrefs data() {
    MutablePrefs prefs = new MutablePrefs();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      prefs.putValue(new PrefKey(entry.getKey()), entry.getValue());
    }
    return prefs;
  }

  /** Runs the callback on the current preferences and saves what it leaves. */
  @SuppressWarnings("unchecked")
  public synchronized MutablePrefs edit(Callback transform) {
    MutablePrefs prefs = data();
    transform.invoke(prefs);
    SharedPreferences.Editor editor = preferences.edit().clear();
    for (Map.Entry<PrefKey, Object> entry : ((Map<PrefKey, Object>) prefs.asMap()).entrySet()) {
      String name = entry.getKey().name;
      Object value = entry.getValue();
      if (value instanceof Set) {
        editor.putStringSet(name, (Set<String>) value);
      } else if (value instanceof Long) {
        editor.putLong(name, (Long) value);
      } else {
        // Values other than Set, Long and String fail this cast; DataStore also stores Int,
        // Boolean, Float and Double.
        editor.putString(name, (String) value);
      }
    }
    editor.commit();
    return prefs;
  }
}
