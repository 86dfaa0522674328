package tiny.lib.misc.settings;

import android.content.Context;
import android.content.SharedPreferences;

/** Settings kept in a preferences file of their own, named by the subclass. */
public abstract class PreferencesBase {
    protected final Context context;

    protected PreferencesBase(Context context) {
        this.context = context;
    }

    public abstract String getPreferencesFileName();

    protected SharedPreferences getPreferences() {
        String name = getPreferencesFileName();
        if (name.endsWith(".xml")) name = name.substring(0, name.length() - 4);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
