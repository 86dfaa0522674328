/*
 * Creates the handler that the fragment's two dispatchers and the ads controller share. It builds
 * the handler from the app's executors and passes no explicit looper.
 */
package fennevio.apps.undelete.ui.fragments.images;

import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import tiny.lib.support.android.app.Ex;
import tiny.lib.kt.ext.ex.ExThreadsExtension;

final class UiHandlerFactory extends Lambda implements Function0 {
    public static final UiHandlerFactory instance = new UiHandlerFactory();

    @Override
    public Object invoke() {
        return this.createHandler();
    }

    public final ExThreadsExtension.Handler createHandler() {
        return ExThreadsExtension.handler(Ex.INSTANCE.executors(), (Looper) null, 1, (Object) null);
    }

    UiHandlerFactory() {
        super(0);
    }
}
