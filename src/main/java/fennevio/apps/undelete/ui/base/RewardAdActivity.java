/*
 * Base activity that runs the app's ads and a folder-chooser callback. onCreate initializes the
 * ads SDK once per process, starts loading a rewarded video and, if banners are enabled, adds a
 * bottom banner. The lifecycle overrides forward pause, resume, destroy and state saving to the
 * rewarded ad and to the two lazily built ad injectors. showRewardedAd runs an action only when a
 * reward is granted, waiting behind a progress dialog and offering Retry on failure. Folder
 * choices are resolved to a path, optionally remembered as the search query, and passed to
 * onFolderChosen.
 */
package fennevio.apps.undelete.ui.base;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

import fennevio.apps.undelete.AdPlacement;
import fennevio.apps.undelete.util.AppSettings;
import fennevio.apps.undelete.util.FileRecoveryManager;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import tiny.lib.ad.AdBannerView;
import tiny.lib.ad.AdInjector;
import tiny.lib.misc.app.BaseActivity;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.events.EventBus;
import tiny.lib.ui.dialogs.alert.Alert;
import tiny.lib.ui.dialogs.alert.AlertDialogs;

public class RewardAdActivity
        extends BaseActivity
        implements UFolderChooserDialog.FolderCallback,
        EventBus.Listener {

    /**
     * Fronts the static initialized flag, which limits MobileAds.initialize to the first created
     * instance.
     */
    public static final Companion Companion = new Companion();
    private static boolean initialized;
    private AdBannerView bannerView;
    /**
     * Current rewarded ad. It is replaced by a fresh loading instance after a close, after a load
     * is found missing, and after a show that never starts.
     */
    private RewardedVideoAd rewardedAd;
    /**
     * Built on first getValue through the initializers below, keyed by their AdPlacement.
     */
    private final Lazy bannersAdInjector;
    private final Lazy interstitialsAdInjector;
    private boolean bannersEnabled;
    /**
     * Receives the resolved folder path. It starts as a do-nothing action, so onFolderSelected
     * never needs a null check.
     */
    private Function1<? super String, Unit> onFolderChosen;

    public RewardAdActivity() {
        bannersAdInjector = LazyKt.lazy(new BannersAdInjectorInitializer(AdPlacement.Banners));
        interstitialsAdInjector = LazyKt.lazy(new InterstitialsAdInjectorInitializer(AdPlacement.Interstitials));
        bannersEnabled = true;
        onFolderChosen = IgnoreStringAction.INSTANCE;
    }

    /**
     * onCreate checks this before adding the bottom banner. The field starts true and nothing in
     * this class changes it.
     */
    protected boolean isBannersEnabled() {
        return this.bannersEnabled;
    }

    public final void setOnFolderChosen(@NotNull Function1<? super String, Unit> onFolderChosen) {
        this.onFolderChosen = onFolderChosen;
    }

    @Override
    public void onEvent(String event, Object... data) throws RemoteException {
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Companion.isInitialized()) {
            Companion.setInitialized(true);
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        }

        (this.rewardedAd = MobileAds.getRewardedVideoAdInstance(this))
                .loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
        if (isBannersEnabled()) {
            this.bannerView = getBannersAdInjector().showBanner(this, AdInjector.BannerPosition.Bottom);
        }

        EventBus.register(this, true, "ADS_RE_ENABLE_EVENT");
    }

    /**
     * Shows a rewarded video and runs action only from onRewarded, so closing early or failing
     * never runs it. An already loaded ad is shown at once; otherwise a new instance starts
     * loading and a progress dialog waits for it. The flags are Ref boxes so both the listener and
     * the progress task can change them: wasLoaded is set on load, wasLoading is cleared on load
     * failure, and displayed is set on open or start.
     */
    public final void showRewardedAd(@NotNull final Function0<Unit> action) {
        final Ref.BooleanRef wasLoaded = new Ref.BooleanRef();
        RewardedVideoAd current = this.rewardedAd;
        wasLoaded.element = current != null && current.isLoaded();
        final RewardedVideoAd videoAd;
        if (!wasLoaded.element) {
            videoAd = MobileAds.getRewardedVideoAdInstance(this);
            this.rewardedAd = videoAd;
            videoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
        } else {
            videoAd = this.rewardedAd;
        }

        final Ref.BooleanRef wasLoading = new Ref.BooleanRef();
        wasLoading.element = true;
        final Ref.BooleanRef displayed = new Ref.BooleanRef();
        displayed.element = false;
        // Attached to the instance about to be shown, so this call's action is tied to that ad.
        videoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdClosed() {
                // After each close a fresh instance starts loading, so a later call can often show
                // an ad without waiting.
                RewardedVideoAd ad = MobileAds.getRewardedVideoAdInstance(RewardAdActivity.this);
                ad.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
                RewardAdActivity.this.rewardedAd = ad;
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                wasLoaded.element = true;
            }

            @Override
            public void onRewardedVideoAdOpened() {
                displayed.element = true;
            }

            @Override
            public void onRewarded(RewardItem item) {
                action.invoke();
            }

            @Override
            public void onRewardedVideoStarted() {
                displayed.element = true;
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // Clearing this ends the wait loop in the not-loaded branch below, which then
                // dismisses its progress dialog while this dialog offers Retry.
                wasLoading.element = false;
                AlertDialogs.INSTANCE.prepare();
                Alert.Builder builder = new Alert.Builder();
                builder.setTitle(fennevio.apps.undelete.R.string.error);
                builder.setMessage(fennevio.apps.undelete.R.string.message_failed_to_get_ad);
                builder.setPositiveButton(fennevio.apps.undelete.R.string.retry, new Function1<DialogInterface, Unit>() {
                    @Override
                    public Unit invoke(DialogInterface dialog) {
                        // Retry starts the whole flow again with the same action.
                        showRewardedAd(action);
                        return Unit.INSTANCE;
                    }
                });
                builder.setNegativeButton(android.R.string.cancel);
                builder.create().show();
            }
        });
        if (wasLoaded.element) {
            // The ad is shown first; the progress task then watches whether it actually opens.
            videoAd.show();
            DialogUtils.showProgress(fennevio.apps.undelete.R.string.working, fennevio.apps.undelete.R.string.message_preparing_adwert, true, new DialogUtils.ProgressTask() {
                @Override
                public void doWork(@Nullable DialogUtils.ProgressHandle handle) {
                    int count = 0;

                    // Give the ad up to five seconds to start playing
                    while (!displayed.element && count < 10) {
                        SystemClock.sleep(500L);
                        ++count;
                    }

                    if (handle != null) {
                        handle.dismiss();
                    }

                    // No open or start signal arrived in time, so a new instance starts loading
                    // and the user gets the error dialog with Retry, both posted to the UI thread.
                    if (!displayed.element) {
                        RewardAdActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                RewardedVideoAd ad = MobileAds.getRewardedVideoAdInstance(RewardAdActivity.this);
                                RewardAdActivity.this.rewardedAd = ad;
                                ad.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
                            }
                        });
                        RewardAdActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                AlertDialogs.INSTANCE.prepare();
                                Alert.Builder builder = new Alert.Builder();
                                builder.setTitle(fennevio.apps.undelete.R.string.error);
                                builder.setMessage(fennevio.apps.undelete.R.string.message_failed_to_get_ad);
                                builder.setPositiveButton(fennevio.apps.undelete.R.string.retry, new Function1<DialogInterface, Unit>() {
                                    @Override
                                    public Unit invoke(DialogInterface dialog) {
                                        showRewardedAd(action);
                                        return Unit.INSTANCE;
                                    }
                                });
                                builder.setNegativeButton(android.R.string.cancel);
                                builder.create().show();
                            }
                        });
                    }

                }
            }, 1000L, true);
        } else {
            // Captured in a final local so the runnable below shows this exact instance.
            final RewardedVideoAd ad = videoAd;
            DialogUtils.showProgress(fennevio.apps.undelete.R.string.working, fennevio.apps.undelete.R.string.message_preparing_adwert, true, new DialogUtils.ProgressTask() {
                @Override
                public void doWork(@Nullable final DialogUtils.ProgressHandle handle) {
                    // Wait until the ad is loaded or loading has failed
                    while (wasLoading.element) {
                        // Checked once a second. When the listener reports the load, the progress
                        // is dismissed and the ad shown on the UI thread, and the task returns at
                        // once, skipping the dismiss below.
                        if (wasLoaded.element) {
                            RewardAdActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (handle != null) {
                                        handle.dismiss();
                                    }

                                    ad.show();
                                }
                            });
                            return;
                        }

                        SystemClock.sleep(1000L);
                    }

                    // Reached only after a load failure cleared wasLoading; the failure listener
                    // shows its own error dialog.
                    if (handle != null) {
                        handle.dismiss();
                    }

                }
            }, 300L, true);
        }

    }

    @Override
    protected void onPause() {
        // The banner injector is stopped and the ad paused before super.onPause. onResume does the
        // reverse after super.onResume.
        getBannersAdInjector().onActivityStop(this);
        RewardedVideoAd ad = this.rewardedAd;
        if (ad != null) {
            ad.pause(this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RewardedVideoAd ad = this.rewardedAd;
        if (ad != null) {
            ad.resume(this);
        }

        getBannersAdInjector().onActivityStart(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the rewarded ad and both injectors before super.onDestroy. Calling
        // getInterstitialsAdInjector here builds that injector if nothing used it before, since
        // the Lazy creates it on first access.
        RewardedVideoAd ad = this.rewardedAd;
        if (ad != null) {
            ad.destroy(this);
        }

        getBannersAdInjector().onActivityDestroy(this);
        getInterstitialsAdInjector().onActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The injectors save their state into the same bundle, after the activity's own state.
        getBannersAdInjector().onActivitySaveState(this, outState);
        getInterstitialsAdInjector().onActivitySaveState(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // In this class the injectors get onActivityCreate only here, so they see it only when the
        // activity is restored from saved state.
        getBannersAdInjector().onActivityCreate(this, savedInstanceState);
        getInterstitialsAdInjector().onActivityCreate(this, savedInstanceState);
    }

    @Override
    public void onFolderSelected(@NotNull UFolderChooserDialog dialog, @NotNull File folder) {
        // The resolved path, not the raw absolute one, is what gets saved and passed on.
        String path = FileRecoveryManager.Companion.getInstance().resolvePath(folder.getAbsolutePath());
        // The path is saved as the search query only if the dialog asks to remember the folder;
        // the callback runs either way.
        if (dialog.shouldRememberFolder()) {
            AppSettings.instance.setSearchQuery(path);
        }

        this.onFolderChosen.invoke(path);
    }

    @Override
    public void onFolderChooserDismissed(@NotNull UFolderChooserDialog dialog) {
    }

    @NotNull
    protected AdInjector getBannersAdInjector() {
        return (AdInjector) this.bannersAdInjector.getValue();
    }

    @NotNull
    protected AdInjector getInterstitialsAdInjector() {
        return (AdInjector) this.interstitialsAdInjector.getValue();
    }

    public static final class Companion {

        private Companion() {}

        /**
         * Private, so only RewardAdActivity itself reads or sets the flag.
         */
        private boolean isInitialized() {
            return initialized;
        }

        private void setInitialized(boolean value) {
            initialized = value;
        }
    }

    public static final class BannersAdInjectorInitializer implements Function0 {
        final Object argument;

        public BannersAdInjectorInitializer(Object argument) {
            this.argument = argument;
        }

        /**
         * Called once by the Lazy on first getValue. It looks up the AdInjector registered in
         * Injekt under this placement key.
         */
        @Override
        public final Object invoke() {
            uy.kohesive.injekt.api.InjektRegistrar getInstance = uy.kohesive.injekt.InjektKt.getInjekt();
            uy.kohesive.injekt.api.TypeReference type = (uy.kohesive.injekt.api.TypeReference) (uy.kohesive.injekt.api.FullTypeReference<AdInjector>) new uy.kohesive.injekt.api.FullTypeReference<AdInjector>() {};
            Object arg = argument;
            return getInstance.getKeyedInstance(type.getType(), arg);
        }
    }

    public static final class InterstitialsAdInjectorInitializer implements Function0 {
        final Object argument;

        public InterstitialsAdInjectorInitializer(Object argument) {
            this.argument = argument;
        }

        /**
         * Same keyed Injekt lookup as the banner initializer, here with the interstitial
         * placement.
         */
        @Override
        public final Object invoke() {
            uy.kohesive.injekt.api.InjektRegistrar getInstance = uy.kohesive.injekt.InjektKt.getInjekt();
            uy.kohesive.injekt.api.TypeReference type = (uy.kohesive.injekt.api.TypeReference) (uy.kohesive.injekt.api.FullTypeReference<AdInjector>) new uy.kohesive.injekt.api.FullTypeReference<AdInjector>() {};
            Object arg = argument;
            return getInstance.getKeyedInstance(type.getType(), arg);
        }
    }
}
