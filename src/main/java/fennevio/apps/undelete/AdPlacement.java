package fennevio.apps.undelete;

/** Where the app shows ads; each placement has its own AdInjector (and the return ad its AdUnit). */
public enum AdPlacement {
    Banners,
    Interstitials,
    ReturnAds
}
