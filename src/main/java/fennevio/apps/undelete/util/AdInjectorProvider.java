package fennevio.apps.undelete.util;

import c.e.a.Function0;
import c.e.b.Lambda;

import tiny.lib.ad.AdInjector;

/**
 * Factory for the lazy AdInjector. invoke looks the injector up by type, passing the placement
 * given at construction.
 */
final class AdInjectorProvider extends Lambda implements Function0
{
    @Override
    public final Object invoke()
    {
        // Look up the AdInjector by its type token, passing the captured placement
        g.a.a.a.f_2 container = g.a.a.a_2.a();
        g.a.a.a.h typeToken = (g.a.a.a.h) (g.a.a.a.a_2<AdInjector>) new g.a.a.a.a_2<AdInjector>() {};
        return container.a(typeToken.a(), captured);
    }

    final Object captured;

    AdInjectorProvider(Object placement)
    {
        super(0);
        captured = placement;
    }
}
