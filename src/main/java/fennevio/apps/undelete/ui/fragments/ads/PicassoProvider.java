/*
 * Lazy initializer that returns the Picasso instance registered with Injekt, looked up by its full
 * generic type; AppnextAdsAdapter's picasso field uses its shared INSTANCE.
 */
package fennevio.apps.undelete.ui.fragments.ads;

import com.squareup.picasso.Picasso;

import uy.kohesive.injekt.api.TypeReference;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PicassoProvider extends Lambda implements Function0 {
    public static final PicassoProvider INSTANCE = new PicassoProvider();

    @Override
    public final Object invoke() {
        return uy.kohesive.injekt.InjektKt.getInjekt().getInstance(((TypeReference) (new uy.kohesive.injekt.api.FullTypeReference<Picasso>() {})).getType());
    }

    public PicassoProvider() {
        super(0);
    }
}
