package tiny.lib.ad;

/** What a provider reports about an ad it loads or shows. */
public abstract class AdEvents {
    public void onLoaded(AdProvider provider) {
    }

    public void onOpened() {
    }

    public void onClosed() {
    }

    public void onLoadFailed(AdProvider provider) {
    }

    public void onShowFailed() {
    }

    /** Providers report load and show failures alike through this. */
    public void onFailed(AdProvider provider) {
        onLoadFailed(provider);
        onShowFailed();
    }
}
