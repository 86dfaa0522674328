/*
 * Holds the app's global settings behind one singleton, instance, built in the static initializer.
 * Most values (sort choice, search query, premium flag, onboarding and update markers) live in
 * static fields and last only while the process runs; the found-file filters and the
 * root-requested flag are stored in shared preferences. Purchase state flows through one
 * BillingObserver that ensureBillingObserver keeps registered with the BillingProcessor, and its
 * callbacks re-enable ads and post an EventBus event. getComparator turns the current sort group
 * and direction into one of six StorageEntry comparators.
 */
package fennevio.apps.undelete.util;

import android.app.Activity;
import android.content.Context;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import fennevio.apps.undelete.AdPlacement;
import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.StorageEntry;

import java.util.Comparator;
import java.util.Map;

import tiny.lib.ad.AdInjector;
import tiny.lib.billing.v3.BillingHandler;
import tiny.lib.billing.v3.BillingProcessor;
import tiny.lib.billing.v3.TransactionDetails;
import tiny.lib.log.Log2;
import tiny.lib.misc.AppContext;
import tiny.lib.misc.licensing.LicenseHelper;
import tiny.lib.misc.events.EventBus;
import tiny.lib.misc.settings.PreferencesBase;
import tiny.lib.support.LogUtils;
import tiny.lib.kotlin.android.app.TinyApplication;

@SuppressWarnings("ComparableType")
public final class AppSettings extends PreferencesBase
{
    /**
     * Default sort type
     */
    private static final int SORTGROUP_NATURAL = 0;

    /**
     * Additional sort type
     */
    private static final int SORTGROUP_SIZE = 1;

    /**
     * Additional sort type
     */
    private static final int SORTGROUP_TYPE = 2;

    /** Default sort order: index of the ascending comparator */
    private static final int DEFAULT_SORTORDER = SORTGROUP_NATURAL;

    /** Index of the descending comparator */
    private static final int DEFAULT_SORT_DIRECTION = 1;

    /**
     * Event posted on the EventBus after each purchase change; listeners can match it through
     * getPurchaseStateChangedAction.
     */
    private static final String PURCHASESTATE_CHANGED_ACTION = "purchase_state_changed";

    /**
     * Set only through setPremium and kept in memory; isPremium ORs it with the billing check.
     */
    private static boolean premium;

    /**
     * Billing callback that forwards restores, purchases and errors to announcePurchaseState; the
     * one registered instance is held in billingHandler.
     */
    public static final class BillingObserver extends BillingHandler
    {
        /**
         * Empty hook, called after a restore or a purchase but not after a billing error.
         */
        public final void onPurchasesUpdated()
        {
            // Dummy implementation
        }

        public BillingObserver(Activity activityContext)
        {
            super(activityContext);
        }

        @Override
        public void onPurchaseHistoryRestored()
        {
            super.onPurchaseHistoryRestored();

            announcePurchaseState();

            onPurchasesUpdated();
        }

        @Override
        public void onProductPurchased(String productId, TransactionDetails details)
        {
            super.onProductPurchased(productId, details);

            announcePurchaseState();

            onPurchasesUpdated();
        }

        @Override
        public void onBillingError(int errorCode, Throwable error)
        {
            super.onBillingError(errorCode, error);

            announcePurchaseState();
        }

        // Refresh ads and announce the purchase state change
        private void announcePurchaseState()
        {
            instance.getAdInjector().onAdsReEnabled();
            EventBus.post(PURCHASESTATE_CHANGED_ACTION);

            // These two debug lines query each item's purchase state again, only when logging is
            // on.
            if (Log2.enabled)
                LogUtils.logDebug(this, "Changed purchases: new status for inapp full is: " + BillingProcessor.get().isPurchased(TinyApplication.instance.getString(R.string.managedItemFull)), null);
            if (Log2.enabled)
                LogUtils.logDebug(this, "Changed purchases: new status for inapp beta is: " + BillingProcessor.get().isPurchased(TinyApplication.instance.getString(R.string.managedItemBeta)), null);
        }
    }

