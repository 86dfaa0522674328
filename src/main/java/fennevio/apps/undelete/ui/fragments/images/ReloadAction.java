/*
 * Hides the job's notification when applied to its NotificationBuilders; despite the class name,
 * it does nothing else. JobFragmentSetup passes the shared instance to configureNotification, so
 * the image scan runs without a notification.
 */
package fennevio.apps.undelete.ui.fragments.images;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.ui.base.NotificationBuilders;

final class ReloadAction extends Lambda implements Function1 {
    public static final ReloadAction instance = new ReloadAction();

    @Override
    public Object invoke(Object builders) {
        this.apply((NotificationBuilders) builders);
        return Unit.INSTANCE;
    }

    public final void apply(NotificationBuilders $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        $receiver.hideNotification();
    }

    ReloadAction() {
        super(1);
    }
}
