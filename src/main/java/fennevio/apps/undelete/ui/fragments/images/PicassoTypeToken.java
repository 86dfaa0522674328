/*
 * Keeps the Picasso type at runtime so Injekt can find the registered instance.
 */
package fennevio.apps.undelete.ui.fragments.images;

import com.squareup.picasso.Picasso;

import uy.kohesive.injekt.api.FullTypeReference;

public final class PicassoTypeToken extends FullTypeReference<Picasso> {
    PicassoTypeToken() {
    }
}
