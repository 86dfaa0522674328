/*
 * Declares host lookups: preferences by key, the PreferenceManager, and string resources.
 */
package tiny.lib.misc.app;

import android.preference.Preference;
import android.preference.PreferenceManager;

public interface PreferenceHost {
  Preference findPreference(CharSequence key);

  PreferenceManager getPreferenceManager();

  String getString(int resId);
}
