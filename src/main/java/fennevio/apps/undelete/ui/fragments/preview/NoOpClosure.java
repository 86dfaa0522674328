/*
 * A shared one-argument function that ignores its argument and returns Unit. It is the default
 * result handler of a preview loader, so delivering a result before any handler is set does
 * nothing.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpClosure extends Lambda implements Function1 {
    public static final NoOpClosure INSTANCE = new NoOpClosure();

    public final void ignore(Object obj) {
    }

    @Override
    public Object invoke(Object obj) {
        ignore(obj);
        return Unit.INSTANCE;
    }

    NoOpClosure() {
        super(1);
    }
}
