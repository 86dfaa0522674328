package fennevio.apps.undelete.ui.fragments.images;

import android.os.Looper;

import c.e.a.Function0;
import c.e.b.Lambda;

import tiny.lib.kt.ext.ex.Ex;
import tiny.lib.kt.ext.ex.ExThreadsExtension;

final class UiHandlerFactory extends Lambda implements Function0 {
    public static final UiHandlerFactory instance = new UiHandlerFactory();

    @Override
    public Object a() {
        return this.createHandler();
    }

    /**
     * Creates the handler shared by the dispatchers and the ad controller. Each fragment gets its
     * own, since the lazy holding it is per fragment.
     */
    public final ExThreadsExtension.Handler createHandler() {
        return ExThreadsExtension.handler(Ex.INSTANCE.threads(), (Looper) null, 1, (Object) null);
    }

    UiHandlerFactory() {
        super(0);
    }
}
