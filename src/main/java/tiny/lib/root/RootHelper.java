package tiny.lib.root;

import android.content.Context;

/** Root access for an app's helpers; the storage service runs as root already, so it holds only the context. */
public class RootHelper {
    public RootHelper(Context context) {
    }
}