    /**
     * The one registered observer; ensureBillingObserver replaces it.
     */
    private static BillingObserver billingHandler;

    /**
     * Key into sortComparators; only 0, 1 and 2 have entries.
     */
    private static int sortGroup = SORTGROUP_NATURAL;

    /**
     * Used as an index into a comparator pair: 0 ascending, 1 descending; any other value makes
     * getComparator throw.
     */
    private static int sortOrder = DEFAULT_SORTORDER;

    private static String searchQuery;

    private static boolean scanInterrupted;

    private static String lastVolume;

    /**
     * Maps each sort group to a pair of comparators, ascending at index 0 and descending at index
     * 1. The raw casts bridge the Kotlin map to the generic array type.
     */
    private final static Map<Integer, Comparator<StorageEntry>[]> sortComparators = (Map) MapsKt.mapOf(
            TuplesKt.to(SORTGROUP_NATURAL, new Comparator[] {
                    new NaturalAscComparator(),
                    new NaturalDescComparator()
            }),
            TuplesKt.to(SORTGROUP_SIZE, new Comparator[] {
                    new SizeAscComparator(),
                    new SizeDescComparator()
            }),
            TuplesKt.to(SORTGROUP_TYPE, new Comparator[] {
                    new TypeAscComparator(),
                    new TypeDescComparator()
            })
    );

    /**
     * Starts true, so onboarding counts as shown until setOnboardingShown(false) is called.
     */
    private static boolean onboardingShown = true;

    private static long lastUpdateTime;

    /**
     * Kotlin's default lazy is synchronized, so the Injekt lookup runs once, on the first
     * getAdInjector call, for the banner placement.
     */
    private static final Lazy adInjectorLazy = LazyKt.lazy(new AdInjectorProvider(AdPlacement.Banners));

    /**
     * Both this initializer and the constructor read TinyApplication.instance during class loading. The
     * app object must therefore exist before AppSettings is first touched.
     */
    private static final ReadWriteProperty rootRequestedPref =
            TinyApplication.instance.prefs().booleanPref(R.string.prefRootRequested, R.bool.defFalse);

