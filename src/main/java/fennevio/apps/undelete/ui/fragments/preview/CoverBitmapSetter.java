/*
 * Task that sets a decoded cover bitmap on the audio preview's cover image view; extractCover in
 * AudioPreviewFragment passes it to runOnUi, the fragment's UI-thread helper.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CoverBitmapSetter extends Lambda implements Function0 {
    final Bitmap bitmap;
    final AudioPreviewFragment fragment;
    final MediaMetadataRetriever retriever;

    /**
     * Goes through the static accessor because the fragment's cover view getter is private.
     */
    public final void setCoverBitmap() {
        AudioPreviewFragment.access$getCoverView$p(fragment).setImageBitmap(bitmap);
    }

    CoverBitmapSetter(Bitmap bitmap, AudioPreviewFragment fragment, MediaMetadataRetriever retriever) {
        super(0);
        this.bitmap = bitmap;
        this.fragment = fragment;
        this.retriever = retriever;
    }

    @Override
    public Object invoke() {
        this.setCoverBitmap();
        return Unit.INSTANCE;
    }
}
