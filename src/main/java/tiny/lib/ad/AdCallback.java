/*
 * Lets callers of AdInjector hear when an interstitial loads, fails to show, or closes.
 */
package tiny.lib.ad;

public interface AdCallback {
    void onAdLoaded();

    void onAdFailed();

    void onAdDismissed();
}
