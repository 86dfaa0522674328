/*
 * Previews an image entry by decoding it to a bitmap bounded by the screen size and showing it in
 * one ImageView. showPreview configures a PreviewLoader whose loader decodes either straight from
 * a seekable entry or from a stream opened on the entry's volume. Its result handler puts the
 * bitmap into the view. A null decode is turned into a NullPointerException, so the loader never
 * returns null.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.util.BitmapUtils;

import java.io.Closeable;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBinder;

@ContentView("R.layout.preview_fragment_image")
public final class ImagePreviewFragment extends PreviewFragment {
    /**
     * Metadata for the imageView delegate. Index 0 is its only entry.
     */
    static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(
            Reflection.getOrCreateKotlinClass(ImagePreviewFragment.class), "imageView",
            "getImageView()Landroid/widget/ImageView;"))};
    /**
     * Looks up the ImageView through ViewBinder, so it should be read only once the view exists.
     */
    private final ReadOnlyProperty imageViewDelegate = ViewBinder.bindView(this, null, 1, null);

    /**
     * Static bridges that let the local classes inside showPreview reach the private getters.
     */
    public static final int access$getScreenWidth$p(ImagePreviewFragment fragment) {
        return fragment.getScreenWidth();
    }

    public static final int access$getScreenHeight$p(ImagePreviewFragment fragment) {
        return fragment.getScreenHeight();
    }

    public static final ImageView access$getImageView$p(ImagePreviewFragment fragment) {
        return fragment.getImageView();
    }

    /**
     * Returns the display height in pixels, or 600 when the resources or their metrics are null.
     * It is passed with the width as the decode bounds.
     */
    private final int getScreenHeight() {
        Resources resources = getResources();
        if (resources != null) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (displayMetrics != null) {
                return displayMetrics.heightPixels;
            }
        }
        return 600;
    }

    /**
     * Same as getScreenHeight but for the width, with the same 600 fallback.
     */
    private final int getScreenWidth() {
        Resources resources = getResources();
        if (resources != null) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (displayMetrics != null) {
                return displayMetrics.widthPixels;
            }
        }
        return 600;
    }

    @Override
    protected void showPreview(StorageEntry file) {
        final class PreviewConfig extends Lambda implements Function1 {
            @Override
            public Object invoke(Object receiver) {
                invoke((PreviewLoader) receiver);
                return Unit.INSTANCE;
            }

            public final void invoke(PreviewLoader<Bitmap> receiver) {
                // The EPUB preview passes false here, while this one marks itself loaded before
                // the loader is set.
                receiver.setLoaded(true);
                // Returns the decoded bitmap for the entry. The decode path depends on whether the
                // entry is seekable.
                final class BitmapLoader extends Lambda<Bitmap> implements Function1<StorageEntry, Bitmap> {
                    @Override
                    public final Bitmap invoke(StorageEntry it) {
                        try {
                            Bitmap bitmap;
                            // A seekable entry is decoded by BitmapUtils directly from the entry,
                            // with the screen size as the bounds.
                            if (it.isSeekable()) {
                                bitmap = BitmapUtils.decodeFromFile(it, access$getScreenWidth$p(ImagePreviewFragment.this),
                                        access$getScreenHeight$p(ImagePreviewFragment.this));
                                // throwNpe throws NullPointerException, so an undecodable image
                                // fails the loader instead of returning null.
                                if (bitmap == null) {
                                    Intrinsics.throwNpe();
                                }
                            } else {
                                // openStream must return a SeekableInputStream, or the cast below
                                // throws ClassCastException.
                                Closeable closeable = (Closeable) it.openStream(it.getVolume());
                                // Keeps any decode failure so closeFinally can close the stream
                                // and attach a failure during close to it as suppressed.
                                Throwable error = null;
                                try {
                                    // The entry and its open stream are decoded together, with the
                                    // same screen bounds as the seekable path.
                                    bitmap = BitmapUtils.decodeFromDataSource(it, (SeekableInputStream) closeable,
                                            access$getScreenWidth$p(ImagePreviewFragment.this),
                                            access$getScreenHeight$p(ImagePreviewFragment.this));
                                    if (bitmap == null) {
                                        Intrinsics.throwNpe();
                                    }
                                } catch (Throwable e) {
                                    error = e;
                                    throw error;
                                } finally {
                                    // The stream is closed on both success and failure, before the
                                    // bitmap is returned.
                                    CloseableKt.closeFinally(closeable, error);
                                }
                            }
                            return bitmap;
                        } catch (Throwable undeclared) {
                            // Failures leave with their original type, including the
                            // NullPointerException from a null decode.
                            throw sneakyThrow(undeclared);
                        }
                    }

                    BitmapLoader() {
                        super(1);
                    }

                    // Rethrows checked exceptions without declaring them
                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                        // The cast is not checked at run time, so the original Throwable is thrown
                        // unchanged.
                        throw (T) thrown;
                    }
                }
                receiver.setLoader(new BitmapLoader());
                // Puts the loaded bitmap into the ImageView.
                final class ResultHandler extends Lambda implements Function1 {
                    @Override
                    public Object invoke(Object result) {
                        invoke((Bitmap) result);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Bitmap it) {
                        access$getImageView$p(ImagePreviewFragment.this).setImageBitmap(it);
                    }

                    ResultHandler() {
                        super(1);
                    }
                }
                receiver.setOnResult(new ResultHandler());
            }

            PreviewConfig() {
                super(1);
            }
        }
        loadPreview(file, new PreviewConfig());
    }

    private final ImageView getImageView() {
        return (ImageView) imageViewDelegate.getValue(this, $$delegatedProperties[0]);
    }
}
