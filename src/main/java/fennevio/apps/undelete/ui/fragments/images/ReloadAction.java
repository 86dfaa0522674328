package fennevio.apps.undelete.ui.fragments.images;

import c.Unit;
import c.e.a.Function1;
import c.e.b.Intrinsics;
import c.e.b.Lambda;

import fennevio.apps.undelete.ui.base.NotificationBuilders;

final class ReloadAction extends Lambda implements Function1 {
    public static final ReloadAction instance = new ReloadAction();

    @Override
    public Object a(Object builders) {
        this.apply((NotificationBuilders) builders);
        return Unit.a;
    }

    /**
     * Notification setup for the scan job. It only hides the notification, so the scan runs
     * without one shown.
     */
    public final void apply(NotificationBuilders $receiver) {
        Intrinsics.b($receiver, "$receiver");
        $receiver.hideNotification();
    }

    ReloadAction() {
        super(1);
    }
}
