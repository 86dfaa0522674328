/*
 * Supplies Picasso from the Injekt registry, looked up by the full type that PicassoTypeToken
 * carries. ItemsAdapter uses the shared instance as the initialiser of its lazy Picasso, so the
 * lookup runs on first use.
 */
package fennevio.apps.undelete.ui.fragments.images;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import uy.kohesive.injekt.api.TypeReference;

public final class PicassoProvider extends Lambda implements Function0 {
    public static final PicassoProvider instance = new PicassoProvider();

    @Override
    public final Object invoke() {
        return uy.kohesive.injekt.InjektKt.getInjekt().getInstance(((TypeReference) (uy.kohesive.injekt.api.FullTypeReference) new PicassoTypeToken()).getType());
    }

    public PicassoProvider() {
        super(0);
    }

}
