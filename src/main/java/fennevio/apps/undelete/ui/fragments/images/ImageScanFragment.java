/*
 * Lists the entries an image scan finds in a RecyclerView, with ad header rows, multi-selection
 * and an action mode that hands the selection to the host activity. Scanned entries pass through
 * the add dispatcher. It records every entry in allItems and adds those above the size lower limit
 * to the adapter's SortedList, whose callback turns sorted positions into adapter notifications.
 * Picking a sort or closing the filters dialog dispatches a resort. The resort swaps in a new
 * SortedList rebuilt from allItems with the current comparator and limit. onViewCreated must set
 * the adapter before anything reads it, including the ads controller.
 */
package fennevio.apps.undelete.ui.fragments.images;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.util.SortedList;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.squareup.picasso.Picasso;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileEntry;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.ui.AboutActivity;
import fennevio.apps.undelete.ui.ImageScanActivity;
import fennevio.apps.undelete.ui.PreviewActivity;
import fennevio.apps.undelete.ui.ScanActivity;
import fennevio.apps.undelete.ui.base.JobActivity;
import fennevio.apps.undelete.ui.base.JobFragment;
import fennevio.apps.undelete.ui.base.PagedRecyclerAdapter;
import fennevio.apps.undelete.ui.base.SelectableViewHolder;
import fennevio.apps.undelete.ui.base.ThumbnailView;
import fennevio.apps.undelete.ui.fragments.FileListFragment;
import fennevio.apps.undelete.ui.fragments.FiltersFragment;
import fennevio.apps.undelete.ui.fragments.ads.AppnextAdsAdapter;
import fennevio.apps.undelete.ui.fragments.base.NativeAdsController;
import fennevio.apps.undelete.ui.widgets.DividerDecoration;
import fennevio.apps.undelete.util.AppSettings;
import fennevio.apps.undelete.util.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Set;

import tiny.lib.support.IntentKt;
import tiny.lib.support.LogUtils;
import tiny.lib.support.ViewKt;
import tiny.lib.support.android.app.Ex;
import tiny.lib.ui.dialogs.alert.Alert;
import tiny.lib.kt.ext.ex.ExThreadsExtension;
import tiny.lib.log.Log2;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBinder;

/**
 * Names the layout for this fragment; itemsView and fastScroller are read from it through
 * ViewBinder delegates, so they are only usable once the view exists.
 */
@ContentView(value = "R.layout.fragment_image_scan")
public final class ImageScanFragment extends JobFragment {
    
