/*
 * Function that returns a new java.util.Random each time it is called; its shared INSTANCE backs a
 * lazily created field in AppnextAdsAdapter.
 */
package fennevio.apps.undelete.ui.fragments.ads;

import java.util.Random;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RandomProvider extends Lambda implements Function0 {
    public static final RandomProvider INSTANCE = new RandomProvider();
    RandomProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createRandom();
    }

    public final Random createRandom() {
        return new Random();
    }
}
