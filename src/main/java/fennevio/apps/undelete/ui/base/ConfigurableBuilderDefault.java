/*
 * Default configure block for NotificationBuilders.ConfigurableBuilder. It checks that its
 * receiver is not null and changes nothing else, so a builder's configure step does nothing until
 * setConfigure installs another block.
 */
package fennevio.apps.undelete.ui.base;

import android.support.v7.app.NotificationCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ConfigurableBuilderDefault extends Lambda implements Function1 {
    /**
     * One shared instance serves as the starting configure value of every ConfigurableBuilder.
     */
    public static final ConfigurableBuilderDefault INSTANCE = new ConfigurableBuilderDefault();

    @Override
    public Object invoke(Object value) {
        // The cast assumes the argument is a NotificationCompat.Builder; invoke then returns Unit,
        // as every Function1 here does.
        apply((NotificationCompat.Builder) value);
        return Unit.INSTANCE;
    }

    public final void apply(NotificationCompat.Builder receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
    }

    ConfigurableBuilderDefault() {
        super(1);
    }
}