    /**
     * Property descriptors handed to the delegates, indexed as 0 itemsView, 1 anController, 2
     * adapter, 3 uiHandler, 4 addDispatcher, 5 resortRefilterDispatcher, 6 fastScroller. The
     * getters below pick by these fixed indices, so reordering the array would pair delegates with
     * the wrong descriptors.
     */
    static final KProperty[] delegates = { (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanFragment.class), "itemsView", "getItemsView()Landroid/support/v7/widget/RecyclerView;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanFragment.class), "anController", "getAnController()Lfennevio/apps/undelete/ui/fragments/base/NativeAdsController;")), (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanFragment.class), "adapter", "getAdapter()Lfennevio/apps/undelete/ui/fragments/images/ImageScanFragment$ItemsAdapter;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanFragment.class), "uiHandler", "getUiHandler()Ltiny/lib/kt/ext/ex/ExThreadsExtension$Handler;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanFragment.class), "addDispatcher", "getAddDispatcher()Ltiny/lib/kt/ext/ex/ExThreadsExtension$Handler$Dispatcher;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanFragment.class), "resortRefilterDispatcher", "getResortRefilterDispatcher()Ltiny/lib/kt/ext/ex/ExThreadsExtension$Handler$Dispatcher;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanFragment.class), "fastScroller", "getFastScroller()Lcom/futuremind/recyclerviewfastscroll/FastScroller;")) };
    // Delegated property of ItemsAdapter (kept here because inner classes cannot declare static fields)
    static final KProperty[] adapterDelegates = { (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanFragment.ItemsAdapter.class), "picasso", "getPicasso()Lcom/squareup/picasso/Picasso;")) };
    private final ReadOnlyProperty itemsViewDelegate = ViewBinder.bindView(this, null);
    /**
     * The ads controller is built on first read from the current adapter. It must not be read
     * before setAdapter runs, which is why onViewCreated sets the adapter before it calls
     * setHandler on the controller.
     */
    private final Lazy anControllerDelegate = LazyKt.lazy((Function0) new AnControllerInit());
    /**
     * A notNull delegate: reading the adapter before onViewCreated has set it throws
     * IllegalStateException rather than returning null.
     */
    private final ReadWriteProperty adapterDelegate = Delegates.INSTANCE.notNull();
    /**
     * Matches names ending in .jpg, .jpeg, .png, .gif or .bmp in any case; for example
     * "IMG_1.JPEG" matches while "IMG_1.jpe" does not, since the pattern is anchored at the end.
     */
    private final Regex imageFilter = new Regex(".*\\.(jp(e)?g|png|gif|bmp)$", RegexOption.IGNORE_CASE);
    /**
     * The "mp." alternative takes any one character after "mp", so "clip.MP4" and "song.mp3" both
     * match; matching ignores case and is anchored at the end of the name.
     */
    private final Regex archiveFilter = new Regex(".*\\.(apk|dex|zip|avi|mov|mkv|mp.|pdf|epub|gz|rar)$", RegexOption.IGNORE_CASE);
    /**
     * One handler, created on first use, shared by the add dispatcher, the resort dispatcher and
     * the ads controller.
     */
    private final Lazy uiHandlerDelegate = LazyKt.lazy((Function0) UiHandlerFactory.instance);
    /**
     * Every entry the scan reported, in arrival order and regardless of size. Resorts rebuild the
     * visible list from here, so entries hidden by the size limit can reappear when the limit is
     * lowered.
     */
    private final ArrayList<FileEntry> allItems = new ArrayList<>();
    private final Lazy addDispatcherDelegate = LazyKt.lazy((Function0) new AddDispatcherInit());
    private final Lazy resortRefilterDispatcherDelegate = LazyKt.lazy((Function0) new ResortRefilterInit());
    /**
     * Holds the open selection action mode, or null. CreateActionMode sets it and
     * DestroyActionMode clears it, and SelectionChangedAction starts a new mode only while it is
     * null.
     */
    private ActionMode actionMode;
    private final ReadOnlyProperty fastScrollerDelegate = ViewBinder.bindView(this, null);

    /**
     * These static accessors let the nested and separate lambda classes reach the fragment's
     * private members. Each forwards to the field or getter it names and adds no logic of its own.
     */
    public static final SortedList.Callback access$createCallbackFor(ImageScanFragment fragment, Comparator comparator) {
        return fragment.createCallback(comparator);
    }

    public static final NativeAdsController access$getAnControllerOf(ImageScanFragment fragment) {
        return fragment.getAnController();
    }

    public static final void access$setActionMode$p(ImageScanFragment fragment, ActionMode actionMode) {
        fragment.actionMode = actionMode;
    }

    public static final JobActivity access$getHostOf(ImageScanFragment fragment) {
        return fragment.getHostActivity();
    }

    public static final ActionMode access$getActionModeOf(ImageScanFragment fragment) {
        return fragment.actionMode;
    }

    public static final ImageScanFragment.ItemsAdapter access$getAdapterOf(ImageScanFragment fragment) {
        return fragment.getAdapter();
    }

    public static final ExThreadsExtension.Handler.Dispatcher access$getResortRefilterDispatcherOf(ImageScanFragment fragment) {
        return fragment.getResortRefilterDispatcher();
    }

    public static final ExThreadsExtension.Handler.Dispatcher access$getAddDispatcherOf(ImageScanFragment fragment) {
        return fragment.getAddDispatcher();
    }

    public static final Regex access$getImageFilterOf(ImageScanFragment fragment) {
        return fragment.imageFilter;
    }

    public static final Regex access$getArchiveFilterOf(ImageScanFragment fragment) {
        return fragment.archiveFilter;
    }

    public static final ExThreadsExtension.Handler access$getUiHandlerOf(ImageScanFragment fragment) {
        return fragment.getUiHandler();
    }

    /**
     * Returns the list itself, so AddItemAction's additions and the resort's iteration work on the
     * same backing list.
     */
    public static final ArrayList access$getAllItemsOf(ImageScanFragment fragment) {
        return fragment.allItems;
    }

    /**
     * Orders entries with the given comparator. Positions from the SortedList are converted with
     * toAdapterPosition, because adapter positions also count the ad header rows.
     */
    private final SortedList.Callback<FileEntry> createCallback(final Comparator<StorageEntry> comparator) {
        return new SortedList.Callback<FileEntry>() {
            @Override
            public int compare(FileEntry first, FileEntry second) {
                return this.compareItems(first, second);
            }

            @Override
            public void onInserted(int position, int count) {
                ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).notifyItemRangeInserted(ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).toAdapterPosition(position), count);
            }

            @Override
            public void onRemoved(int position, int count) {
                ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).notifyItemRangeRemoved(ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).toAdapterPosition(position), count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                // Each end of a move is converted on its own. The counts passed to the range
                // notifications above are left unshifted, since a range's length does not change
                // with the header offset.
                ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).notifyItemMoved(ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).toAdapterPosition(fromPosition), ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).toAdapterPosition(toPosition));
            }

            @Override
            public void onChanged(int position, int count) {
                ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).notifyItemRangeChanged(ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).toAdapterPosition(position), count);
            }

            @Override
            public boolean areContentsTheSame(FileEntry oldItem, FileEntry newItem) {
                // Contents are judged by the same path-and-position test as identity, so any pair
                // that sameItem matches is also reported as having the same contents.
                return this.sameContents(oldItem, newItem);
            }

            @Override
            public boolean areItemsTheSame(FileEntry item1, FileEntry item2) {
                return this.sameItem(item1, item2);
            }

            public int compareItems(FileEntry first, FileEntry second) {
                return comparator.compare((StorageEntry) first, (StorageEntry) second);
            }

            // Two entries are the same item only when both the absolute path and the position
            // match, so entries that share a file but differ in position stay separate rows. A
            // null entry or file yields null values, and two nulls compare equal under areEqual.
            public boolean sameItem(FileEntry first, FileEntry second) {
                File firstFile = first != null ? first.getFile() : null;
                String firstPath = firstFile != null ? firstFile.getAbsolutePath() : null;
                File secondFile = second != null ? second.getFile() : null;
                String secondPath = secondFile != null ? secondFile.getAbsolutePath() : null;
                return Intrinsics.areEqual((Object) firstPath, (Object) secondPath) && (Intrinsics.areEqual(first != null ? Long.valueOf(first.getPosition()) : null, second != null ? Long.valueOf(second.getPosition()) : null));
            }

            // Because this repeats sameItem's test, re-adding an entry that sameItem matches makes
            // SortedList replace it in place without an onChanged notification.
            public boolean sameContents(FileEntry first, FileEntry second) {
                File firstFile = first != null ? first.getFile() : null;
                String firstPath = firstFile != null ? firstFile.getAbsolutePath() : null;
                File secondFile = second != null ? second.getFile() : null;
                String secondPath = secondFile != null ? secondFile.getAbsolutePath() : null;
                return Intrinsics.areEqual((Object) firstPath, (Object) secondPath) && (Intrinsics.areEqual(first != null ? Long.valueOf(first.getPosition()) : null, second != null ? Long.valueOf(second.getPosition()) : null));
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(menu != null) {
            // Clearing first means the scan_activity menu replaces whatever items were already in
            // the menu instead of being appended to them.
            menu.clear();
        }

        if(inflater != null) {
            inflater.inflate(R.menu.scan_activity, menu);
        }

        MenuItem item;
        if(menu != null) {
            item = menu.findItem(R.id.menu_item_purchase);
            if(item != null) {
                // The purchase item is shown only to users who are not premium, and it is
                // re-evaluated each time the menu is built.
                item.setVisible(!AppSettings.instance.isPremium());
            }
        }

        if(menu != null) {
            item = menu.findItem(R.id.menu_item_tips);
            if(item != null) {
                // The tips item from the shared menu is always hidden on this screen.
                item.setVisible(false);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer itemId = item != null ? Integer.valueOf(item.getItemId()) : null;
        boolean handled;
        // Any exception while opening the sort dialog is logged and swallowed. The item still
        // counts as handled, so the selection never falls through to the base class.
        if(itemId != null && itemId.intValue() == R.id.menu_item_sort) {
            try {
                this.showSortDialog();
            } catch (Exception e) {
                LogUtils.logWarning(this, "Error", (Throwable) e);
            }

            handled = true;
        } else if(itemId != null && itemId.intValue() == R.id.menu_item_filters) {
            try {
                this.showFiltersDialog();
            } catch (Exception e) {
                LogUtils.logWarning(this, "Error", (Throwable) e);
            }

            handled = true;
        } else if(itemId != null && itemId.intValue() == R.id.menu_item_purchase) {
            // Starts the purchase of the managedItemFull product through AppSettings.
            AppSettings.instance.purchase(R.string.managedItemFull);
            handled = true;
        } else if(itemId != null && itemId.intValue() == R.id.menu_item_about) {
            this.startActivity(IntentKt.createIntentDefault(AboutActivity.class, null, 1, null));
            handled = true;
        } else if(itemId != null && itemId.intValue() == R.id.menu_item_send_logs) {
            Log2.sendLog((Context) this.getActivity(), "DEBUG_REPORT");
            handled = true;
        } else {
            // Ids that are unknown here, or a null item, go to the base implementation, which
            // decides the return value.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private final void showSortDialog() {
        Ex.INSTANCE.checkMainThread();
        Alert.Builder builder = new Alert.Builder();
        builder.setTitle(R.string.title_sort);
        builder.setItems(R.string.sort_item_by_scan, R.string.sort_item_by_size, R.string.sort_item_by_type);
        // The dialog opens with the stored sort group checked. SortOrderListener saves the new
        // group and direction and then dispatches the resort.
        builder.setCheckedItem(AppSettings.instance.getSortGroup());
        builder.setButtons(R.string.descending, R.string.ascending, (Function2) (new SortOrderListener(builder, this)));
        builder.create().show();
    }

    private final void showFiltersDialog() {
        FragmentManager fragmentManager = this.getFragmentManager();
        // With no FragmentManager, for example when the fragment is detached, nothing is shown and
        // the method returns quietly.
        if(fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if(transaction != null) {
                FragmentManager fragmentManager2 = this.getFragmentManager();
                if(fragmentManager2 != null) {
                    // A filters dialog already present under the same tag is removed in the same
                    // transaction, so the new one replaces it instead of stacking on top.
                    Fragment fragment = fragmentManager2.findFragmentByTag(FiltersFragment.Companion.getTag());
                    if(fragment != null) {
                        transaction.remove(fragment);
                    }
                }

                // Adding the transaction to the back stack lets Back pop the dialog and the
                // removal together.
                transaction.addToBackStack((String) null);
                FiltersFragment filters = new FiltersFragment();
                Bundle args = new Bundle();
                // The filters open as for a generic scan rather than a deep one.
                args.putBoolean(ScanActivity.Companion.getEXTRA_DEEP_SCAN(), false);
                args.putBoolean(ScanActivity.Companion.getEXTRA_GENERIC_SCAN(), true);
                filters.setArguments(args);
                // Closing the filters dispatches a resort, so a changed size limit or sort takes
                // effect as soon as the dialog is dismissed.
                filters.addDismissCallback((Function0) (new FiltersDismissCallback()));
                filters.show(transaction, FiltersFragment.Companion.getTag());
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context activity = (Context) this.getActivity();
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        this.getItemsView().setLayoutManager((RecyclerView.LayoutManager) manager);
        // With no item animator, the clear and refill of a resort redraws rows directly instead of
        // animating each removal and insertion.
        this.getItemsView().setItemAnimator((RecyclerView.ItemAnimator) null);
        RecyclerView itemsView = this.getItemsView();
        // A null view throws NullPointerException here instead of failing later at getContext.
        if(view == null) {
            Intrinsics.throwNpe();
        }

        Context context = view.getContext();
        itemsView.addItemDecoration((RecyclerView.ItemDecoration) (new DividerDecoration(context, null)));
        Class<FileEntry> itemClass = FileEntry.class;
        // The first list uses the comparator stored in settings. A resort later builds a new list
        // the same way, which is how a changed sort takes effect.
        SortedList.Callback<FileEntry> callback = this.createCallback(AppSettings.instance.getComparator());
        SortedList<FileEntry> items = new SortedList<FileEntry>(itemClass, callback);
        // The adapter must exist before getAnController below, because the controller's lazy
        // initialiser reads it.
        this.setAdapter(new ImageScanFragment.ItemsAdapter(items));
        this.getAdapter().setPageSize(10);
        // The ads controller posts through the same UI handler that runs the dispatchers.
        this.getAnController().setHandler((Handler) this.getUiHandler());
        this.getItemsView().setHasFixedSize(false);
        this.getItemsView().setAdapter((RecyclerView.Adapter) this.getAdapter());
        this.getFastScroller().setRecyclerView(this.getItemsView());
        // Job configuration comes last, after the adapter and ads controller exist;
        // JobFragmentSetup installs the job, the hidden notification and the no-op completion.
        this.setupJob((Function1) (new JobFragmentSetup(this)));
    }

    @Override
    public void onDestroyView() {
        // The controller was created in onViewCreated, so it is released here together with the
        // view, before the base teardown runs.
        this.getAnController().destroy();
        super.onDestroyView();
    }

    private final void setAdapter(ImageScanFragment.ItemsAdapter value) {
        this.adapterDelegate.setValue(this, delegates[2], value);
    }

    /**
     * The lazy getters each read their descriptor only to follow the delegate pattern. The first
     * call runs the initialiser lambda, and later calls return the same instance.
     */
    private final NativeAdsController getAnController() {
        Lazy lazy = this.anControllerDelegate;
        KProperty property = delegates[1];
        return (NativeAdsController) lazy.getValue();
    }

    private final ImageScanFragment.ItemsAdapter getAdapter() {
        return (ImageScanFragment.ItemsAdapter) this.adapterDelegate.getValue(this, delegates[2]);
    }

    private final ExThreadsExtension.Handler getUiHandler() {
        Lazy lazy = this.uiHandlerDelegate;
        KProperty property = delegates[3];
        return (ExThreadsExtension.Handler) lazy.getValue();
    }

    private final ExThreadsExtension.Handler.Dispatcher<FileEntry> getAddDispatcher() {
        Lazy lazy = this.addDispatcherDelegate;
        KProperty property = delegates[4];
        return (ExThreadsExtension.Handler.Dispatcher) lazy.getValue();
    }

    private final ExThreadsExtension.Handler.Dispatcher<Unit> getResortRefilterDispatcher() {
        Lazy lazy = this.resortRefilterDispatcherDelegate;
        KProperty property = delegates[5];
        return (ExThreadsExtension.Handler.Dispatcher) lazy.getValue();
    }

    private final FastScroller getFastScroller() {
        return (FastScroller) this.fastScrollerDelegate.getValue(this, delegates[6]);
    }

    public final RecyclerView getItemsView() {
        return (RecyclerView) this.itemsViewDelegate.getValue(this, delegates[0]);
    }

    /**
     * Adapter over the current SortedList. Content rows come from items and header rows are ad
     * views from the ads controller, and bind and id methods receive content indices. Stable ids
     * come from each entry's flags.
     */
    public final class ItemsAdapter extends PagedRecyclerAdapter<StorageEntry, SelectableViewHolder> {
        private SortedList<FileEntry> items;
        private final int thumbnailColor;
        private final PorterDuffColorFilter colorFilter;
        private final Lazy picassoDelegate;
        /**
         * Target of the Formatter below; it is emptied before each bind so that sizes from earlier
         * rows do not pile up in it.
         */
        private final StringBuilder sizeBuilder;
        private final LayoutInflater inflater;
        private final Formatter formatter;
        private final StringBuilder textBuilder;
        private final String fileSizePrefix;

        /**
         * Swaps the list without sending any notification. resortRefilter therefore empties the
         * old list through its own callback first, so the removals are reported, and then fills
         * the new list, so the insertions are reported.
         */
        public final void setItems(SortedList<FileEntry> value) {
            this.items = value;
        }

        public final SortedList<FileEntry> getItems() {
            return this.items;
        }

        public ItemsAdapter(SortedList<FileEntry> items) {
            this.items = items;
            Context context = ImageScanFragment.this.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            Resources resources = context.getResources();
            if(resources == null) {
                Intrinsics.throwNpe();
            }

            this.thumbnailColor = resources.getColor(R.color.thumbnails_color);
            // SRC_ATOP paints the thumbnail colour only where the icon has pixels, which tints the
            // placeholder while keeping its shape.
            this.colorFilter = new PorterDuffColorFilter(this.thumbnailColor, PorterDuff.Mode.SRC_ATOP);
            // Picasso is looked up through PicassoProvider on the first thumbnail bind, not when
            // the adapter is built.
            this.picassoDelegate = LazyKt.lazy((Function0) PicassoProvider.instance);
            this.sizeBuilder = new StringBuilder(100);
            this.inflater = LayoutInflater.from(ImageScanFragment.this.getContext());
            this.formatter = new Formatter((Appendable) this.sizeBuilder);
            this.textBuilder = new StringBuilder(50);
            String prefix = ImageScanFragment.this.getContext().getString(R.string.fileSizePrefix);
            Intrinsics.checkExpressionValueIsNotNull(prefix, "context.getString(R.string.fileSizePrefix)");
            this.fileSizePrefix = prefix;
            // Stable ids let RecyclerView follow rows across SortedList moves; the ids come from
            // getContentId.
            this.setHasStableIds(true);

            // Runs after each selection change. With nothing selected it asks the host to finish
            // the action mode. Otherwise it starts a mode if none is open, then retitles the open
            // mode with the selected count.
            final class SelectionChangedAction extends Lambda implements Function1 {
                @Override
                public Object invoke(Object entry) {
                    this.onSelectionChanged((StorageEntry) entry);
                    return Unit.INSTANCE;
                }

                public final void onSelectionChanged(StorageEntry it) {
                    Intrinsics.checkParameterIsNotNull(it, "it");
                    if(ImageScanFragment.ItemsAdapter.this.getSelected().size() == 0) {
                        JobActivity host = ImageScanFragment.access$getHostOf(ImageScanFragment.this);
                        if(host != null) {
                            host.finishActionMode();
                        }
                    } else {
                        // A mode is started only while actionMode is null. CreateActionMode stores
                        // the mode, so later selections update that mode instead of starting
                        // another.
                        if(ImageScanFragment.access$getActionModeOf(ImageScanFragment.this) == null) {
                            JobActivity host = ImageScanFragment.access$getHostOf(ImageScanFragment.this);
                            if(host != null) {
                                final class ActionModeSetup extends Lambda implements Function1 {
                                    @Override
                                    public Object invoke(Object callback) {
                                        this.setup((JobActivity.ActionModeCallback) callback);
                                        return Unit.INSTANCE;
                                    }

                                    public final void setup(JobActivity.ActionModeCallback $receiver) {
                                        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");

                                        // Fills the mode's menu from files_list_action_mode,
                                        // stores the mode on the fragment, hides shred and sets
                                        // the title. For example, with 3 entries selected the
                                        // title is cab_selected formatted with 3.
                                        final class CreateActionMode extends Lambda implements Function2 {
                                            @Override
                                            public Object invoke(Object mode, Object menu) {
                                                return Boolean.valueOf(this.onCreate((ActionMode) mode, (Menu) menu));
                                            }

                                            public final boolean onCreate(ActionMode actionMode, Menu menu) {
                                                Intrinsics.checkParameterIsNotNull(actionMode, "actionMode");
                                                Intrinsics.checkParameterIsNotNull(menu, "menu");
                                                JobActivity host = ImageScanFragment.access$getHostOf(ImageScanFragment.this);
                                                if(host != null) {
                                                    MenuInflater menuInflater = host.getMenuInflater();
                                                    if(menuInflater != null) {
                                                        menuInflater.inflate(R.menu.files_list_action_mode, menu);
                                                    }
                                                }

                                                // Storing the mode here is what stops
                                                // SelectionChangedAction from starting a second mode
                                                // and lets it retitle this one.
                                                ImageScanFragment.access$setActionMode$p(ImageScanFragment.this, actionMode);
                                                MenuItem shredItem = menu.findItem(R.id.menu_item_shred);
                                                if(shredItem != null) {
                                                    // Shred is hidden both here and in
                                                    // PrepareActionMode, so it stays hidden whenever the
                                                    // menu is prepared again.
                                                    shredItem.setVisible(false);
                                                }

                                                actionMode.setTitle((CharSequence) ImageScanFragment.this.getString(R.string.cab_selected, new Object[]{Integer.valueOf(ImageScanFragment.ItemsAdapter.this.getSelected().size())}));
                                                return true;
                                            }

                                            CreateActionMode() {
                                                super(2);
                                            }
                                        }
                                        $receiver.onCreateAction((Function2) (new CreateActionMode()));

                                        final class PrepareActionMode extends Lambda implements Function2 {
                                            @Override
                                            public Object invoke(Object mode, Object menu) {
                                                return Boolean.valueOf(this.onPrepare((ActionMode) mode, (Menu) menu));
                                            }

                                            public final boolean onPrepare(ActionMode actionMode, Menu menu) {
                                                Intrinsics.checkParameterIsNotNull(actionMode, "actionMode");
                                                Intrinsics.checkParameterIsNotNull(menu, "menu");
                                                MenuItem shredItem = menu.findItem(R.id.menu_item_shred);
                                                if(shredItem != null) {
                                                    shredItem.setVisible(false);
                                                }

                                                actionMode.setTitle((CharSequence) ImageScanFragment.this.getString(R.string.cab_selected, new Object[]{Integer.valueOf(ImageScanFragment.ItemsAdapter.this.getSelected().size())}));
                                                return true;
                                            }

                                            PrepareActionMode() {
                                                super(2);
                                            }
                                        }
                                        $receiver.onPrepareAction((Function2) (new PrepareActionMode()));

                                        final class DestroyActionMode extends Lambda implements Function1 {
                                            @Override
                                            public Object invoke(Object mode) {
                                                this.onDestroy((ActionMode) mode);
                                                return Unit.INSTANCE;
                                            }

                                            public final void onDestroy(ActionMode it) {
                                                Intrinsics.checkParameterIsNotNull(it, "it");
                                                // When the mode ends, every selection is cleared and
                                                // the stored mode is dropped, so the next selection
                                                // opens a fresh mode.
                                                ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).clearSelection();
                                                ImageScanFragment.access$setActionMode$p(ImageScanFragment.this, (ActionMode) null);
                                            }

                                            DestroyActionMode() {
                                                super(1);
                                            }
                                        }
                                        $receiver.onDestroyAction((Function1) (new DestroyActionMode()));

                                        final class ActionItemClick extends Lambda implements Function2 {
                                            @Override
                                            public Object invoke(Object mode, Object item) {
                                                return Boolean.valueOf(this.onItemClicked((ActionMode) mode, (MenuItem) item));
                                            }

                                            public final boolean onItemClicked(ActionMode actionMode, MenuItem menuItem) {
                                                Intrinsics.checkParameterIsNotNull(actionMode, "actionMode");
                                                Intrinsics.checkParameterIsNotNull(menuItem, "menuItem");
                                                JobActivity host;
                                                switch(menuItem.getItemId()) {
                                                    case R.id.menu_item_save:
                                                        host = ImageScanFragment.access$getHostOf(ImageScanFragment.this);
                                                        ImageScanActivity activity = (ImageScanActivity) (host instanceof ImageScanActivity ? host : null);
                                                        if(activity != null) {
                                                            // toList copies the selection, so later selection
                                                            // changes do not alter the list the export flow
                                                            // receives. A host that is not an ImageScanActivity
                                                            // is skipped, and the click still counts as handled.
                                                            activity.startExportFlow(CollectionsKt.toList((Iterable) ImageScanFragment.ItemsAdapter.this.getSelected()));
                                                        }

                                                        return true;
                                                    case R.id.menu_item_select_all:
                                                        // Walks every entry in the current list and selects
                                                        // each with the third argument false, then a single
                                                        // notifyDataSetChanged redraws every row. With an
                                                        // empty list, last is -1 and the loop does not run.
                                                        int last = ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).getItems().size() - 1;
                                                        for(int index = 0; index <= last; ++index) {
                                                            ImageScanFragment.ItemsAdapter adapter = ImageScanFragment.access$getAdapterOf(ImageScanFragment.this);
                                                            Object entry = ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).getItems().get(index);
                                                            Intrinsics.checkExpressionValueIsNotNull(entry, "adapter.items[it]");
                                                            adapter.setSelected((StorageEntry) entry, true, false);
                                                        }

                                                        ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).notifyDataSetChanged();
                                                        return true;
                                                    case R.id.menu_item_upload_dropbox:
                                                        host = ImageScanFragment.access$getHostOf(ImageScanFragment.this);
                                                        ImageScanActivity dropboxActivity = (ImageScanActivity) (host instanceof ImageScanActivity ? host : null);
                                                        if(dropboxActivity != null) {
                                                            dropboxActivity.startRestoreFlow(CollectionsKt.toList((Iterable) ImageScanFragment.ItemsAdapter.this.getSelected()));
                                                        }

                                                        return true;
                                                    case R.id.menu_item_upload_gdrive:
                                                        host = ImageScanFragment.access$getHostOf(ImageScanFragment.this);
                                                        ImageScanActivity gdriveActivity = (ImageScanActivity) (host instanceof ImageScanActivity ? host : null);
                                                        if(gdriveActivity != null) {
                                                            gdriveActivity.startDeleteFlow(CollectionsKt.toList((Iterable) ImageScanFragment.ItemsAdapter.this.getSelected()));
                                                        }

                                                        return true;
                                                }

                                                // Items not listed in the switch return false and
                                                // are not consumed here.
                                                return false;
                                            }

                                            ActionItemClick() {
                                                super(2);
                                            }
                                        }
                                        $receiver.onActionItemClicked((Function2) (new ActionItemClick()));
                                    }

                                    ActionModeSetup() {
                                        super(1);
                                    }
                                }
                                host.startActionMode((Function1) (new ActionModeSetup()));
                            }
                        }

                        // Keeps the title current on every later change; for example, going from 2
                        // to 3 selected retitles the mode to 3. While the mode is still null,
                        // CreateActionMode sets the title when it runs.
                        ActionMode mode = ImageScanFragment.access$getActionModeOf(ImageScanFragment.this);
                        if(mode != null) {
                            mode.setTitle((CharSequence) ImageScanFragment.this.getString(R.string.cab_selected, new Object[]{Integer.valueOf(ImageScanFragment.ItemsAdapter.this.getSelected().size())}));
                        }
                    }

                }

                SelectionChangedAction() {
                    super(1);
                }
            }
            this.setSelectionListener((Function1) (new SelectionChangedAction()));
        }

        /**
         * Counts content rows only; the ad header rows are not stored in items.
         */
        @Override
        public int getContentCount() {
            return this.items.size();
        }

        public final Picasso getPicasso() {
            Lazy lazy = this.picassoDelegate;
            KProperty property = adapterDelegates[0];
            return (Picasso) lazy.getValue();
        }

        /**
         * Fills an entry row from items at the given content index. Holders that are not
         * ItemViewHolder are left as they are.
         */
        @Override
        public void bindContent(SelectableViewHolder holder, int position) {
            FileListFragment.TintedDrawable placeholder = null;
            Intrinsics.checkParameterIsNotNull(holder, "holder");
            if(holder instanceof ImageScanFragment.ItemViewHolder) {
                FileEntry item = this.items.get(position);
                // The row and its thumbnail both report to the holder, and onClick tells them
                // apart by view id: the row toggles selection and the thumbnail opens a preview.
                holder.itemView.setOnClickListener((View.OnClickListener) holder);
                ((ImageScanFragment.ItemViewHolder) holder).getThumbnail().setOnClickListener((View.OnClickListener) holder);
                TextView nameView = ((ImageScanFragment.ItemViewHolder) holder).getNameView();
                Intrinsics.checkExpressionValueIsNotNull(item, "item");
                nameView.setText((CharSequence) item.computeDisplayName());
                ((ImageScanFragment.ItemViewHolder) holder).getThumbnail().setItem((StorageEntry) item);

                View itemView = holder.itemView;
                // Rows are recycled, so the checked state is set on every bind from the adapter's
                // selection rather than kept in the view.
                Checkable checkable = (Checkable) (!(itemView instanceof Checkable) ? null : itemView);
                if(checkable != null) {
                    checkable.setChecked(this.isSelected((StorageEntry) item));
                }

                // formatFileSize is given the Formatter that writes into sizeBuilder, so that
                // builder is emptied first; the shown text is the prefix, a space and the
                // formatted size.
                this.sizeBuilder.setLength(0);
                this.textBuilder.setLength(0);
                ((ImageScanFragment.ItemViewHolder) holder).getSizeView().setText((CharSequence) (this.fileSizePrefix + " " + BitmapUtils.formatFileSize(ImageScanFragment.this.getContext(), this.formatter, item.getSize(), false)));
                // Looks for the first searchable tag in the key set's iteration order. Only that
                // tag's title and value are shown, as "Title: value".
                Set<FileType.MetadataTag> tags = item.getAttributes().keySet();
                Intrinsics.checkExpressionValueIsNotNull(tags, "item.metaData.keys");
                Iterator iterator = ((Iterable) tags).iterator();

                Object found;
                while(true) {
                    if(iterator.hasNext()) {
                        Object candidate = iterator.next();
                        if(!((FileType.MetadataTag) candidate).searchable) {
                            continue;
                        }

                        found = candidate;
                        break;
                    }

                    found = null;
                    break;
                }

                FileType.MetadataTag tag = (FileType.MetadataTag) found;
                ((ImageScanFragment.ItemViewHolder) holder).getAdvancedView().setVisibility(tag != null ? 0 : 8);
                if(tag != null) {
                    ((ImageScanFragment.ItemViewHolder) holder).getAdvancedView().setText((CharSequence) (ImageScanFragment.this.getContext().getString(item.getAttributes().getTitleRes(tag)) + ": " + item.getAttributes().getDisplayValue(tag)));
                }

                Context context = ImageScanFragment.this.getContext();
                Intrinsics.checkExpressionValueIsNotNull(context, "context");
                Resources resources = context.getResources();
                Drawable drawable;
                // The file type's icon is mutated before tinting, so the colour filter changes
                // only this copy and not the drawable shared with other rows. If resources or the
                // drawable are missing, no placeholder is used.
                if(resources != null && (drawable = resources.getDrawable(item.getFileType().thumbResId)) != null) {
                    Drawable mutated = drawable.mutate();
                    if(mutated != null) {
                        mutated.setColorFilter((ColorFilter) this.colorFilter);
                        placeholder = new FileListFragment.TintedDrawable(mutated);
                    }
                } else {
                    placeholder = null;
                }

                Picasso picasso = this.getPicasso();
                File file = item.getFile();
                Intrinsics.checkExpressionValueIsNotNull(file, "item.file");
                // The request URI carries the path, position and size, so entries that share a
                // file but sit at different positions are separate Picasso requests.
                picasso.load("undeleter://gfo/" + file.getAbsolutePath() + ":" + item.getPosition() + ":" + item.getSize()).placeholder((Drawable) placeholder).into(((ImageScanFragment.ItemViewHolder) holder).getImage());
            }

        }

        @Override
        public void bindHeader(SelectableViewHolder holder, int position) {
            Intrinsics.checkParameterIsNotNull(holder, "holder");
            // Header rows are bound entirely by the ads controller, which also creates their
            // holders in createHeaderHolder.
            ImageScanFragment.access$getAnControllerOf(ImageScanFragment.this).bindHeader(holder, position);
        }

        @Override
        public SelectableViewHolder createContentHolder(ViewGroup parent, int viewType) {
            ImageScanFragment fragment = ImageScanFragment.this;
            View view = LayoutInflater.from(ImageScanFragment.this.getContext()).inflate(R.layout.file_object_list_item, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "LayoutInflater.from(cont\u2026list_item, parent, false)");
            return (SelectableViewHolder) (fragment.new ItemViewHolder(view));
        }

        @Override
        public SelectableViewHolder createHeaderHolder(ViewGroup parent) {
            NativeAdsController controller = ImageScanFragment.access$getAnControllerOf(ImageScanFragment.this);
            View view = LayoutInflater.from(ImageScanFragment.this.getContext()).inflate(R.layout.file_object_ad_view, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "LayoutInflater.from(cont\u2026t_ad_view, parent, false)");
            // The header holder comes from the controller's getTestViewHolder, built on the
            // inflated ad layout.
            return controller.getTestViewHolder(view);
        }

        /**
         * Returns the entry's flags as its stable id. AddItemAction numbers flags in arrival
         * order, so ids stay distinct and stay attached to an entry when a resort moves it.
         */
        @Override
        public long getContentId(int realItemPosition) {
            FileEntry item = this.items.get(realItemPosition);
            Intrinsics.checkExpressionValueIsNotNull(item, "items[realItemPosition]");
            return item.getFlags();
        }

    }

    /**
     * Dismissing the filters dialog runs this callback, which dispatches a resort through the UI
     * handler's dispatcher instead of rebuilding the list inline.
     */
    final class FiltersDismissCallback extends Lambda implements Function0 {
        @Override
        public Object invoke() {
            this.refilter();
            return Unit.INSTANCE;
        }

        public final void refilter() {
            ImageScanFragment.access$getResortRefilterDispatcherOf(ImageScanFragment.this).dispatch(Unit.INSTANCE);
        }

        FiltersDismissCallback() {
            super(0);
        }
    }

    /**
     * Builds the dispatcher on the UI handler that runs AddItemAction for each dispatched entry.
     * It is created on first use of getAddDispatcher.
     */
    final class AddDispatcherInit extends Lambda implements Function0 {
        @Override
        public Object invoke() {
            return this.create();
        }

        public final ExThreadsExtension.Handler.Dispatcher<FileEntry> create() {
            final class AddItemAction extends Lambda implements Function1 {
                @Override
                public Object invoke(Object entry) {
                    this.add((FileEntry) entry);
                    return Unit.INSTANCE;
                }

                /**
                 * The entry's flags take its index in allItems before the add, as found files'
                 * do; the third entry reported gets 2. Its position stays where its bytes start.
                 */
                public final void add(FileEntry it) {
                    Intrinsics.checkParameterIsNotNull(it, "it");
                    it.setFlags(ImageScanFragment.access$getAllItemsOf(ImageScanFragment.this).size());
                    ImageScanFragment.access$getAllItemsOf(ImageScanFragment.this).add(it);
                    // The comparison is strict, so an entry exactly at the lower limit is kept in
                    // allItems but not shown. For example, with a limit of 1024, a 1024-byte entry
                    // is hidden and a 1025-byte entry is shown.
                    if(it.getSize() > AppSettings.instance.getSizeLowerLimit()) {
                        // The SortedList callback turns this insert into notifyItemRangeInserted
                        // at the entry's sorted adapter position.
                        ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).getItems().add(it);
                    }

                }

                AddItemAction() {
                    super(1);
                }
            }
            return ExThreadsExtension.Handler.dispatcher(ImageScanFragment.access$getUiHandlerOf(ImageScanFragment.this), 0, (Function1) (new AddItemAction()), 1, null);
        }

        AddDispatcherInit() {
            super(0);
        }
    }

    final class AnControllerInit extends Lambda implements Function0 {
        @Override
        public Object invoke() {
            return this.create();
        }

        /**
         * The ads adapter is built from this fragment and the current adapter, which must already
         * be set.
         */
        public final AppnextAdsAdapter create() {
            return new AppnextAdsAdapter((Fragment) ImageScanFragment.this, (PagedRecyclerAdapter) ImageScanFragment.access$getAdapterOf(ImageScanFragment.this));
        }

        AnControllerInit() {
            super(0);
        }
    }

    final class ResortRefilterInit extends Lambda implements Function0 {
        @Override
        public Object invoke() {
            return this.create();
        }

        public final ExThreadsExtension.Handler.Dispatcher<Unit> create() {
            final class ResortRefilterAction extends Lambda implements Function1 {
                @Override
                public Object invoke(Object unit) {
                    this.resortRefilter((Unit) unit);
                    return Unit.INSTANCE;
                }

                public final void resortRefilter(Unit it) {
                    Intrinsics.checkParameterIsNotNull(it, "it");
                    // The old list is cleared inside a batch, so its callback sends the removals
                    // to the adapter before the list is swapped.
                    ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).getItems().beginBatchedUpdates();
                    ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).getItems().clear();
                    ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).getItems().endBatchedUpdates();
                    // The new list takes the comparator current at dispatch time, so a sort chosen
                    // in the dialog applies only from here on.
                    SortedList<FileEntry> list = new SortedList<FileEntry>(FileEntry.class, ImageScanFragment.access$createCallbackFor(ImageScanFragment.this, AppSettings.instance.getComparator()));
                    ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).setItems(list);
                    // The selection is reset on every resort, even when the resort keeps exactly
                    // the same entries.
                    ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).clearSelection();
                    list.beginBatchedUpdates();
                    Iterator iterator = ImageScanFragment.access$getAllItemsOf(ImageScanFragment.this).iterator();

                    // Uses the same strict size test as AddItemAction, so the rebuilt list matches
                    // what incremental adds would have shown under the current limit.
                    while(iterator.hasNext()) {
                        FileEntry entry = (FileEntry) iterator.next();
                        if(entry.getSize() > AppSettings.instance.getSizeLowerLimit()) {
                            list.add(entry);
                        }
                    }

                    // Closing the batch lets the callback report the insertions together rather
                    // than one notification per add.
                    list.endBatchedUpdates();
                }

                ResortRefilterAction() {
                    super(1);
                }
            }
            return ExThreadsExtension.Handler.dispatcher(ImageScanFragment.access$getUiHandlerOf(ImageScanFragment.this), 0, (Function1) (new ResortRefilterAction()), 1, null);
        }

        ResortRefilterInit() {
            super(0);
        }
    }

    /**
     * Holds one entry row's views and handles its clicks. Positions are converted with
     * toContentIndex because getAdapterPosition also counts header rows.
     */
    public final class ItemViewHolder extends SelectableViewHolder implements View.OnClickListener {
        private final ThumbnailView thumbnail;
        private final ImageView image;
        private final TextView nameView;
        private final TextView sizeView;
        private final TextView advancedView;
        private final TextView debugInfoView;

        @Override
        public void onClick(View v) {
            try {
                Integer viewId = v != null ? Integer.valueOf(v.getId()) : null;
                Object entry;
                if(viewId != null && viewId.intValue() == R.id.mainItemView) {
                    ImageScanFragment.ItemsAdapter adapter = ImageScanFragment.access$getAdapterOf(ImageScanFragment.this);
                    // getAdapterPosition counts the ad headers, so toContentIndex maps it back to
                    // an index in items before the entry is read.
                    entry = ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).getItems().get(ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).toContentIndex(this.getAdapterPosition()));
                    Intrinsics.checkExpressionValueIsNotNull(entry, "adapter.items[adapter.ge\u2026osition(adapterPosition)]");
                    adapter.toggleSelected((StorageEntry) entry);
                } else if(viewId != null && viewId.intValue() == R.id.imagePanel) {
                    File storageDir = Environment.getExternalStorageDirectory();
                    Intrinsics.checkExpressionValueIsNotNull(storageDir, "Environment.getExternalStorageDirectory()");
                    // The preview receives a volume built from the external storage directory,
                    // with a fixed "/storage" label and a "fuse" type.
                    VolumeInfo volume = new VolumeInfo("/storage", storageDir.getAbsolutePath(), "fuse");
                    PreviewActivity.IntentFactory factory = PreviewActivity.intentFactory;
                    entry = ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).getItems().get(ImageScanFragment.access$getAdapterOf(ImageScanFragment.this).toContentIndex(this.getAdapterPosition()));
                    Intrinsics.checkExpressionValueIsNotNull(entry, "adapter.items[adapter.ge\u2026osition(adapterPosition)]");
                    Intent previewIntent = factory.createIntent((StorageEntry) entry, volume, false);
                    // The preview starts with request code 32.
                    ImageScanFragment.this.startActivityForResult(previewIntent, 32);
                }
            } catch (Exception e) {
                // Any exception during either click path is logged and ignored, including an index
                // that falls outside the list.
                LogUtils.logWarning(this, "Error", (Throwable) e);
            }

        }

        public ItemViewHolder(View view) {
            super(view, false);
            this.thumbnail = (ThumbnailView) ViewKt.findView(view, R.id.imagePanel);
            this.image = (ImageView) ViewKt.findView(view, R.id.image);
            this.nameView = (TextView) ViewKt.findView(view, R.id.name);
            this.sizeView = (TextView) ViewKt.findView(view, R.id.size);
            this.advancedView = (TextView) ViewKt.findView(view, R.id.advanced);
            this.debugInfoView = (TextView) ViewKt.findView(view, R.id.debugInfo);
        }

        public final ThumbnailView getThumbnail() {
            return this.thumbnail;
        }

        public final ImageView getImage() {
            return this.image;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getSizeView() {
            return this.sizeView;
        }

        public final TextView getAdvancedView() {
            return this.advancedView;
        }
    }
}
