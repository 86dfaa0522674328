/*
 * Shared no-op zero-argument function, used by SmsExportSelectFragment as its restore-to-file
 * callback until a caller installs another.
 */
package fennevio.apps.undelete.ui.fragments;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DefaultRestoreToFileAction extends Lambda implements Function0 {
    public static final DefaultRestoreToFileAction INSTANCE = new DefaultRestoreToFileAction();

    DefaultRestoreToFileAction() {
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
