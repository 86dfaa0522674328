/*
 * Does nothing and returns Unit when invoked; JobFragmentSetup installs its single shared instance
 * as the scan job's completion callback.
 */
package fennevio.apps.undelete.ui.fragments.images;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EmptyCallback extends Lambda implements Function0 {
    public static final EmptyCallback instance = new EmptyCallback();

    @Override
    public Object invoke() {
        this.noOp();
        return Unit.INSTANCE;
    }

    public final void noOp() {
    }

    EmptyCallback() {
        super(0);
    }

}
