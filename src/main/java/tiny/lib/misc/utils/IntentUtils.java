package tiny.lib.misc.utils;

import android.content.Intent;

import tiny.lib.misc.AppContext;

public final class IntentUtils {
    private IntentUtils() {
    }

    /** An explicit intent for the given component class, on the application context. */
    public static Intent getIntent(Class<?> type) {
        return new Intent(AppContext.getContext(), type);
    }
}
