package fennevio.apps.undelete.ui.fragments.ads;

import com.squareup.picasso.Picasso;

import g.a.a.a.h;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the value of the adapter's lazy picasso field. It runs once per adapter, on first use.
 */
public final class PicassoProvider extends Lambda implements Function0 {
    public static final PicassoProvider INSTANCE = new PicassoProvider();

    @Override
    public final Object invoke() {
        return g.a.a.a_2.a().a(((h) (new g.a.a.a.a_2<Picasso>() {})).a());
    }

    public PicassoProvider() {
        super(0);
    }
}
