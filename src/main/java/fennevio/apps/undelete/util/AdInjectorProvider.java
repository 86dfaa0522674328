/*
 * Supplies the lazily created ad injector: when invoked, it asks the Injekt registry for the
 * AdInjector instance keyed by the placement given at construction. AppSettings wraps it in a
 * Kotlin lazy, so this lookup runs on first use.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import tiny.lib.ad.AdInjector;

final class AdInjectorProvider extends Lambda implements Function0
{
    @Override
    public final Object invoke()
    {
        // Look up the AdInjector by its type token, passing the captured placement
        uy.kohesive.injekt.api.InjektRegistrar container = uy.kohesive.injekt.InjektKt.getInjekt();
        uy.kohesive.injekt.api.TypeReference typeToken = (uy.kohesive.injekt.api.TypeReference) (uy.kohesive.injekt.api.FullTypeReference<AdInjector>) new uy.kohesive.injekt.api.FullTypeReference<AdInjector>() {};
        return container.getKeyedInstance(typeToken.getType(), captured);
    }

    final Object captured;

    AdInjectorProvider(Object placement)
    {
        // Arity 0, matching the no-argument Function0 this lambda implements.
        super(0);
        captured = placement;
    }
}
