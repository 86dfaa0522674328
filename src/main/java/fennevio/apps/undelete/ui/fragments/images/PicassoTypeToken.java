package fennevio.apps.undelete.ui.fragments.images;

import com.j.a.Picasso;

import g.a.a.a.a_2;

/**
 * Type token carrying Picasso as its generic argument for PicassoProvider's lookup.
 */
public final class PicassoTypeToken extends a_2<Picasso> {
    PicassoTypeToken() {
    }
}
