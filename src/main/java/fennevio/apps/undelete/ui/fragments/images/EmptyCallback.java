package fennevio.apps.undelete.ui.fragments.images;

import c.Unit;
import c.e.a.Function0;
import c.e.b.Lambda;

/**
 * Completion callback that does nothing; the list is already filled as entries arrive.
 */
final class EmptyCallback extends Lambda implements Function0 {
    public static final EmptyCallback instance = new EmptyCallback();

    @Override
    public Object a() {
        this.noOp();
        return Unit.a;
    }

    public final void noOp() {
    }

    EmptyCallback() {
        super(0);
    }

}
