package tiny.lib.ad;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Which ad types an AdInjector shows, through which providers, and how often interstitials may show. */
public class AdConfig {
    public enum AdType {
        Banner, Interstitial
    }

    /** The ad types that are switched on. */
    public static final class AdTypes {
        private final EnumSet<AdType> enabled;

        public AdTypes(EnumSet<AdType> enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled(AdType type) {
            return enabled.contains(type);
        }
    }

    public final AdTypes adTypes;
    public final List<AdProvider> providers;
    public final List<AdProvider> lifecycleProviders = new ArrayList<>();
    public final List<AdProvider> preloadProviders = new ArrayList<>();
    public long interstitialInterval;

    public AdConfig(EnumSet<AdType> types, List<AdProvider> providers, long interstitialInterval) {
        this.adTypes = new AdTypes(types);
        this.providers = providers;
        this.interstitialInterval = interstitialInterval;
    }

    /** The provider in the list whose class is exactly the given one; null if none. */
    public AdProvider findProvider(List<AdProvider> list, Class<? extends AdProvider> type) {
        for (AdProvider p : list) {
            if (p.getClass() == type) return p;
        }
        return null;
    }

    public List<AdProvider> providersFor(AdInjector.BannerType type) {
        return providers;
    }
}
