package tiny.lib.root;

import android.app.Service;
import android.content.Context;

/** A service run by a root process on its main looper, outside the system's service manager. */
public abstract class MainLooperService extends Service {
    public MainLooperService(Context context, int version) {
        attachBaseContext(context);
    }
}
