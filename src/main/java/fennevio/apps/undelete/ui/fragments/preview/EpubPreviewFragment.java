/*
 * Previews an EPUB entry as a swipeable pager. A loader opens the entry's file, parses it with
 * epublib, and fills a TabStatePagerAdapter with a cover tab, added only when a cover bitmap
 * decodes, then one web page tab per spine entry after the first. The adapter is created before
 * loading starts. It is attached to the ViewPager only in the result callback, after every tab has
 * been added. Each page tab shares the parsed Book, reads its own spine resource in the background
 * once its view exists, and hands the decoded text to LoadDataAction for display.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.io.FileDescriptorInputStream;
import fennevio.apps.undelete.util.BitmapUtils;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.Future;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

import tiny.lib.support.Async;
import tiny.lib.support.LogUtils;
import tiny.lib.support.WeakTask;
import tiny.lib.log.Log2;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ExKtFragment;
import tiny.lib.misc.app.TabStatePagerAdapter;
import tiny.lib.misc.app.ViewBinder;

@ContentView("R.layout.preview_fragment_epub")
public final class EpubPreviewFragment extends PreviewFragment {
    /**
     * Property metadata handed to the delegates below. Index 0 is viewPager and index 1 is
     * adapter, and the getters and the setter depend on that order.
     */
    static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(
            Reflection.getOrCreateKotlinClass(EpubPreviewFragment.class), "viewPager",
            "getViewPager()Landroid/support/v4/view/ViewPager;")),
            (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(
            Reflection.getOrCreateKotlinClass(EpubPreviewFragment.class), "adapter",
            "getAdapter()Ltiny/lib/misc/app/TabStatePagerAdapter;"))};
    /**
     * Looks up the ViewPager through ViewBinder when it is read, so it should be read only once
     * the fragment's view exists.
     */
    private final ReadOnlyProperty viewPagerDelegate = ViewBinder.bindView(this, null, 1, null);
    /**
     * Holds no value until setAdapter runs. Reading it earlier makes Delegates.notNull throw
     * IllegalStateException.
     */
    private final ReadWriteProperty adapterDelegate = Delegates.INSTANCE.notNull();

    /**
     * Static bridges that let the local classes inside showPreview reach this fragment's private
     * getters.
     */
    public static final int access$getScreenWidth$p(EpubPreviewFragment fragment) {
        return fragment.getScreenWidth();
    }

    public static final int access$getScreenHeight$p(EpubPreviewFragment fragment) {
        return fragment.getScreenHeight();
    }

    public static final TabStatePagerAdapter access$getAdapter$p(EpubPreviewFragment fragment) {
        return fragment.getAdapter();
    }

    public static final ViewPager access$getViewPager$p(EpubPreviewFragment fragment) {
        return fragment.getViewPager();
    }

    /**
     * Returns the display height in pixels, or 600 when the resources or their metrics are null.
     * It is used with the width as the bounds for decoding the cover.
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
        // The adapter must exist before loadPreview starts, because BookLoader reads it through
        // the notNull delegate to add tabs. The ViewPager is passed to the adapter here, but it
        // receives the adapter only in AdapterInstaller.
        setAdapter(new TabStatePagerAdapter(getChildFragmentManager(), (Context) getActivity(), getViewPager(), null));
        // Configures the PreviewLoader passed in by loadPreview: the loaded flag, the loader that
        // builds the tabs, and the result handler that shows them.
        final class PreviewConfig extends Lambda implements Function1 {
            @Override
            public Object invoke(Object receiver) {
                invoke((PreviewLoader) receiver);
                return Unit.INSTANCE;
            }

            public final void invoke(final PreviewLoader<Unit> receiver) {
                receiver.setLoaded(false);
                // Parses the entry as an EPUB and adds tabs to the adapter. Its result is Unit,
                // because the adapter holds the output.
                final class BookLoader extends Lambda implements Function1 {
                    @Override
                    public Object invoke(Object entry) {
                        invoke((StorageEntry) entry);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(StorageEntry it) {
                        try {
                            EpubReader reader = new EpubReader();
                            // The result of openFile is used both as a Closeable for cleanup and
                            // as a ParcelFileDescriptor. The entry's size is passed with the
                            // descriptor to FileDescriptorInputStream.
                            Closeable closeable = (Closeable) it.openFile();
                            // Keeps the failure that ends the block so closeFinally can close the
                            // file without losing it. A failure during close is added to it as
                            // suppressed.
                            Throwable error = null;
                            try {
                                ParcelFileDescriptor fd = (ParcelFileDescriptor) closeable;
                                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                                long size = it.getSize();
                                Book b = reader.readEpub(new FileDescriptorInputStream(fileDescriptor, size));
                                try {
                                    // A missing cover or an undecodable image throws inside this
                                    // try and is caught below, so the book still gets its page
                                    // tabs.
                                    Resource cover = b.getCoverImage();
                                    // The cover is read twice. This first stream, with the screen
                                    // size, yields the decode options, and a fresh stream is then
                                    // decoded with them.
                                    BitmapFactory.Options bo = BitmapUtils.readImageBounds(cover.getInputStream(),
                                            access$getScreenWidth$p(EpubPreviewFragment.this),
                                            access$getScreenHeight$p(EpubPreviewFragment.this));
                                    Resource coverImage = b.getCoverImage();
                                    Bitmap bm = BitmapUtils.decodeStreamWithOptions(coverImage.getInputStream(), bo);
                                    // When decoding returns null no cover tab is added, so the
                                    // first tab is then page 1.
                                    if (bm != null) {
                                        TabStatePagerAdapter adapter = access$getAdapter$p(EpubPreviewFragment.this);
                                        EpubCoverFragment fragment = new EpubCoverFragment();
                                        fragment.setImage(bm);
                                        adapter.addTab(fragment);
                                    }
                                } catch (Exception e) {
                                    // Logs the failure and carries on, so a cover failure never
                                    // stops the page tabs from being added.
                                    LogUtils.logInfo(receiver, "Error", e);
                                }
                                // Adds a page for every spine entry after the first one
                                int lastIndex = b.getSpine().size() - 1 - 1;
                                // lastIndex is the spine size minus two. With 4 spine entries the
                                // loop runs for index 0, 1 and 2 and adds pages 1, 2 and 3. With
                                // one entry or none, lastIndex is negative and no page is added.
                                if (0 <= lastIndex) {
                                    int index = 0;
                                    while (true) {
                                        if (Log2.DEBUG) {
                                            LogUtils.logInfo(receiver, "Adding page " + (index + 1), null);
                                        }
                                        TabStatePagerAdapter adapter = access$getAdapter$p(EpubPreviewFragment.this);
                                        EpubPageFragment fragment = new EpubPageFragment();
                                        fragment.setBook(b);
                                        // The page number is a spine index starting at 1, so spine
                                        // entry 0 never gets a tab.
                                        fragment.setPageNumber(index + 1);
                                        adapter.addTab(fragment);
                                        if (index == lastIndex) {
                                            break;
                                        }
                                        index++;
                                    }
                                }
                            } catch (Throwable e) {
                                // Any read or parse failure is kept for closeFinally and then
                                // rethrown, so the loader ends with that error.
                                error = e;
                                throw error;
                            } finally {
                                CloseableKt.closeFinally(closeable, error);
                            }
                        } catch (Throwable undeclared) {
                            // Every failure, including the one rethrown from the file block,
                            // leaves the loader with its original type.
                            throw sneakyThrow(undeclared);
                        }
                    }

                    BookLoader() {
                        super(1);
                    }

                    // Rethrows checked exceptions without declaring them
                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                        // The cast is not checked at run time, so the original Throwable is thrown
                        // as it is. The RuntimeException return type only lets callers write
                        // throw.
                        throw (T) thrown;
                    }
                }
                // Sets the parser as the work the PreviewLoader holds for the entry.
                receiver.setLoader(new BookLoader());
                // Called with the loader's Unit result. It attaches the filled adapter to the
                // ViewPager, so the pager first sees the complete tab list.
                final class AdapterInstaller extends Lambda implements Function1 {
                    @Override
                    public Object invoke(Object result) {
                        invoke((Unit) result);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Unit it) {
                        access$getViewPager$p(EpubPreviewFragment.this)
                                .setAdapter(access$getAdapter$p(EpubPreviewFragment.this));
                    }

                    AdapterInstaller() {
                        super(1);
                    }
                }
                receiver.setOnResult(new AdapterInstaller());
            }

            PreviewConfig() {
                super(1);
            }
        }
        loadPreview(file, new PreviewConfig());
    }

    /**
     * Must run before any getAdapter call. Each call replaces the stored adapter.
     */
    private final void setAdapter(TabStatePagerAdapter adapter) {
        adapterDelegate.setValue(this, $$delegatedProperties[1], adapter);
    }

    private final ViewPager getViewPager() {
        return (ViewPager) viewPagerDelegate.getValue(this, $$delegatedProperties[0]);
    }

    /**
     * Throws IllegalStateException if setAdapter has not run yet.
     */
    private final TabStatePagerAdapter getAdapter() {
        return (TabStatePagerAdapter) adapterDelegate.getValue(this, $$delegatedProperties[1]);
    }

    /**
     * Shows a single bitmap. setImage must be called before the view is created, because
     * onViewCreated reads the notNull image.
     */
    @ContentView("R.layout.preview_fragment_epub_image")
    public static final class EpubCoverFragment extends ExKtFragment {
        static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(EpubCoverFragment.class), "imageView",
                "getImageView()Landroid/widget/ImageView;")),
                (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(EpubCoverFragment.class), "image",
                "getImage()Landroid/graphics/Bitmap;"))};
        /**
         * Metadata index 0 goes with this ViewBinder lookup, and index 1 goes with the image
         * delegate below.
         */
        private final ReadOnlyProperty imageViewDelegate = ViewBinder.bindView(this, null, 1, null);
        private final ReadWriteProperty imageDelegate = Delegates.INSTANCE.notNull();

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Throws IllegalStateException if setImage was never called.
            getImageView().setImageBitmap(getImage());
        }

        private final ImageView getImageView() {
            return (ImageView) imageViewDelegate.getValue(this, $$delegatedProperties[0]);
        }

        public final Bitmap getImage() {
            return (Bitmap) imageDelegate.getValue(this, $$delegatedProperties[1]);
        }

        public final void setImage(Bitmap bitmap) {
            imageDelegate.setValue(this, $$delegatedProperties[1], bitmap);
        }
    }

    /**
     * Shows one spine resource of a shared Book in a WebView. setBook and setPageNumber must be
     * called before the view is created.
     */
    @ContentView("R.layout.preview_fragment_epub_page")
    public static final class EpubPageFragment extends ExKtFragment {
        static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(EpubPageFragment.class), "pageView",
                "getPageView()Landroid/webkit/WebView;")),
                (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(EpubPageFragment.class), "book",
                "getBook()Lnl/siegmann/epublib/domain/Book;"))};
        /**
         * The spine index to show. It stays 0 unless setPageNumber is called, which would show the
         * entry that the outer loader skips.
         */
        private int pageNumber;
        private final ReadOnlyProperty pageViewDelegate = ViewBinder.bindView(this, null, 1, null);
        /**
         * Holds no Book until setBook runs. Metadata index 1 belongs to it.
         */
        private final ReadWriteProperty bookDelegate = Delegates.INSTANCE.notNull();

        /**
         * Static bridge that lets LoadDataAction reach the private WebView getter.
         */
        public static final WebView access$getPageView$p(EpubPageFragment fragment) {
            return fragment.getPageView();
        }

        public final void setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        public final int getPageNumber() {
            return pageNumber;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Background work run through Async for this fragment. It decodes the page's bytes to
            // text, submits a LoadDataAction through the WeakTask, and returns the Future of that
            // submission.
            final class PageLoadTask extends Lambda<Future<Object>> implements Function1<WeakTask<EpubPageFragment>, Future<Object>> {
                @Override
                public final Future<Object> invoke(WeakTask<EpubPageFragment> receiver) {
                    try {
                        // Spine.getResource uses the stored page number as an index into the
                        // book's spine.
                        Resource res = EpubPageFragment.this.getBook().getSpine()
                                .getResource(EpubPageFragment.this.getPageNumber());
                        // The resource's declared encoding both decodes the bytes here and is
                        // passed on as the WebView's encoding. A null or unsupported name makes
                        // Charset.forName throw, which ends the task.
                        String encoding = res.getInputEncoding();
                        byte[] data = res.getData();
                        Charset charset = Charset.forName(encoding);
                        String html = new String(data, charset);
                        MediaType mt = res.getMediaType();
                        // Guesses the type from a placeholder file name that ends in the media
                        // type's default extension. guessContentTypeFromName returns null when it
                        // knows no mapping, and text/html is then used.
                        String guessed = URLConnection.guessContentTypeFromName("some." + mt.getDefaultExtension());
                        String mime = guessed != null ? guessed : "text/html";
                        return receiver.submit(new LoadDataAction(mime, encoding, html));
                    } catch (Throwable undeclared) {
                        // Failures from the read or the decode leave the task with their original
                        // type.
                        throw sneakyThrow(undeclared);
                    }
                }

                PageLoadTask() {
                    super(1);
                }

                // Rethrows checked exceptions without declaring them
                @SuppressWarnings("unchecked")
                private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            }
            // Runs each time the view is created, so a recreated view loads its page again.
            Async.doAsync(this, null, new PageLoadTask(), 1, null);
        }

        private final WebView getPageView() {
            return (WebView) pageViewDelegate.getValue(this, $$delegatedProperties[0]);
        }

        /**
         * Throws IllegalStateException until setBook is called. All page tabs of one preview share
         * the same Book instance.
         */
        public final Book getBook() {
            return (Book) bookDelegate.getValue(this, $$delegatedProperties[1]);
        }

        public final void setBook(Book book) {
            bookDelegate.setValue(this, $$delegatedProperties[1], book);
        }
    }
}
