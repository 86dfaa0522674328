/*
 * Hosts a wizard holding a single step from the affiliate provider, picked by the image_scan flag
 * of the launch intent. The wizard view is bound through a view-binding delegate, and the provider
 * is resolved from the Injekt registry only when first needed. Both are first read in onCreate
 * after super.onCreate has run. Leaving, by the back key or by the wizard's exit, goes through
 * onBackPressed, which preloads an interstitial first for image scans.
 */
package fennevio.apps.undelete.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fennevio.apps.undelete.AdPlacement;
import fennevio.apps.undelete.R;
import fennevio.apps.undelete.affiliate.AffiliateSteps;
import fennevio.apps.undelete.ui.base.RewardAdActivity;
import fennevio.apps.undelete.ui.base.wizard.Wizard;

import uy.kohesive.injekt.api.TypeReference;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.ad.AdInjector;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBinder;

@ContentView("R.layout.wizard_activity")
public final class SupportRootActivity extends RewardAdActivity {

    /**
     * Lazy initializer that resolves the AffiliateSteps instance from the global Injekt registry
     * using the captured generic type, so the lookup happens on the first getAffiliateProvider
     * call only.
     */
    public static final class AffiliateProviderInitializer extends Lambda<AffiliateSteps> implements Function0<AffiliateSteps> {

        public static final AffiliateProviderInitializer INSTANCE = new AffiliateProviderInitializer();

        @Override
        public final AffiliateSteps invoke() {
            return (AffiliateSteps) uy.kohesive.injekt.InjektKt.getInjekt().getInstance(((TypeReference) new AffiliateProviderType()).getType());
        }

        public AffiliateProviderInitializer() {
            super(0);
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Property metadata for the delegated properties; entry 0 describes wizard and is handed to
     * the view-binding delegate on each getWizard read.
     */
    static final KProperty[] $$delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SupportRootActivity.class), "wizard", "getWizard()Lfennevio/apps/undelete/ui/base/wizard/Wizard;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SupportRootActivity.class), "affiliateProvider", "getAffiliateProvider()Lfennevio/apps/undelete/affiliate/AffiliateSteps;"))};

    public static final Companion Companion = new Companion(null);
    /**
     * Set in onCreate and read again in onBackPressed to decide whether an ad is preloaded before
     * leaving.
     */
    private boolean imageScan;
    private final ReadOnlyProperty wizard$delegate = ViewBinder.bindView(this, null, 1, null);
    private final Lazy<AffiliateSteps> affiliateProvider$delegate = LazyKt.lazy(AffiliateProviderInitializer.INSTANCE);

    private final AffiliateSteps getAffiliateProvider() {
        return this.affiliateProvider$delegate.getValue();
    }

    private final Wizard getWizard() {
        return (Wizard) this.wizard$delegate.getValue(this, $$delegatedProperties[0]);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        boolean imageScan;
        super.onCreate(bundle);
        Intent intent = getIntent();
        Bundle extras;
        // A missing intent or missing extras both count as a non-image-scan launch, so a plain
        // start with no extras gets the enumerate-error step.
        if (intent != null && (extras = intent.getExtras()) != null) {
            imageScan = extras.getBoolean("image_scan", false);
        } else {
            imageScan = false;
        }
        this.imageScan = imageScan;
        if (this.imageScan) {
            getWizard().addStep(getAffiliateProvider().createRootFailedStep(getWizard(), R.string.wizardExit));
        } else {
            getWizard().addStep(getAffiliateProvider().createEnumerateErrorStep(getWizard()));
        }
        // Steps must be added before goTo(0), which shows the single step added just above.
        getWizard().goTo(0);

        // Routes the wizard's back action to this activity's back handling.
        final class BackPressedAction extends Lambda<Unit> implements Function0<Unit> {
            BackPressedAction() {
                super(0);
            }

            @Override
            public Unit invoke() {
                SupportRootActivity.this.onBackPressed();
                return Unit.INSTANCE;
            }
        }
        // The wizard's exit is sent through onBackPressed so that the image-scan ad preload also
        // runs on this path.
        getWizard().setExit(new BackPressedAction());
    }

    @Override
    public void onBackPressed() {
        if (this.imageScan) {
            // The injector is looked up under the ReturnAds placement key, and its interstitial is
            // preloaded with a null second argument before the default back handling runs.
            AdInjector adInjector = (AdInjector) uy.kohesive.injekt.InjektKt.getInjekt().getKeyedInstance(new ReturnAdsType().getType(), AdPlacement.ReturnAds);
            adInjector.preloadInterstitial((Activity) this, (String) null);
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }
}
