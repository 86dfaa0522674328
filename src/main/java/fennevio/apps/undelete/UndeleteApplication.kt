/*
 * Sets up the app's shared services when the process starts: it configures Dropbox sync, imports
 * the AffiliateWizard module into Injekt, then registers factories that screens pull from Injekt.
 * Picasso is a singleton built with EntryRequestHandler added, and AdInjector is a per-key factory
 * keyed by AdPlacement, so each placement asks for its injector with its own key. super.onCreate
 * runs first so that TinyApplication's setup comes before these registrations.
 */
package fennevio.apps.undelete

import com.squareup.picasso.Picasso
import fennevio.apps.undelete.affiliate.AffiliateWizard
import fennevio.apps.undelete.util.EntryRequestHandler
import java.util.EnumSet
import tiny.lib.ad.AdConfig
import tiny.lib.ad.AdInjector
import tiny.lib.ad.AdProvider
import tiny.lib.admob.AdMobProvider
import tiny.lib.kotlin.android.app.TinyApplication
import tiny.lib.startapp.StartAppProvider
import tiny.lib.sync.DropboxSync
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.FullTypeReference
import uy.kohesive.injekt.api.addSingletonFactory

/** The app: registers with Injekt what the screens get from it: Picasso (reading found files too) and one AdInjector per ad placement. */
class UndeleteApplication : TinyApplication() {
    override fun onCreate() {
        super.onCreate()
        // The Dropbox sign-in is a stand-in that needs no real key.
        DropboxSync.configure("XXXXXXXXXXXXXXX", "XXXXXXXXXXXXXXX")
        Injekt.importModule(AffiliateWizard.INSTANCE)
        // Built through the factory the first time it is requested, with this application as its
        // context.
        Injekt.addSingletonFactory { Picasso.Builder(this).addRequestHandler(EntryRequestHandler()).build() }
        // The key is the AdPlacement value; the lambda hands it to adInjector, so Banners,
        // Interstitials and ReturnAds each get an injector configured for their ad type.
        Injekt.addPerKeyFactory(object : FullTypeReference<AdInjector>() {}) { placement: AdPlacement -> adInjector(placement) }
    }

    private fun adInjector(placement: AdPlacement): AdInjector {
        // Only Banners gets the Banner type; Interstitials and ReturnAds both fall to the else
        // branch and get Interstitial.
        val types = when (placement) {
            AdPlacement.Banners -> EnumSet.of(AdConfig.AdType.Banner)
            else -> EnumSet.of(AdConfig.AdType.Interstitial)
        }
        val providers = mutableListOf<AdProvider>(
            AdMobProvider(AdMobProvider.AdType.All, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"),
            StartAppProvider().setAppId("000000000").setBannerEnabled(true).setInterstitialEnabled(true))
        // The same provider list is also added to lifecycleProviders and preloadProviders below,
        // so both providers take part in all three.
        val config = AdConfig(types, providers, 60_000L)
        config.lifecycleProviders.addAll(providers)
        config.preloadProviders.addAll(providers)
        // The config is assigned after create, inside apply, so the injector that is returned
        // already carries it.
        return AdInjector.create().apply { this.config = config }
    }
}
