package tiny.lib.misc.util;

import android.os.Handler;
import android.os.Looper;

/** A Handler that serves one worker thread's queue. */
public class MessageHandler extends Handler {
    public MessageHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
