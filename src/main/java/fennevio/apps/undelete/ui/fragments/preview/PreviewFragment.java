/*
 * Base fragment for file previews. onViewCreated finds the file to show and hands it to the
 * subclass's showPreview. Subclasses call loadPreview, which lets them configure a PreviewLoader,
 * shows the progress bar and runs the load asynchronously through LoadPreviewTask. Results come
 * back through ShowPreviewResult, which uses showLoading, showError and showMetaData. Those
 * methods switch between the progress bar, preview frame, no-preview text and metadata text views.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileEntry;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.util.FileRecoveryManager;

import java.util.Set;

import tiny.lib.support.Async;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ExKtFragment;
import tiny.lib.misc.app.ViewBinder;

@ContentView(value = "R.layout.preview_fragment")
public abstract class PreviewFragment extends ExKtFragment {
    /**
     * These property references serve only as keys passed to the view delegates below. Each
     * getter's index must match its position here: 0 no-preview text, 1 metadata text, 2 progress
     * bar, 3 preview frame.
     */
    static final KProperty[] viewProperties = {
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class),
                    "noPreviewText", "getNoPreviewText()Landroid/widget/TextView;")),
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class),
                    "textOverflow", "getTextOverflow()Landroid/widget/TextView;")),
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class),
                    "previewProgress", "getPreviewProgress()Landroid/widget/ProgressBar;")),
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class),
                    "previewFrame", "getPreviewFrame()Landroid/view/ViewGroup;"))
    };
    private final ReadOnlyProperty noPreviewTextProp = ViewBinder.bindView(this, null, 1, null);
    private final ReadOnlyProperty textOverflowProp = ViewBinder.bindView(this, null, 1, null);
    private final ReadOnlyProperty previewProgressProp = ViewBinder.bindView(this, null, 1, null);
    private final ReadOnlyProperty previewFrameProp = ViewBinder.bindView(this, null, 1, null);

    /** Describes how a preview is loaded in the background and how the result is shown. */
    protected static final class PreviewLoader<R> {
        /**
         * The load function is held in a notNull delegate, so reading getLoad before setLoad or
         * setLoader throws IllegalStateException.
         */
        static final KProperty[] loaderProperties = {
                (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewLoader.class),
                        "load", "getLoad()Lkotlin/jvm/functions/Function1;"))
        };
        private final ReadWriteProperty loadProp = Delegates.INSTANCE.notNull();
        /**
         * When true, ShowPreviewResult also writes the file's metadata after the result handler
         * runs.
         */
        private boolean loaded;
        /**
         * This defaults to NoOpClosure, so a loader without a handler can still deliver its
         * result.
         */
        private Function1<? super R, Unit> onResult;

        public PreviewLoader() {
            onResult = (Function1) NoOpClosure.INSTANCE;
        }

        public final Function1<StorageEntry, R> getLoad() {
            return (Function1) this.loadProp.getValue(this, loaderProperties[0]);
        }

        public final Function1<R, Unit> getOnResult() {
            return (Function1<R, Unit>) this.onResult;
        }

        public final boolean isLoaded() {
            return this.loaded;
        }

        public final void setLoad(Function1<? super StorageEntry, ? extends R> function1) {
            Intrinsics.checkParameterIsNotNull(function1, "<set-?>");
            this.loadProp.setValue(this, loaderProperties[0], function1);
        }

        /**
         * Behaves the same as setLoad; only the name in the null-check message differs.
         */
        public final void setLoader(Function1<? super StorageEntry, ? extends R> function1) {
            Intrinsics.checkParameterIsNotNull(function1, "closure");
            setLoad(function1);
        }

        public final void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public final void setOnResult(Function1<? super R, Unit> function1) {
            Intrinsics.checkParameterIsNotNull(function1, "closure");
            this.onResult = function1;
        }
    }

    protected abstract void showPreview(StorageEntry storageEntry);

    /**
     * Passing true shows only the progress bar. Passing false shows the preview frame and metadata
     * text and hides the progress bar and no-preview text.
     */
    protected final void showLoading(boolean loading) {
        if (loading) {
            getPreviewProgress().setVisibility(View.VISIBLE);
            getPreviewFrame().setVisibility(View.GONE);
            getNoPreviewText().setVisibility(View.GONE);
            getTextOverflow().setVisibility(View.GONE);
            return;
        }
        getPreviewProgress().setVisibility(View.GONE);
        getPreviewFrame().setVisibility(View.VISIBLE);
        getNoPreviewText().setVisibility(View.GONE);
        getTextOverflow().setVisibility(View.VISIBLE);
    }

    /**
     * Zero means no error: only the no-preview text is hidden and the other views are left as they
     * are. Any other value is a string resource, shown in place of the progress bar and preview
     * frame. The metadata text is not touched.
     */
    protected final void showError(int error) {
        if (error == 0) {
            getNoPreviewText().setVisibility(View.GONE);
            return;
        }
        getNoPreviewText().setVisibility(View.VISIBLE);
        getNoPreviewText().setText(error);
        getPreviewProgress().setVisibility(View.GONE);
        getPreviewFrame().setVisibility(View.GONE);
    }

    /** Calls showError, using the generic failure message when bit 0 of the mask is set. */
    public static void showError$default(PreviewFragment previewFragment, int i, int i2, Object obj) {
        // Any non-null trailing argument is rejected.
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showError");
        }
        // With mask 1, i is replaced by R.string.no_preview_failed. With mask 0, i passes through,
        // so showError$default(f, 0, 0, null) only hides the error text.
        if ((i2 & 1) != 0) {
            i = R.string.no_preview_failed;
        }
        previewFragment.showError(i);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The file index is looked up first in the saved state, then in the arguments; -1 marks it
        // absent.
        int fileId = savedInstanceState != null ? savedInstanceState.getInt(FileRecoveryManager.Companion.getIndexFileName(), -1) : -1;
        if (fileId == -1) {
            fileId = getArguments().getInt(FileRecoveryManager.Companion.getIndexFileName(), -1);
        }
        // Without an index nothing is shown, even if a FileEntry was passed.
        if (fileId == -1) {
            showError(R.string.no_preview_failed);
            return;
        }
        FileEntry parcelable;
        // A FileEntry parcel under generic_fo is preferred, from saved state before arguments.
        // Only when none is found is the entry fetched by index from FileRecoveryManager.
        if (savedInstanceState == null || (parcelable = (FileEntry) savedInstanceState.getParcelable("generic_fo")) == null) {
            Bundle arguments2 = getArguments();
            parcelable = arguments2 != null ? (FileEntry) arguments2.getParcelable("generic_fo") : null;
        }
        StorageEntry file = parcelable != null ? (StorageEntry) parcelable : FileRecoveryManager.getInstance().getFileAt(fileId);
        // A missing entry at that index shows the failure message instead of a preview.
        if (file != null) {
            showPreview(file);
        } else {
            showError(R.string.no_preview_failed);
        }
    }

    /**
     * The preview function configures the loader synchronously on the calling thread, before the
     * progress bar shows. If it never sets a load function, getLoad throws inside the task and the
     * failure message is shown.
     */
    protected final <T> void loadPreview(StorageEntry file, Function1<? super PreviewLoader<T>, Unit> preview) {
        Intrinsics.checkParameterIsNotNull(file, "file");
        Intrinsics.checkParameterIsNotNull(preview, "preview");
        PreviewLoader<T> loader = new PreviewLoader<>();
        ((Function1) preview).invoke(loader);
        showLoading(true);
        // The load and the delivery of its result happen in LoadPreviewTask; this method returns
        // without waiting for either.
        Async.doAsync(this, null, new LoadPreviewTask(loader, file), 1, null);
    }

    public final void showMetaData(StorageEntry file) {
        Intrinsics.checkParameterIsNotNull(file, "file");
        // The metadata text is hidden and cleared first, so a file with no tags leaves it hidden
        // and empty.
        getTextOverflow().setVisibility(View.GONE);
        getTextOverflow().setText((CharSequence) null);
        boolean first = true;
        Set<FileType.MetadataTag> keys = file.getAttributes().keySet();
        Intrinsics.checkExpressionValueIsNotNull(keys, "file.metaData.keys");
        for (FileType.MetadataTag aTag : keys) {
            // Visibility 0 is View.VISIBLE. The text becomes visible as soon as the file has any
            // tag, including one that is not displayable.
            if (getTextOverflow().getVisibility() != 0) {
                getTextOverflow().setVisibility(0);
            }
            // Only displayable tags are written, each as a title, a colon and a value. The first
            // flag keeps a newline from preceding the first entry; for example, two displayable
            // tags produce two lines joined by one newline.
            if (aTag.displayable) {
                TextView textOverflow = getTextOverflow();
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(first ? "" : "\n");
                sb.append("");
                sb.append(getString(file.getAttributes().getTitleRes(aTag)));
                sb.append(": ");
                sb.append(file.getAttributes().getValue(aTag));
                textOverflow.append(sb.toString());
                first = false;
            }
        }
    }

    /**
     * Each getter reads its view through the delegate keyed by the matching entry of
     * viewProperties.
     */
    protected final TextView getNoPreviewText() {
        return (TextView) this.noPreviewTextProp.getValue(this, viewProperties[0]);
    }

    protected final TextView getTextOverflow() {
        return (TextView) this.textOverflowProp.getValue(this, viewProperties[1]);
    }

    protected final ProgressBar getPreviewProgress() {
        return (ProgressBar) this.previewProgressProp.getValue(this, viewProperties[2]);
    }

    protected final ViewGroup getPreviewFrame() {
        return (ViewGroup) this.previewFrameProp.getValue(this, viewProperties[3]);
    }
}
