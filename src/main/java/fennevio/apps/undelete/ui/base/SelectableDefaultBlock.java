/*
 * No-op selection listener that SelectableAdapter uses until setSelectionListener replaces it. It
 * accepts any value, including null, and returns Unit.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class SelectableDefaultBlock extends Lambda implements Function1 {
    public static final SelectableDefaultBlock INSTANCE = new SelectableDefaultBlock();

    @Override
    public Object invoke(Object value) {
        accept(value);
        return Unit.INSTANCE;
    }

    public final void accept(Object value) {
    }

    SelectableDefaultBlock() {
        super(1);
    }
}
