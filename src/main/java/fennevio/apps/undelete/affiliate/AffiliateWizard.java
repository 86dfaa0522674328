/*
 * Supplies the affiliate resource ids for the wizard steps and registers itself with Injekt. The
 * single instance forwards each create and track call to AffiliateSteps.DefaultImpls, passing
 * itself as the steps argument. The shared step builders therefore read the layout, title, link
 * and button ids through this object's getters.
 */
package fennevio.apps.undelete.affiliate;

import android.support.annotation.StringRes;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.wizard.Wizard;

import uy.kohesive.injekt.api.InjektModule;
import uy.kohesive.injekt.api.InjektRegistrar;

public final class AffiliateWizard implements AffiliateSteps, InjektModule {
    public static final AffiliateWizard INSTANCE = new AffiliateWizard();

    private static final int enumerateErrorLayout = R.layout.wizard_enumerate_error_affiliate;

    private static final int enumerateErrorTitle = R.string.affiliateEnumerateErrorTitle;

    private static final int enumerateErrorTopText = R.string.affiliateEnumerateErrorTopText;

    private static final int enumerateErrorAffiliate = R.string.affiliateRecoveryLink;

    private static final int enumerateButtonId = R.id.affiliateButton;

    /**
     * These four ids are static and not final, and the getters return their current values. The
     * step builders call those getters when a step is created, so a change affects every step
     * created after it.
     */
    private static int noRootLayout = R.layout.wizard_no_root_affiliate;

    private static int rootFailedTitle = R.string.affiliateRootFailedTitle;

    private static final int rootFailedTopText = R.string.affiliateRootFailedTopText;

    private static int rootLink = R.string.affiliateRootLink;

    private static int rootButtonId = R.id.affiliateButton;

    /**
     * Private, so INSTANCE stays the only object, and it is the one registered below.
     */
    private AffiliateWizard() {}

    @Override
    public Function1<Wizard.Builder, Unit> createEnumerateErrorStep(Wizard wizard) {
        return AffiliateSteps.DefaultImpls.createEnumerateErrorStep(this, wizard);
    }

    @Override
    public Function1<Wizard.Builder, Unit> createRootFailedStep(Wizard wizard, @StringRes int message) {
        return AffiliateSteps.DefaultImpls.createRootFailedStep(this, wizard, message);
    }

    @Override
    public void trackEvent(String type) {
        AffiliateSteps.DefaultImpls.trackEvent(this, type);
    }

    @Override
    public void registerWith(InjektRegistrar intoScope) {
        InjektModule.DefaultImpls.registerWith(this, intoScope);
    }

    @Override
    public int getNoRootLayout() {
        return noRootLayout;
    }

    @Override
    public int getRootFailedTitle() {
        return rootFailedTitle;
    }

    @Override
    public int getRootLink() {
        return rootLink;
    }

    @Override
    public int getRootButtonId() {
        return rootButtonId;
    }

    // Registers this instance as the AffiliateSteps singleton
    @Override
    public void registerInjectables(InjektRegistrar scope) {
        // The AffiliateScope token carries the AffiliateSteps type, so an injection by that
        // interface resolves to INSTANCE.
        scope.addSingleton(new AffiliateScope(), INSTANCE);
    }
}
