/*
 * Shared no-op zero-argument function, used by SmsExportSelectFragment as its
 * restore-to-system-log callback until a caller installs another.
 */
package fennevio.apps.undelete.ui.fragments;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DefaultRestoreToSystemLogAction extends Lambda implements Function0 {
    public static final DefaultRestoreToSystemLogAction INSTANCE = new DefaultRestoreToSystemLogAction();

    DefaultRestoreToSystemLogAction() {
        super(0);
    }

    @Override
    public Object invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
    }
}
