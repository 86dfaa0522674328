package fennevio.apps.undelete.ui.fragments.images;

import c.e.a.Function0;
import c.e.b.Lambda;

import g.a.a.a.h;

/**
 * Provides the adapter's Picasso instance on first use, looked up by its type token.
 */
public final class PicassoProvider extends Lambda implements Function0 {
    public static final PicassoProvider instance = new PicassoProvider();

    @Override
    public final Object a() {
        return g.a.a.a_2.a().a(((h) (g.a.a.a.a_2) new PicassoTypeToken()).a());
    }

    public PicassoProvider() {
        super(0);
    }

}
