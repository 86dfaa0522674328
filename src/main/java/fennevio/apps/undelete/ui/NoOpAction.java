package fennevio.apps.undelete.ui;

import c.e.b.m;
import c.o;

// Toast action that does nothing.
final class NoOpAction extends m implements c.e.a.a_2 {
    /**
     * Stateless, so one shared instance serves every toast.
     */
    public static final NoOpAction INSTANCE = new NoOpAction();

    NoOpAction() {
        super(0);
    }

    @Override
    public Object a() {
        noOp();
        return o.a;
    }

    public final void noOp() {
    }
}