    /**
     * Property descriptors handed to the preference delegate; index 1 describes rootRequested and
     * is passed by its getter and setter.
     */
    static final KProperty[] propertyRefs = new KProperty[] {
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "adInjector", "getAdInjector()Ltiny/lib/ads/AdInjector;")),
        Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "rootRequested", "getRootRequested()Z"))
    };

    /**
     * Assigned in the static block, which runs after every static field above it has been
     * initialized in textual order.
     */
    public final static AppSettings instance;

    private AppSettings()
    {
        super((Context) TinyApplication.instance);
    }

    static
    {
        instance = new AppSettings();
    }

    /**
     * Must run before any billing query or purchase. It unregisters the current observer and
     * registers a fresh one bound to the current activity when there is none yet or the old one
     * has no base activity.
     */
    private static void ensureBillingObserver()
    {
        // Create a new observer if there is none or it has no base activity set
        if ( billingHandler == null ||
                billingHandler.getBuyPageBaseActivity() == null)
        {
            BillingProcessor.get().unregisterObserver(billingHandler);
            billingHandler = new BillingObserver(AppContext.currentActivity());
            BillingProcessor.get().registerObserver(billingHandler);
        }
    }

    /**
     * Licensed builds return true without touching billing. Otherwise it makes sure an observer is
     * registered, asks the processor to check billing support, then reports true if either the
     * full or the beta item is purchased.
     */
    public final boolean isFullVersion()
    {
        // Licensed builds count as full version
        if (LicenseHelper.isLicensed())
            return LicenseHelper.isLicensed();

        ensureBillingObserver();
        BillingProcessor.get().checkBillingSupported();
        return BillingProcessor.get().isPurchased(TinyApplication.instance.getString(R.string.managedItemFull)) ||
                BillingProcessor.get().isPurchased(TinyApplication.instance.getString(R.string.managedItemBeta));
    }

    public final int getSortGroup()
    {
        return sortGroup;
    }

    public final void setSortGroup(int sortGrp)
    {
        sortGroup = sortGrp;
    }

    public final int getDefaultSortOrder()
    {
        // Returns 0, the ascending index in each comparator pair.
        return DEFAULT_SORTORDER;
    }

    public final void setSortOrder(int sortDirection)
    {
        // Stored as is; getComparator later uses it as an array index, so only 0 or 1 are usable.
        sortOrder = sortDirection;
    }

    public final int getDefaultSortDirection()
    {
        // Returns 1, the descending index in each comparator pair.
        return DEFAULT_SORT_DIRECTION;
    }

    public final String getPurchaseStateChangedAction()
    {
        return PURCHASESTATE_CHANGED_ACTION;
    }

    public final void setPremium(boolean prem)
    {
        premium = prem;
    }

    /** Full access: the licence or a purchase (the unlock gates read this). */
    public final boolean isPremium()
    {
        // The in-memory flag short-circuits, so billing is queried only when it is false.
        return premium || isFullVersion();
    }

    public final void setScanInterrupted(boolean interrupted)
    {
        scanInterrupted = interrupted;
    }

    public final void setLastVolume(String volume)
    {
        lastVolume = volume;
    }

    /** The found-file filters, kept in the app's preferences. */
    private static android.content.SharedPreferences filters()
    {
        // Mode 0 is Context.MODE_PRIVATE; the filters live in their own file, apart from the
        // settings file named by getPreferencesFileName.
        return TinyApplication.instance.getSharedPreferences("filters", 0);
    }

    public final boolean getHideNotDeletedFiles()
    {
        return filters().getBoolean("hideNotDeletedFiles", false);
    }

    public final void setHideNotDeletedFiles(boolean hide)
    {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        filters().edit().putBoolean("hideNotDeletedFiles", hide).apply();
    }

    /** Files smaller than this many bytes are not listed; 0 lists all. */
    public final long getSizeLowerLimit()
    {
        return filters().getLong("sizeLowerLimit", 0);
    }

    public final void setSizeLowerLimit(long bytes)
    {
        filters().edit().putLong("sizeLowerLimit", bytes).apply();
    }

    public final String getSearchQuery()
    {
        return searchQuery;
    }

    public final void setSearchQuery(String query)
    {
        searchQuery = query;
    }

    public final Comparator<StorageEntry> getComparator()
    {
        // Example: sortGroup 1 with sortOrder 1 selects SizeDescComparator.
        Comparator<StorageEntry>[] comparators = sortComparators.get(sortGroup);
        // A group with no entry, such as 3, throws a NullPointerException here.
        if (comparators == null)
            Intrinsics.throwNpe();

        return comparators[sortOrder];
    }

    @Override
    public String getPreferencesFileName()
    {
        return "preferences.xml";
    }

    public final boolean isOnboardingShown()
    {
        return onboardingShown;
    }

    public final void setOnboardingShown(boolean shown)
    {
        onboardingShown = shown;
    }

    public final long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public final void setLastUpdateTime(long time)
    {
        lastUpdateTime = time;
    }

    public final void purchase(int skuStringResourceId)
    {
        ensureBillingObserver();
        // The argument is a string resource id; its text is the item id passed to the processor.
        BillingProcessor.get().purchase( TinyApplication.instance.getString(skuStringResourceId) );
    }

    public final AdInjector getAdInjector()
    {
        return (AdInjector) adInjectorLazy.getValue();
    }

    public final void setRootRequested(boolean required)
    {
        // The delegate stores the value as a boolean preference; propertyRefs[1] identifies the
        // property.
        rootRequestedPref.setValue(this, propertyRefs[1], required);
    }

    public final boolean getRootRequested()
    {
        // Reads through the same delegate, which falls back to the R.bool.defFalse resource when
        // the preference is unset.
        return (Boolean) rootRequestedPref.getValue(this, propertyRefs[1]);
    }
}
