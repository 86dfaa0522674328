package tiny.lib.misc.c;

import android.content.Context;

/** A holder of views that belong to one context. */
public class BaseViewHolder {
    protected final Context context;

    public BaseViewHolder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
